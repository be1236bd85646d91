/*
 * On click, moves MainActivity's pager to the tab index given at construction; nothing else is
 * changed here, and the pager then reports the page change to its own listener.
 */
package com.quaroren.zima;

import android.view.View;

public class TabClickListener implements View.OnClickListener {

    final MainActivity activity;
    private int tabIndex = 0;// default to first tab

    public TabClickListener(MainActivity activity, int tabIndex) {
        this.activity = activity;
        this.tabIndex = tabIndex;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        activity.viewPager.setCurrentItem(tabIndex);
    }

}
