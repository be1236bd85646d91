/*
 * Opens a delete confirmation dialog only when the owner reports at least one selected key; the
 * dialog's confirm button is a DeleteKeyConfirmListener, which submits the delete.
 */
package com.quaroren.zima;

import android.view.View;

import com.quaroren.zimaupdate.R;
import com.quaroren.zima.util.DialogUtils;

/**
 * Delete button clicked.
 * 
 */
class DeleteKeyClickListener implements View.OnClickListener {
	// owner
	final DeleteKeyActivity owner;

	DeleteKeyClickListener(DeleteKeyActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		if (owner.anySelected) {
			DialogUtils.createDialog(owner, 1,
					owner.getString(R.string.title_delete_confirm),
					owner.getString(R.string.hint_del_key_warning),
					new DeleteKeyConfirmListener(this), null);
		}
	}
}
