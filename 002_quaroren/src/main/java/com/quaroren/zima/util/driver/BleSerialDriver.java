/*
 * Adapts a BLE link to the CommListener serial interface. Outgoing bytes go to bleManager in small
 * chunks, and incoming chunks are queued with addBuffer and drained by readBuffer. The buffer list
 * is the state the two sides share, and the synchronized methods guard it. writeBuffer clears that
 * queue first, so a following readBuffer only sees chunks queued after the write began. The
 * modem-line and raw read/write members are inert stubs.
 */
package com.quaroren.zima.util.driver;

import com.quaroren.zima.app.LogHolder;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zima.util.ZL;

import java.util.ArrayList;

public class BleSerialDriver implements CommListener {
    public BleSerialDriver() {
        tag = BleSerialDriver.class.getSimpleName();
        buffer = new ArrayList();
    }

    /**
     * Each incoming chunk is queued as the same array object, not a copy.
     */
    public synchronized void addBuffer(byte abyte0[]) {
        ZL.logMessage((new StringBuilder(String.valueOf(tag))).append("Add").toString(), (new StringBuilder(String.valueOf(System.currentTimeMillis()))).toString());
        buffer.add(abyte0);
    }

    public synchronized void clearBuffer() {
        buffer.clear();
    }

    @Override
    public void close() {
        bleManager.disconnect();
    }

    /**
     * Takes the oldest queued chunk first. Bytes beyond the destination's length are discarded,
     * and a result of 0 means the queue was empty.
     */
    public synchronized int getBuffer(byte abyte0[]) {
        int i;
        if (buffer.size() > 0) {
            byte abyte1[] = (byte[]) buffer.get(0);
            buffer.remove(0);
            int copyLength = Math.min(abyte1.length, abyte0.length);
            System.arraycopy(abyte1, 0, abyte0, 0, copyLength);
            i = copyLength;
        } else {
            i = 0;
        }
        return i;
    }

    @Override
    public boolean getCD() {
        return false;
    }

    @Override
    public boolean getCTS() {
        return false;
    }

    @Override
    public boolean getDSR() {
        return false;
    }

    @Override
    public boolean getDTR() {
        return false;
    }

    @Override
    public boolean getRI() {
        return false;
    }

    @Override
    public boolean getRTS() {
        return false;
    }

    @Override
    public int getReaderType() {
        return 2;
    }

    @Override
    public void open() {
    }

    @Override
    public boolean purgeHwBuffers(boolean flag, boolean flag1) {
        return false;
    }

    @Override
    public int read(byte abyte0[], int i) {
        return 0;
    }

    @Override
    public int readBuffer(byte[] abyte0, int expectedLength, int timeoutMillis) {
        int actualLength = 0;

        // Waits 100 ms before the first poll. It then keeps polling every 100 ms until enough
        // bytes arrive, the destination is full, or more than 10000 ms have passed since polling
        // began.
        StringUtils.sleepQuietly(100L);
        ZL.logMessage((new StringBuilder(String.valueOf(tag))).append("Read").toString(), (new StringBuilder(String.valueOf(System.currentTimeMillis()))).toString());

        byte[] readBuff = new byte[abyte0.length];
        long beginTime = System.currentTimeMillis();
        do {
            int diff = (int) (System.currentTimeMillis() - beginTime);
            if (diff > 10000) {
                ZL.logMessage(tag, "Read timeout = " + diff);
                break;
            }
            int readLength;
            try {
                readLength = getBuffer(readBuff);
            } catch (Exception ignored) {
                break;
            }
            // Copying stops at the end of the destination, so any surplus from a chunk is dropped.
            int copyLength = Math.min(readLength, abyte0.length - actualLength);
            System.arraycopy(readBuff, 0, abyte0, actualLength, copyLength);
            // A frame starting with 0xAA carries its payload length in the second byte
            if (readLength > 1 && actualLength == 0 && readBuff[0] == -86) {
                // The header overrides the caller's expectedLength. A first chunk starting AA 06
                // sets it to 6 + 4 = 10 bytes.
                expectedLength = (readBuff[1] & 0xFF) + 4;
                ZL.logMessage(tag, "Find head  attempted=" + expectedLength);
            }
            actualLength += copyLength;
            if (actualLength >= expectedLength || actualLength >= abyte0.length) {
                break;
            }
            ZL.logMessage(tag, "diff = " + diff + " timeoutMillis= " + 10000);
            ZL.logMessage(tag, "Read = " + readLength + " attempted=" + expectedLength + " Continue");
            StringUtils.sleepQuietly(100L);
        } while (true);

        ZL.logMessage(tag, "Read = " + actualLength + " attempted=" + expectedLength);
        return actualLength;
    }

    @Override
    public void setDTR(boolean flag) {
    }

    @Override
    public void setParameters(int i, int j, int k, int l) {
    }

    @Override
    public void setRTS(boolean flag) {
    }

    @Override
    public int write(byte abyte0[], int i) {
        return 0;
    }

    @Override
    public int writeBuffer(byte[] buf, int len, int timeoutMillis) {
        int actualLength = 0;
        byte[] sendBuff;
        clearBuffer();
        // BLE writes are sent in chunks of at most 20 bytes
        do {
            // For len 45 this sends 20, 20, then 5 bytes, pausing 100 ms between chunks.
            int diff = Math.min(len - actualLength, 20);
            sendBuff = new byte[diff];
            System.arraycopy(buf, actualLength, sendBuff, 0, diff);
            // On a failed write the count already sent is returned, so a result shorter than len
            // signals partial delivery.
            if (!bleManager.writeData(sendBuff))
                return actualLength;
            actualLength += diff;
            if (actualLength >= len)
                break;
            StringUtils.sleepQuietly(100L);
        } while (true);

        ZL.logMessage((new StringBuilder(String.valueOf(tag))).append("Write").toString(), (new StringBuilder(String.valueOf(System.currentTimeMillis()))).toString());
        return actualLength;
    }

    private final String tag;
    ArrayList buffer;
    public LogHolder bleManager;
}
