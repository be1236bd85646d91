/*
 * Handles three USB broadcasts for ZimaApplication. A USB_PERMISSION result passes the device to
 * app.onUsbDeviceAttached only when permission was granted and the extra holds a device, and logs
 * the denial otherwise. An attach event from a device with vendor id 65535 and product id 22 is
 * logged, and the device is then looked up again through app.serialHelper.findDevice before it is
 * passed on. A detach event with the same ids calls app.onSerialDisconnect, and devices with other
 * ids are ignored.
 */
package com.quaroren.zima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.quaroren.zima.util.ZL;

/**
 * Broadcast receiver (helper) for ZimaApplication
 */
class UsbReceiver extends BroadcastReceiver {

    final ZimaApplication app;

    UsbReceiver(ZimaApplication zimaApplication) {
        super();
        app = zimaApplication;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.quaroren.zima.USB_PERMISSION".equals(action)) {
            // Locks on this receiver so that permission results are handled one at a time.
            synchronized (this) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // permission granted
                    if(device != null){
                        app.onUsbDeviceAttached(device);
                    }
                } else {
                    ZL.logMessage("ZimaApplication", "permission denied for device " + device);

                }
            }
        }

        // The three checks are separate ifs rather than else-ifs, but an intent carries one
        // action, so at most one of them matches.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device.getVendorId() == 65535 && device.getProductId() == 22) {
                ZL.logMessage("ZimaApplication", "Attached");
                // The device passed on is the one serialHelper.findDevice returns, not the one
                // taken from the intent.
                device = app.serialHelper.findDevice();
                app.onUsbDeviceAttached(device);
            }
        }

        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device.getVendorId() == 65535
                    && device.getProductId() == 22) {
                // device is detached
                app.onSerialDisconnect();
                Log.d("ZimaApplication", "Detached");
            }
        }
    }


}
