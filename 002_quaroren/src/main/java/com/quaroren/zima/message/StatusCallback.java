/*
 * One method receiving a code, a type and an optional extra object.
 */
package com.quaroren.zima.message;

public interface StatusCallback {
    void onStatusChanged(int code, int type, Object extend);
}
