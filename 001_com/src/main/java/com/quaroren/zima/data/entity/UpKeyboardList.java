/*
 * Carries one public list of KeyboardPwdState values, null until assigned.
 */
package com.quaroren.zima.data.entity;

import java.util.List;

public class UpKeyboardList {
    // 键盘密码状态列表
    public List<KeyboardPwdState> pwds;
}
