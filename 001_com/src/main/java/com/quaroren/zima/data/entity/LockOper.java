package com.quaroren.zima.data.entity;

/**
 * 锁操作的公用类
 */
public class LockOper {
    //设备名称
    public String lockName;
    //设备Id
    public String lockId;
    public String lockNo;
    //参数
    public String lockNKey;
    //操作结果
    public  int ret;
}
