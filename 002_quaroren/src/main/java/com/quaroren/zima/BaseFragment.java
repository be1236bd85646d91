package com.quaroren.zima;

import android.view.View;

/**
 * Click listener of search button.
 * 
 */
class BaseFragment implements View.OnClickListener {
	// owner of the listener
	final BleActivity owner;

	BaseFragment(BleActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// 反转状态
		owner.searching = !owner.searching;
		owner.toggleSearch();
		owner.scanPending = true;
		if (owner.searching) {
			// 启动15秒延时
			new BleToggleThread(this).start();
		}
	}
}
