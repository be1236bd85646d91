/*
 * Background loop that, every 40 ms while the layout's `searching` flag is false, posts an empty
 * message to the layout's refresh handler if its `handler` flag is set. Each post triggers a
 * redraw. The loop ends only once `searching` becomes true.
 */
package com.quaroren.zima.ctrl;

import android.os.Looper;
import android.os.Message;

class BleAnimationThread extends Thread {
    final BleRelativeLayout layout;

    BleAnimationThread(BleRelativeLayout bleLayout) {
        layout = bleLayout;
    }

    @Override
    public void run() {
        Looper.prepare();

        while (!layout.searching) {
            if (layout.handler) {
                Message msg = new Message();
                layout.refreshHandler.sendMessage(msg);
            }

            try {
                sleep(40);
            } catch (Exception e) {
            }
        }
    }
}
