/*
 * Presents a BLE link as a serial-style DeviceConnection. Incoming packets are queued by addBuffer
 * and addBufferNotify and are removed oldest first by getBuffer and getBufferNotify. readBuffer
 * polls the read queue until a whole frame or a fixed timeout is reached, and writeBuffer sends
 * outgoing data through bleManager in 20-byte writes. The line-control and raw read/write members
 * are fixed no-ops that return false or 0. bleManager must be assigned before close or writeBuffer
 * is called.
 */
package com.quaroren.zima.util.ble;

import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;

import java.util.ArrayList;

public class BleSerialReader implements DeviceConnection {
    private final String tag = BleSerialReader.class.getSimpleName();
    public BleManager bleManager;
    /**
     * One entry per received packet; the synchronized methods guard access between the producer
     * and readBuffer's polling.
     */
    ArrayList<byte[]> readBuffer = new ArrayList<>();
    ArrayList<byte[]> notifyBuffer = new ArrayList<>();

    public synchronized void addBuffer(byte[] data) {
        ZL.logMessage(tag + "Add", "" + StringUtils2.getAdjustedTimeMillis());
        readBuffer.add(data);
    }

    public synchronized void addBufferNotify(byte[] data) {
        ZL.logMessage(tag + "Add", "" + System.currentTimeMillis());
        notifyBuffer.add(data);
    }

    /**
     * writeBuffer calls this before sending, so packets left over from earlier traffic are not
     * read as part of the reply.
     */
    public synchronized void clearBuffer() {
        readBuffer.clear();
    }

    public synchronized int clearNotifyBuffer() {
        notifyBuffer.clear();
        return 0;
    }

    @Override
    public void close() {
        bleManager.disconnectGatt();
    }

    /**
     * Removes the oldest packet and copies it to the start of data, which must be at least as long
     * as the packet. Returns the packet length, or 0 when the queue is empty.
     */
    public synchronized int getBuffer(byte[] data) {
        if (readBuffer.size() > 0) {
            byte[] readBuffer1 = readBuffer.get(0);
            readBuffer.remove(0);
            System.arraycopy(readBuffer1, 0, data, 0, readBuffer1.length);

            return readBuffer1.length;
        }

        return 0;
    }

    @Override
    public synchronized int getBufferNotify(byte[] data) {
        if (notifyBuffer.size() > 0) {
            byte[]notifyBuffer1 = notifyBuffer.get(0);
            notifyBuffer.remove(0);
            System.arraycopy(notifyBuffer1, 0, data, 0, notifyBuffer1.length);

            return notifyBuffer1.length;
        }

        return 0;
    }

    public boolean getCD() {
        return false;
    }

    public boolean getCTS() {
        return false;
    }

    public boolean getDSR() {
        return false;
    }

    public boolean getDTR() {
        return false;
    }

    public int getReaderType() {
        return 2;
    }

    public boolean getRI() {
        return false;
    }

    public boolean getRTS() {
        return false;
    }

    public void open() {
    }

    public boolean purgeHwBuffers(boolean transmitBuffers, boolean receiveBuffers) {
        return false;
    }

    public int read(byte[] data, int length) {
        return 0;
    }

    /**
     * Waits 100 ms, then polls every 100 ms and appends packets to data until the total reaches
     * length or 10 s have passed. The 10 s limit is fixed regardless of timeoutMillis. Returns the
     * bytes collected, which can be fewer than length after a timeout.
     */
    @Override
    public int readBuffer(byte[] data, int length, int timeoutMillis) {
        int actualLength = 0;
        int totalLength = 0;
        StringUtils2.sleepQuietly(100);
        ZL.logMessage(tag + "Read", "" + StringUtils2.getAdjustedTimeMillis());

        byte[] tempData = new byte[data.length];
        long startTime = StringUtils2.getAdjustedTimeMillis();
        int diff = 0;

        while (true) {
            diff = (int) (StringUtils2.getAdjustedTimeMillis() - startTime);
            if (diff > 10000) {
                ZL.logMessage(tag, "Read timeout = " + diff);

                break;
            }

            try {
                // Any exception from taking a packet ends the loop and keeps what was gathered so
                // far.
                actualLength = getBuffer(tempData);
            } catch (Exception e) {
                break;
            }

            System.arraycopy(tempData, 0, data, totalLength, actualLength);

            // A frame starts with 0xAA followed by a length byte; the whole frame is 4 bytes longer
            if (actualLength > 1) {
                // Only the first packet (totalLength 0) of at least 2 bytes is checked. For
                // example, a packet starting AA 05 sets length to 4 + 5 = 9, replacing the
                // caller's length.
                if ((totalLength == 0) && (tempData[0] == -86)) {
                    length = 4 + (tempData[1] & 0xFF);
                    ZL.logMessage(tag, "Find head  attempted=" + length);
                }
            }

            totalLength += actualLength;

            // For example, packets of 6 and then 3 bytes against a length of 9 stop after the
            // second packet with 9 bytes.
            if (totalLength >= length) {
                break;
            }

            ZL.logMessage(tag, "diff = " + diff + " timeoutMillis= 10000");
            ZL.logMessage(tag, "Read = " + actualLength + " attempted=" + length + " Continue");

            StringUtils2.sleepQuietly(100);
        }

        ZL.logMessage(tag, "Read = " + totalLength + " attempted=" + length);

        return totalLength;
    }

    public void setDTR(boolean state) {
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
    }

    public void setRTS(boolean state) {
    }

    public int write(byte[] data, int length) {
        return 0;
    }

    /**
     * Returns the number of bytes sent. For example, 45 bytes go out as 20, 20 and 5, and a
     * failure on the third write returns 40. There is a 100 ms pause between chunks but none after
     * the last. With length 0, one empty write is still made.
     */
    @Override
    public int writeBuffer(byte[] data, int length, int timeoutMillis) {
        int posInArray = 0;
        int toWrite = 0;

        clearBuffer();

        // Data is sent in chunks of at most 20 bytes
        do {
            toWrite = Math.min(length - posInArray, 20);
            byte[] buffer = new byte[toWrite];
            System.arraycopy(data, posInArray, buffer, 0, buffer.length);

            if (!bleManager.writeData(buffer)) {
                return posInArray;
            }

            posInArray += toWrite;

            if (posInArray < length) {
                StringUtils2.sleepQuietly(100);
            }
        } while (posInArray < length);

        ZL.logMessage(tag + "Write", "" + StringUtils2.getAdjustedTimeMillis());

        return posInArray;
    }
}
