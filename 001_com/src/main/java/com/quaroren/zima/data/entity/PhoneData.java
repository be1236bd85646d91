package com.quaroren.zima.data.entity;

public class PhoneData {

	private String name;

	private String phone;

	public PhoneData(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}
}
