/*
 * Holds one dated entry for a company: a row id, company number, a Timestamp and a Short type,
 * with two constructors and plain accessors.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class Holiday {

	private Integer id;

	private String companyNo; //单位编号

	private Timestamp holiday; //节假日

	private Short holidayType; //类型

	public Holiday() {

	}

	/**
	 * Stores all four values as given; the Timestamp is kept by reference, not copied.
	 */
	public Holiday(Integer id, String companyNo, Timestamp holiday, Short holidayType) {
		this.id = id;
		this.companyNo = companyNo;
		this.holiday = holiday;
		this.holidayType = holidayType;
	}

	public String getCompanyNo() {
		return companyNo;
	}

	public Timestamp getHoliday() {
		return holiday;
	}

	public Short getHolidayType() {
		return holidayType;
	}

	public Integer getId() {
		return id;
	}

	public void setCompanyNo(String companyNo) {
		this.companyNo = companyNo;
	}

	public void setHoliday(Timestamp holiday) {
		this.holiday = holiday;
	}

	public void setHolidayType(Short holidayType) {
		this.holidayType = holidayType;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
