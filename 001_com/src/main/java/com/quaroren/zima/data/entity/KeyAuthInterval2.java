/*
 * Pairs a KeyAuthInterval with an Android CheckBox in one holder. Both fields are public and are
 * also reachable through getters and setters.
 */
package com.quaroren.zima.data.entity;

import android.widget.CheckBox;

public class KeyAuthInterval2 {
    // 设备时间段数据
    public KeyAuthInterval keyAuthInterval;
    /**
     * Holds a view reference; toString prints the CheckBox object's own toString, not its checked
     * state.
     */
    public CheckBox checkBox;

    /**
     * Leaves both fields null until they are set.
     */
    public KeyAuthInterval2() {
    }

    public KeyAuthInterval2(KeyAuthInterval keyAuthInterval, CheckBox checkBox) {
        this.keyAuthInterval = keyAuthInterval;
        this.checkBox = checkBox;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public KeyAuthInterval getKeyAuthInterval() {
        return keyAuthInterval;
    }

    public void setCheckBox(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public void setKeyAuthInterval(KeyAuthInterval keyAuthInterval) {
        this.keyAuthInterval = keyAuthInterval;
    }

    @Override
    public String toString() {
        return "KeyAuthInterval2{" +
                "keyAuthInterval=" + keyAuthInterval +
                ", checkBox=" + checkBox +
                '}';
    }
}
