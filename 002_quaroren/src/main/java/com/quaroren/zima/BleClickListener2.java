package com.quaroren.zima;

import android.view.View;

/**
 * Click listener of restart scan button.
 * 
 */
class BleClickListener2 implements View.OnClickListener {
	// BleActivity instance
	final BleActivity owner;

	BleClickListener2(BleActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// 重新搜索设备
		owner.restartSearch();
	}
}
