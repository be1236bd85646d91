/*
 * Carries one notification record: operator and device numbers, three java.sql.Timestamp values
 * and an int type, behind plain getters and setters that do no validation.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class AuthNotification {

	private String operatorNo;
	
	private String deviceNo;
	
	private Timestamp notifyTIme;
	
	private Timestamp startTime;
	
	private Timestamp endTime;
	
	/**
	 * A primitive int, so an object built with the no-argument constructor reports 0 rather than
	 * null.
	 */
	private int type;
	
	public AuthNotification(){
		
	}

	/**
	 * Assigns the six arguments directly; the Timestamp objects are kept by reference, so later
	 * changes made to them through setTime show up here too.
	 */
	public AuthNotification(String operatorNo, String deviceNo,
			Timestamp notifyTIme, Timestamp startTime, Timestamp endTime,
			int type) {
		super();
		this.operatorNo = operatorNo;
		this.deviceNo = deviceNo;
		this.notifyTIme = notifyTIme;
		this.startTime = startTime;
		this.endTime = endTime;
		this.type = type;
	}


	public String getDeviceNo() {
		return deviceNo;
	}
	
	public Timestamp getEndTime() {
		return endTime;
	}

	public Timestamp getNotifyTIme() {
		return notifyTIme;
	}

	public String getOperatorNo() {
		return operatorNo;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public int getType() {
		return type;
	}

	public void setDeviceNo(String deviceNo) {
		this.deviceNo = deviceNo;
	}
	
	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public void setNotifyTIme(Timestamp notifyTIme) {
		this.notifyTIme = notifyTIme;
	}
	
	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public void setType(int type) {
		this.type = type;
	}

	
}
