package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class DeviceInfo {

	public Integer battery; //电池电压

	public String bleMac; //蓝牙Mac地址

	public String companyNo; //所属单位编号

	public String deviceId; //设备编码

	public String deviceVer; //设备版本号

	public Integer doorSensor; //门磁信号

	public String modal; //工作模块

	public Integer powerModal; //电源模块

	public String projectNo; //所属项目编号

	public Timestamp updateTime; //更新时间

}
