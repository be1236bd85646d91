/*
 * Opens a delete confirmation dialog only when the owner reports at least one selected lock; the
 * dialog's confirm button is a DeleteLockConfirmListener, which submits the delete.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zimaupdate.R;
import com.quaroren.zima.util.DialogUtils;

/**
 * Delete button clicked
 * 
 */
class DeleteLockClickListener implements View.OnClickListener {
	// Owner
	final DeleteLockActivity owner;

	DeleteLockClickListener(DeleteLockActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.anySelected) {
			DialogUtils.createDialog(owner, 1,
					owner.getString(R.string.title_delete_confirm),
					owner.getString(R.string.hint_del_lock_warning),
					new DeleteLockConfirmListener(this), null);
		}
	}
}
