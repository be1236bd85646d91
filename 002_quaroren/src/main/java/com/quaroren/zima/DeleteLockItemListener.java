/*
 * Toggles one row in the lock delete list: it flips the row item's connected flag, redraws the
 * row's select state, then has the activity refresh its next button.
 */
package com.quaroren.zima;

import android.view.View;
import android.widget.AdapterView;

/**
 * Delete lock list.
 * 
 */
class DeleteLockItemListener implements AdapterView.OnItemClickListener {
	// owner
	final DeleteLockActivity owner;

	DeleteLockItemListener(DeleteLockActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final DeleteDeviceItemView deviceView = (DeleteDeviceItemView) view;
		deviceView.item.connected = !deviceView.item.connected;
		deviceView.refreshSelectState();
		owner.updateNextButton();
	}
}
