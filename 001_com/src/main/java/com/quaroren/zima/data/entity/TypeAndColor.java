package com.quaroren.zima.data.entity;

public class TypeAndColor {

	private String type; //操作类型文字

	private int color;

	public TypeAndColor(String type, int color) {
		this.type = type;
		this.color = color;
	}

	public String getType() {
		return type;
	}

	public int getColor() {
		return color;
	}
}
