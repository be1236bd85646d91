/*
 * Public-field keypad password record; its int flags default to 0, while the boxed id and keyNum
 * may be null.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

/**
 * 键盘密码操作类
 */
public class KeyboardPwd {
    public String pwd;
    public String lockId;
    public Timestamp downTime;
    public Integer id;
    public int downFlag;
    public int upFlag;
    public Integer keyNum;
}
