/*
 * The USB-OTG reader: the CommListener that CommUtils reads and writes through when the reader is
 * plugged in over USB (UsbDeviceManager.openDevice). Frames go out and come back over the bulk
 * endpoints of the device's first interface that has both; a frame starting with 0xAA carries its
 * payload length in its second byte, as on the BLE link (BleSerialDriver).
 */
package com.quaroren.zima.util.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.quaroren.zima.util.driver.CommListener;

import java.io.IOException;

public class UsbReader implements CommListener {
    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;

    public UsbReader(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    @Override
    public void open() {
        for (int i = 0; i < device.getInterfaceCount() && writeEndpoint == null; i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
            if (in != null && out != null && connection.claimInterface(intf, true)) {
                usbInterface = intf;
                readEndpoint = in;
                writeEndpoint = out;
            }
        }
        if (writeEndpoint == null) {
            throw new IllegalStateException(new IOException("no bulk endpoints"));
        }
    }

    @Override
    public void close() {
        if (usbInterface != null) {
            connection.releaseInterface(usbInterface);
        }
        connection.close();
    }

    @Override
    public int read(byte[] buf, int timeoutMillis) {
        return connection.bulkTransfer(readEndpoint, buf, buf.length, timeoutMillis);
    }

    @Override
    public int write(byte[] buf, int timeoutMillis) {
        return connection.bulkTransfer(writeEndpoint, buf, buf.length, timeoutMillis);
    }

    /** CDC SET_LINE_CODING: baud rate, stop bits, parity, data bits. */
    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits == 1 ? 0 : stopBits), (byte) parity, (byte) dataBits};
        connection.controlTransfer(0x21, 0x20, 0, 0, coding, coding.length, 5000);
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
    public void setDTR(boolean value) {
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
    public void setRTS(boolean value) {
    }

    @Override
    public boolean purgeHwBuffers(boolean read, boolean write) {
        return true;
    }

    @Override
    public int getReaderType() {
        return 1;
    }

    /**
     * Reads until expectedLength bytes (or the length the 0xAA header names) have come, the
     * buffer is full or timeoutMillis has passed; returns the count read.
     */
    @Override
    public int readBuffer(byte[] buf, int expectedLength, int timeoutMillis) {
        int actualLength = 0;
        byte[] readBuff = new byte[Math.max(readEndpoint.getMaxPacketSize(), 64)];
        long beginTime = System.currentTimeMillis();
        while (actualLength < expectedLength && actualLength < buf.length) {
            int left = timeoutMillis - (int) (System.currentTimeMillis() - beginTime);
            if (left <= 0) {
                break;
            }
            int readLength = connection.bulkTransfer(readEndpoint, readBuff, readBuff.length, left);
            if (readLength <= 0) {
                continue;
            }
            int copyLength = Math.min(readLength, buf.length - actualLength);
            System.arraycopy(readBuff, 0, buf, actualLength, copyLength);
            if (actualLength == 0 && readLength > 1 && readBuff[0] == -86) {
                expectedLength = (readBuff[1] & 0xFF) + 4;
            }
            actualLength += copyLength;
        }
        return actualLength;
    }

    @Override
    public int writeBuffer(byte[] buf, int len, int timeoutMillis) {
        int ret = connection.bulkTransfer(writeEndpoint, buf, len, timeoutMillis);
        return ret < 0 ? 0 : ret;
    }
}
