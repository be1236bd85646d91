package com.quaroren.zima.data.entity;

public class DeviceType {

	public String modal; //工作模块
	
	public Integer type; //设备类型

	public String typeName;
	
	public Integer configmodal; //配置模块

	public Integer updatemodal; //升级模块

	public Integer sensormodal; //door sensor

	public Integer powermodal; //power manager

	public Integer bleInt; //ble integration

	public Integer blePower;//the ble power level
	
	public Short bleLock; //ble enable
	
	public Integer kbnum;// the key's number
	
	public String prover; //project version number
	
	public Integer sensorLevel; //door sensor level
}
