/*
 * Forwards fingerprint authentication results to an Android Handler as messages with fixed what
 * codes: 100 for success, 101 for a failed match, 102 for an error and 103 for help. Error and
 * help messages carry their id in arg1 and their text in obj.
 */
package com.quaroren.zima.biometric;

import android.os.Handler;
import android.os.Message;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class BiometricHandlerCallback extends FingerprintManagerCompat.AuthenticationCallback {
    /**
     * Every callback checks this for null, so a callback built with a null handler only runs the
     * superclass code and sends nothing.
     */
    private Handler handler = null;

    //初始化回调，结果通过handler发送出去
    public BiometricHandlerCallback(Handler handler){
        super();
        this.handler = handler;
    }


    /**
     * 认证错误的回调
     * @param errMsgId
     * @param errString
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);

        if (this.handler!=null){
            // Error message: what 102, arg1 is the error id, arg2 is unused and set to 0.
            Message msg = this.handler.obtainMessage(102, errMsgId,0 );
            msg.obj = errString;
            msg.sendToTarget();
        }
    }


    /**
     * 认证失败的回调
     */
    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();

        if (this.handler!=null){
            // Failed match: what 101 with no arguments or text.
            handler.obtainMessage(101).sendToTarget();
        }

    }


    /**
     * 认证帮助信息的回调
     * @param helpMsgId
     * @param helpString
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);

        if (this.handler!=null){
            // Help message uses the same layout as the error message, with the id in arg1 and the
            // text in obj.
            Message msg = this.handler.obtainMessage(103, helpMsgId ,0);
            msg.obj = helpString;
            msg.sendToTarget();
        }
    }

    /**
     * 认证成功的回调
     */
    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);

        if (this.handler!=null){
            // Success: what 100; the result object is not passed on, so the receiver learns only
            // that authentication succeeded.
            handler.obtainMessage(100).sendToTarget();
        }
    }
}
