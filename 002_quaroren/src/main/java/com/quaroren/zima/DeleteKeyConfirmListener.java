/*
 * Confirm button of the key delete dialog; it reaches the activity through the parent click
 * listener and calls submitDelete.
 */
package com.quaroren.zima;

import android.view.View;

/**
 * Real delete button.
 * 
 */
class DeleteKeyConfirmListener implements View.OnClickListener {
	// parent
	final DeleteKeyClickListener parent;

	DeleteKeyConfirmListener(DeleteKeyClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(View v) {
		// 提交删除命令
		parent.owner.submitDelete();
	}
}
