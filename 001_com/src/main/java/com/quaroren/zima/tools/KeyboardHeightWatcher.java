/*
 * Watches layout passes on the activity's content view and calls the listener whenever its height
 * changes, measured against the first non-zero height seen. That first height is kept for the
 * watcher's whole life, so a later resize of the content itself also counts as a change. A null
 * activity or a missing content view registers no listener, so nothing is reported.
 */
package com.quaroren.zima.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardHeightWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        /**
         * Called when the content height changes.
         *
         * @param isShow false once the height is back to the first measured height
         * @param delta  first measured height minus the current height
         */
        void onKeyboardChanged(boolean isShow, int delta);
    }

    private int lastHeight;
    private int fullHeight;
    private View contentView;

    private KeyboardListener listener;

    public KeyboardHeightWatcher(Activity activity) {
        if (activity == null) {
            return;
        }
        contentView = findContentView(activity);
        if (contentView != null) {
            registerListener();
        }
    }

    private void registerListener() {
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private View findContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        int h = contentView.getHeight();
        // Skipping zero keeps a view that is not laid out yet from being taken as the full height,
        // since lastHeight 0 means not yet measured.
        if (h == 0) {
            return;
        }
        boolean isHeightChanged = false;
        if (lastHeight == 0) {
            lastHeight = h;
            fullHeight = h;
        } else if (lastHeight != h) {
            lastHeight = h;
            isHeightChanged = true;
        }
        if (isHeightChanged) {
            boolean isShow = true;
            int delta = 0;
            if (fullHeight == h) {
                isShow = false;
            } else {
                // A first height of 1800 and a current one of 1000 give a delta of 800.
                delta = fullHeight - h;
            }
            // Heights are tracked even while no listener is set, so a listener set later is only
            // told of the next change.
            if (listener != null) {
                listener.onKeyboardChanged(isShow, delta);
            }
        }
    }

}
