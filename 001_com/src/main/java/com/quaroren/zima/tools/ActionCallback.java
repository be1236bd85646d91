/*
 * Callback interface with four no-argument action hooks, one per action.
 */
package com.quaroren.zima.tools;

public interface ActionCallback {
    public void onFirstAction();
    public void onSecondAction();
    public void onThirdAction();
    public void onFourthAction();
}
