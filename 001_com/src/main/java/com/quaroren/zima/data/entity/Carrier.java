package com.quaroren.zima.data.entity;

public class Carrier {

	private int id;

	private String name; //运营商名称

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
