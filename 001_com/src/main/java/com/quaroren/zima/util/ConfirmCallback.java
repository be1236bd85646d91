/*
 * Callback with confirm and cancel hooks, taking no arguments.
 */
package com.quaroren.zima.util;

public interface ConfirmCallback {

	void onConfirm();

    void onCancel();
}
