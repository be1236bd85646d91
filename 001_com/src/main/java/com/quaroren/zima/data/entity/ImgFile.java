/*
 * Describes one image file record: the sheeluid it belongs to, its file type and index, file name,
 * lockno, remark and operator, plus a capture time and latitude, longitude and altitude. Some
 * fields are public and others private, but every field has a getter and a setter.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class ImgFile {

	public Integer id;

	public String sheeluid;

	public Integer filetype;

	public Integer fileindex;

	public String filename;

	public String lockno;

	public String remark;

	private Timestamp capTime; //捕获时间

	/**
	 * lat, lng and alt are boxed Doubles, so a missing position stays null rather than reading as
	 * 0.0.
	 */
	private Double lat; //纬度

	private Double lng; //经度

	private Double alt; //海拔

	public String operatorNo;

	public ImgFile() {
	}

	/**
	 * Sets six fields; id, operatorNo, capTime and the position fields stay null.
	 */
	public ImgFile(String sheeluid, Integer filetype, Integer fileindex, String filename, String lockno, String remark) {
		this.sheeluid = sheeluid;
		this.filetype = filetype;
		this.fileindex = fileindex;
		this.filename = filename;
		this.lockno = lockno;
		this.remark = remark;
	}

	/**
	 * Takes remark, filetype, filename, lockno, fileindex, sheeluid and id in that order, which
	 * differs from the six-argument constructor. Several slots share the types String and Integer,
	 * so the compiler does not catch a swapped pair.
	 */
	public ImgFile(String remark, Integer filetype, String filename, String lockno, Integer fileindex, String sheeluid, Integer id) {
		this.remark = remark;
		this.filetype = filetype;
		this.filename = filename;
		this.lockno = lockno;
		this.fileindex = fileindex;
		this.sheeluid = sheeluid;
		this.id = id;
	}

	public Double getAlt() {
		return alt;
	}

	public Timestamp getCapTime() {
		return capTime;
	}

	public Integer getFileindex() {
		return fileindex;
	}

	public String getFilename() {
		return filename;
	}

	public Integer getFiletype() {
		return filetype;
	}

	public Integer getId() {
		return id;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public String getLockno() {
		return lockno;
	}

	public String getOperatorNo() {
		return operatorNo;
	}

	public String getRemark() {
		return remark;
	}

	public String getSheeluid() {
		return sheeluid;
	}

	public void setAlt(Double alt) {
		this.alt = alt;
	}

	public void setCapTime(Timestamp capTime) {
		this.capTime = capTime;
	}

	public void setFileindex(Integer fileindex) {
		this.fileindex = fileindex;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFiletype(Integer filetype) {
		this.filetype = filetype;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public void setLockno(String lockno) {
		this.lockno = lockno;
	}

	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setSheeluid(String sheeluid) {
		this.sheeluid = sheeluid;
	}

}
