/*
 * Holds a Timestamp, a Short type and an int week, with no id or company number; week is 0 until
 * setWeek runs.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class Holiday2 {

	private Timestamp holiday; //节假日

	private Short holidayType; //类型

	private int week;

	public Timestamp getHoliday() {
		return holiday;
	}

	public Short getHolidayType() {
		return holidayType;
	}

	public int getWeek() {
		return week;
	}

	public void setHoliday(Timestamp holiday) {
		this.holiday = holiday;
	}

	public void setHolidayType(Short holidayType) {
		this.holidayType = holidayType;
	}

	public void setWeek(int week) {
		this.week = week;
	}

}
