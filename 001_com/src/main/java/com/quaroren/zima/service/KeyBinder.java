/*
 * What KeyService's binder offers its clients: connect the key, or run the pending unlock.
 */
package com.quaroren.zima.service;

public interface KeyBinder {
    void connectKey();

    void unlock();
}
