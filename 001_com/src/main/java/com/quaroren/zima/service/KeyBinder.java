/*
 * Callback pair signalling that something has started and later stopped.
 */
package com.quaroren.zima.service;

public interface KeyBinder {
    void onStarted();

    void onStopped();
}
