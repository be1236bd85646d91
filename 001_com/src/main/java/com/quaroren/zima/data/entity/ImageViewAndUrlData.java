/*
 * Pairs an Android ImageView with a path string and a filled flag, so a caller can tie a view to a
 * path and record whether it has been filled.
 */
package com.quaroren.zima.data.entity;

import android.widget.ImageView;

public class ImageViewAndUrlData {

	private ImageView mView;
	private String mPath;
	private boolean mIsFilled;



	public ImageViewAndUrlData() {

	}



	public ImageViewAndUrlData(ImageView mView, String mPath, boolean mIsFilled) {
		this.mView = mView;
		this.mPath = mPath;
		this.mIsFilled = mIsFilled;
	}

	public String getmPath() {
		return mPath;
	}

	public ImageView getmView() {
		return mView;
	}

	/**
	 * The accessors keep the m prefix in their names, as in ismIsFilled and setmPath.
	 */
	public boolean ismIsFilled() {
		return mIsFilled;
	}

	public void setmIsFilled(boolean mIsFilled) {
		this.mIsFilled = mIsFilled;
	}

	public void setmPath(String mPath) {
		this.mPath = mPath;
	}

	public void setmView(ImageView mView) {
		this.mView = mView;
	}
}
