/*
 * Confirm button of the lock delete dialog; it gets the activity through the parent click listener
 * and calls its submitDelete.
 */
package com.quaroren.zima;

import android.view.View;

/**
 * Real delete button.
 * 
 */
class DeleteLockConfirmListener implements View.OnClickListener {
	// parent instance.
	final DeleteLockClickListener parent;

	DeleteLockConfirmListener(DeleteLockClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		// 提交删除命令
		parent.owner.submitDelete();
	}
}
