/*
 * Plain holder with the same fields as DeviceBasicInfo: name, level, version, model, serial number
 * and remark, set through public fields or unchecked setters.
 */
package com.quaroren.zima.device.info;

public class DeviceExtInfo {

	public String name;
	public int level;
	public String version;
	public String model;
	public String serialNo;
	public String remark;

	public void setLevel(int level) {
		this.level = level;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
