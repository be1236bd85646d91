/*
 * Records one worker entry tied to a sheeluid: the worker's index, id, phone, name and image file,
 * plus a type, an operation type, the operator number and the operation time.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class EntryWorker {

	private Integer id;

	private String sheeluid;

	/**
	 * A boxed Integer, so it is null until set, unlike a primitive index.
	 */
	private Integer workerindex; //index

	private String workerId; //id

	private String workerPhone; //电话号

	private String workerName; //人员姓名

	private String imgFile; //图片

	private Integer type;

	/**
	 * A java.sql.Timestamp, which can hold nanoseconds beyond the milliseconds of a
	 * java.util.Date.
	 */
	private Timestamp operTime; //操作时间

	private String operatorNo; //操作人员

	private Integer operType;

	public EntryWorker() {

	}

	/**
	 * Sets the seven identity fields; type, operTime, operatorNo and operType stay null until
	 * their setters run.
	 */
	public EntryWorker(Integer id, String sheeluid, Integer workerindex, String workerId, String workerPhone, String workerName, String imgFile) {
		this.id = id;
		this.sheeluid = sheeluid;
		this.workerindex = workerindex;
		this.workerId = workerId;
		this.workerPhone = workerPhone;
		this.workerName = workerName;
		this.imgFile = imgFile;
	}

	public Integer getId() {
		return id;
	}

	public String getImgFile() {
		return imgFile;
	}

	public Timestamp getOperTime() {
		return operTime;
	}

	public Integer getOperType() {
		return operType;
	}

	public String getOperatorNo() {
		return operatorNo;
	}

	public String getSheeluid() {
		return sheeluid;
	}

	public Integer getType() {
		return type;
	}

	public String getWorkerId() {
		return workerId;
	}

	public String getWorkerName() {
		return workerName;
	}

	public String getWorkerPhone() {
		return workerPhone;
	}

	public Integer getWorkerindex() {
		return workerindex;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setImgFile(String imgFile) {
		this.imgFile = imgFile;
	}

	public void setOperTime(Timestamp operTime) {
		this.operTime = operTime;
	}

	public void setOperType(Integer operType) {
		this.operType = operType;
	}

	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}

	public void setSheeluid(String sheeluid) {
		this.sheeluid = sheeluid;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	public void setWorkerName(String workerName) {
		this.workerName = workerName;
	}

	public void setWorkerPhone(String workerPhone) {
		this.workerPhone = workerPhone;
	}

	public void setWorkerindex(Integer workerindex) {
		this.workerindex = workerindex;
	}

	/**
	 * Covers only the seven fields the constructor sets, so type, operTime, operatorNo and
	 * operType never show in its output.
	 */
	@Override
	public String toString() {
		return "EntryWorker{" +
				"id=" + id +
				", sheeluid='" + sheeluid + '\'' +
				", workerindex=" + workerindex +
				", workerId='" + workerId + '\'' +
				", workerPhone='" + workerPhone + '\'' +
				", workerName='" + workerName + '\'' +
				", imgFile='" + imgFile + '\'' +
				'}';
	}
}
