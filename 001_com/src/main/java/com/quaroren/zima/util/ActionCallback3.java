/*
 * Callback with a single completion hook that takes no arguments.
 */
package com.quaroren.zima.util;

public interface ActionCallback3 {

	void onAction();
}
