package com.quaroren.zima;

/**
 * Connect count down finish.
 * 
 */
class LockFinishRunnable implements Runnable {
	// Owner thread
	final LockCountdownThread thread;

	LockFinishRunnable(LockCountdownThread thread) {
		super();
		this.thread = thread;
	}

	@Override
	public void run() {
		thread.owner.buildDeviceFilter();
	}
}
