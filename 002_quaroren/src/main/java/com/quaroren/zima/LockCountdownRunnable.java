package com.quaroren.zima;

import com.quaroren.zimaupdate.R;

/**
 * Runnable to update count down.
 * 
 */
class LockCountdownRunnable implements Runnable {
	// position of the countdown
	private final int position;
	// instance of the owner thread.
	final LockCountdownThread thread;

	LockCountdownRunnable(LockCountdownThread thread, int position) {
		super();
		this.thread = thread;
		this.position = position;
	}

	@Override
	public void run() {
		thread.owner.notifyMessage(thread.owner
				.getString(R.string.instruc_title_discount) + position
				+ thread.owner.getString(R.string.instruc_title_second));
	}
}
