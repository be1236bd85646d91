/*
 * Puts a ZimaDevice key on Robolectric's USB host, standing in for the USB-OTG side of a real key: a device with
 * vendor 0xFFFF, product 0x0016 and one interface with a bulk IN and a bulk OUT endpoint, and a connection shadow
 * (use it with @Config(shadows = UsbKeyLink.Connection.class)) that feeds each OUT transfer to the key and hands its
 * answer back through the IN transfers.
 */
package zimadevice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class UsbKeyLink {
    static ZimaDevice plugged;
    static final ByteArrayOutputStream answers = new ByteArrayOutputStream();

    public final UsbDevice device;

    public UsbKeyLink() {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        serial.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "key", 0, 100);
        configuration.setInterfaces(new UsbInterface[] {serial});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xFFFF, 0x0016, 0, 0, 0, "key", "key", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Plugs the key in: the host lists it (permission given) and announces it as Android does. */
    public void plug(Context context, ZimaDevice key) {
        plugged = key;
        answers.reset();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                int timeout) {
            return length;
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            synchronized (answers) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    byte[] answer = plugged.receive(Arrays.copyOf(buffer, length));
                    if (answer != null) {
                        answers.write(answer, 0, answer.length);
                    }
                    return length;
                }
                byte[] pending = answers.toByteArray();
                int n = Math.min(length, pending.length);
                System.arraycopy(pending, 0, buffer, 0, n);
                answers.reset();
                answers.write(pending, n, pending.length - n);
                return n;
            }
        }
    }
}
