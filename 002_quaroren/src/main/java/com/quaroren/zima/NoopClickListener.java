/*
 * Click listener that ignores every click; the MainActivity reference it keeps is not used in this
 * code.
 */
package com.quaroren.zima;

import android.view.View;

class NoopClickListener implements View.OnClickListener {

    final MainActivity activity;

    NoopClickListener(MainActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // NOOP
    }

}
