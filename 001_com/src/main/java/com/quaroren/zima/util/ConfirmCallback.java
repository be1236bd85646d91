/*
 * Callback with start and finish hooks, taking no arguments.
 */
package com.quaroren.zima.util;

public interface ConfirmCallback {

	void onFinish();

    void onStart();
}
