/*
 * Receives incoming-SMS broadcasts, decodes each PDU into a message and passes its sender address
 * and body to a listener. The listener is held in a static field, so calling setListener on any
 * instance sets the target for every instance of the receiver.
 */
package com.quaroren.zima.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    private static SmsListener listener;

    public interface SmsListener {
        void onSmsReceived(String address, String body);
    }

    public void setListener(SmsListener smsListener) {
        listener = smsListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            SmsMessage message = null;
            Bundle bundle = intent.getExtras();
            Object[] pdus = (Object[]) bundle.get("pdus");
            String format = intent.getStringExtra("format");
            if (pdus != null) {
                for (Object pdu : pdus) {
                    // From API 23 the PDU is decoded with the format extra sent in the same
                    // intent; older versions only offer the single-argument form.
                    if (Build.VERSION.SDK_INT >= 23) {
                        message = SmsMessage.createFromPdu((byte[]) pdu, format);
                    } else {
                        message = SmsMessage.createFromPdu((byte[]) pdu);
                    }
                    // Runs once per PDU, so a message carried in several PDUs reaches the listener
                    // as several separate calls.
                    listener.onSmsReceived(message.getDisplayOriginatingAddress(), message.getDisplayMessageBody());
                }
            }
        }
    }
}
