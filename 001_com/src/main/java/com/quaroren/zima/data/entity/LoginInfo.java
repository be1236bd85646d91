/*
 * Carries the values of one login request as public fields with no logic; the boxed numbers such
 * as timestamp, timezone and type stay null until assigned.
 */
package com.quaroren.zima.data.entity;

public class LoginInfo {
    public String uuid;
    public String verify;
    public String phone;
    public String email;
    public String password;
    public String clienttime;
    public Long timestamp;
    public Integer utcFlag;
    public Integer timezone;
    public Integer dst;
    public Integer timeOff;
    public String phoneSerial;
    public Integer type;
    public Integer devicetype;
}
