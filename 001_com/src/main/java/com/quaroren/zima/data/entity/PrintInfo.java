package com.quaroren.zima.data.entity;

public class PrintInfo {
    public String stationName;  //站点名称
    public String deviceName;   //设备名称
    public String deviceNo;     //设备编号
    public String deviceId;     //钥匙id
    public String dist0;        //区域层级
    public String dist1;        //站点层级
    public String dist2;        //设备管理员


    public String dist3;        //申请单位
    public String stationId;    //站点编号
}
