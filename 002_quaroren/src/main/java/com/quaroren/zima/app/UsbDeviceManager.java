/*
 * Finds one specific USB device by vendor and product ID, opens it as a serial reader and
 * publishes it through `AppContext.reader`. `init` must run first to obtain the USB service, the
 * controller's progress state and the app context. Callers set the public `device` field before
 * calling `openDevice`. `detach` clears the device and releases the reader through `AppContext`.
 */
package com.quaroren.zima.app;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.quaroren.zima.message.DeviceState;
import com.quaroren.zima.util.serial.UsbReader;

import java.util.Iterator;

public class UsbDeviceManager {
    public UsbDevice device = null;
    public UsbManager usbManager;

    UsbDeviceConnection connection;
    Context context;
    DeviceState deviceState;

    protected DeviceController deviceController;
    public AppContext appContext;

    private static UsbDeviceManager instance = new UsbDeviceManager();

    private UsbDeviceManager() {
    }

    public static UsbDeviceManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        deviceController = DeviceController.getInstance();
        deviceState = deviceController.progressState;

        appContext = AppContext.getInstance();
    }

    /**
     * Returns the first attached device matching both IDs, or null when none matches or the list
     * is empty.
     */
    public UsbDevice findDevice() {
        UsbDevice d = null;

        Iterator<UsbDevice> device_iterator = this.usbManager.getDeviceList()
                .values().iterator();
        while (device_iterator.hasNext()) {
            d = device_iterator.next();
            int vid = d.getVendorId();
            int pid = d.getProductId();
            if (vid == 0xffff && pid == 0x0016) {
                return d;
            }
        }

        return null;
    }

    public boolean openDevice() {
        // Opens only when a device is set and the progress state is not ready. A second call while
        // ready returns false without reopening.
        if (device != null && !deviceState.ready) {
            if (appContext.reader != null) {
                try {
                    // Any previous reader is closed with errors ignored. The field is then
                    // overwritten below only if the connection opens.
                    appContext.reader.close();
                } catch (Exception e) {
                }
            }

            // A null connection means the device could not be opened, and the method falls through
            // to return false.
            this.connection = this.usbManager.openDevice(device);
            if (this.connection != null) {
                appContext.reader = new UsbReader(device, connection);
                try {
                    appContext.reader.open();
                    try {
                        // A failure to set line parameters is ignored, and the device is still
                        // marked ready.
                        appContext.reader.setParameters(115200, 8, 1, 0);
                    } catch (Exception e) {
                    }

                    // The state is marked ready before the reader is bound and the controller's
                    // work is stopped.
                    this.deviceState.setReady(true);
                    appContext.bindReader();
                    deviceController.stopAll();

                    return true;
                } catch (Exception e) {
                    // If `open` throws, the reader is dropped and the connection closed, so no
                    // half-open reader stays published.
                    appContext.reader = null;
                    this.connection.close();
                    this.connection = null;
                }
            }
        }

        return false;
    }

    public void detach() {
        device = null;
        appContext.releaseResources();
    }
}
