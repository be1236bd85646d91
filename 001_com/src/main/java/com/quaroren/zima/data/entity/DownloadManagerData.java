/*
 * Describes a download by id, title, address and two sizes, all kept as Strings, so size and
 * sizeTotal must be parsed before any arithmetic.
 */
package com.quaroren.zima.data.entity;

public class DownloadManagerData {

	private String downId; // 下载id
	private String title; // 标题
	private String address; // 地址
	private String size; // 文件大小
	private String sizeTotal;// 总文件大小

	public String getAddress() {
		return address;
	}

	public String getDownId() {
		return downId;
	}

	public String getSize() {
		return size;
	}

	public String getSizeTotal() {
		return sizeTotal;
	}

	public String getTitle() {
		return title;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDownId(String downId) {
		this.downId = downId;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setSizeTotal(String sizeTotal) {
		this.sizeTotal = sizeTotal;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Quotes every field and prints null for any field that was never set.
	 */
	@Override
	public String toString() {
		return "DownloadManagerData{" +
				"downId='" + downId + '\'' +
				", title='" + title + '\'' +
				", address='" + address + '\'' +
				", size='" + size + '\'' +
				", sizeTotal='" + sizeTotal + '\'' +
				'}';
	}
}
