/*
 * Eagerly created singleton with no state or behaviour beyond returning its single instance.
 */
package com.quaroren.zima.app;

public class SingletonHolder {
    private static SingletonHolder instance = new SingletonHolder();

    private SingletonHolder() {
    }

    public static SingletonHolder getInstance() {
        return instance;
    }
}
