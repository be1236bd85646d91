/*
 * Wraps a button's click handler so that the caller's optional listener runs first and the owning
 * dialog is then cancelled, whether or not a listener was given.
 */
package com.quaroren.zima.util;

import android.app.Dialog;
import android.view.View;

class DialogClickListener implements View.OnClickListener {
	private final Dialog dialog;
	private final View.OnClickListener listener;

	DialogClickListener(View.OnClickListener listener, Dialog dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClick(v);
		}
		dialog.cancel();
	}
}
