/*
 * Holds one configuration value for a company: a row id, company number, config id, string value
 * and unit name. The fields are public, so the getters and setters are only one of two ways to
 * reach them.
 */
package com.quaroren.zima.data.entity;

public class Config {

	public Integer id;

	public String companyNo;

	/**
	 * configId and id are boxed Integers and start as null, not 0.
	 */
	public Integer configId;

	public String value;

	public String unitName;

	public String getCompanyNo() {
		return companyNo;
	}

	public Integer getConfigId() {
		return configId;
	}

	public Integer getId() {
		return id;
	}

	public String getUnitName() {
		return unitName;
	}

	public String getValue() {
		return value;
	}

	public void setCompanyNo(String companyNo) {
		this.companyNo = companyNo;
	}

	public void setConfigId(Integer configId) {
		this.configId = configId;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "Config{" +
				"id=" + id +
				", companyNo='" + companyNo + '\'' +
				", configId=" + configId +
				", value='" + value + '\'' +
				", unitName='" + unitName + '\'' +
				'}';
	}
}
