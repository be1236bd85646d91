/*
 * Toggles one row in the key delete list: it flips the row item's connected flag, redraws the
 * row's select state, then has the activity refresh its next button.
 */
package com.quaroren.zima;

import android.view.View;
import android.widget.AdapterView;

/**
 * Delete key list.
 * 
 */
class DeleteKeyItemListener implements AdapterView.OnItemClickListener {
	// owner
	final DeleteKeyActivity owner;

	DeleteKeyItemListener(DeleteKeyActivity owner) {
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
