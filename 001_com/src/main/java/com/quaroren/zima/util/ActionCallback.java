/*
 * Declares one callback method that takes no arguments and returns nothing.
 */
package com.quaroren.zima.util;

public interface ActionCallback {
    public void onAction();
}
