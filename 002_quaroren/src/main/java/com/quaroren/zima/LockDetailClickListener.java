/*
 * Opens LockDetailActivity only when the activity's progressState reports isStatusReady();
 * otherwise it stays on the screen and shows a toast asking the user to connect the lock first.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.view.View;

import com.quaroren.zimaupdate.R;
import com.quaroren.zima.util.DialogUtils;

/**
 * Lock detail button
 * 
 */
class LockDetailClickListener implements View.OnClickListener {
	// activity
	final ConnectLockActivity owner;

	LockDetailClickListener(ConnectLockActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		// 是否已连接锁
		if (owner.deviceState.progressState.isStatusReady()) {
			// 直接走到下一步骤
			Intent intent = new Intent(owner,
					com.quaroren.zima.LockDetailActivity.class);
			owner.startActivity(intent);
		} else {
			// 提醒用户先链接锁
			DialogUtils.showToast(0,
					owner.getString(R.string.ui_link_lock_first));
		}
	}
}
