package com.quaroren.zima.data.entity;

import android.widget.ImageView;

public class GesturePoint {

	private int leftX;

	private int rightX;

	private int topY;

	private int bottomY;

	private ImageView image;

	private int centerX;

	private int centerY;

	private int pointState; //0 普通 1 选中 2 错误

	private int num; //1..9

	public GesturePoint(int leftX, int rightX, int topY, int bottomY, ImageView image, int num) {
		this.leftX = leftX;
		this.rightX = rightX;
		this.topY = topY;
		this.bottomY = bottomY;
		this.image = image;
		this.centerX = (leftX + rightX) / 2;
		this.centerY = (topY + bottomY) / 2;
		this.num = num;
	}

	public int getLeftX() {
		return leftX;
	}

	public int getRightX() {
		return rightX;
	}

	public int getTopY() {
		return topY;
	}

	public int getBottomY() {
		return bottomY;
	}

	public ImageView getImage() {
		return image;
	}

	public int getCenterX() {
		return centerX;
	}

	public int getCenterY() {
		return centerY;
	}

	public int getPointState() {
		return pointState;
	}

	public void setPointState(int pointState) {
		this.pointState = pointState;
	}

	public int getNum() {
		return num;
	}
}
