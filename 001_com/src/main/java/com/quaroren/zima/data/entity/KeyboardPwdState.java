/*
 * Subset of the keypad password fields; here downFlag is boxed and may be null.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

/**
 * 键盘密码状态
 */
public class KeyboardPwdState {
    public Timestamp downTime;
    public Integer id;
    public Integer downFlag;
}
