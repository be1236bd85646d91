/*
 * Holds only an eagerly created singleton, with no state or other behavior.
 */
package com.quaroren.zima.ble;

public class ManagerHolder {
    private static ManagerHolder instance = new ManagerHolder();

    public static ManagerHolder getInstance(){
        return instance;
    }

    private ManagerHolder(){
    }

}
