/*
 * Callback interface with hooks for a primary and a secondary state.
 */
package com.quaroren.zima.tools;

public interface StateCallback {
    public void onPrimaryState();
    public void onSecondaryState();
}
