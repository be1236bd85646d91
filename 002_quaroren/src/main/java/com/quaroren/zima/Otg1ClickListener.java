/*
 * On any click, asks Otg1Activity to show its link hint by calling showLinkHint with true.
 */
package com.quaroren.zima;

import android.view.View;

class Otg1ClickListener implements View.OnClickListener {

    final Otg1Activity activity;

    Otg1ClickListener(Otg1Activity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        activity.showLinkHint(true);
    }

}
