/*
 * Keeps MainActivity's tab bar in step with the pager: on each page selection it resets the tab
 * icons, stores the new page in the static MainActivity.currentTab and highlights that tab. Scroll
 * callbacks are ignored.
 */
package com.quaroren.zima;

import androidx.viewpager.widget.ViewPager;

class MainPageChangeListener implements ViewPager.OnPageChangeListener {

    final MainActivity activity;

    MainPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
     */
    @Override
    public void onPageScrolled(int page, float positionOffset, int offsetPixels) {
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public void onPageSelected(int page) {
        // Following the order reset, store, highlight means highlightCurrentTab runs after
        // currentTab already holds the new page.
        activity.resetTabIcons();
        MainActivity.currentTab = page;
        activity.highlightCurrentTab();
    }

}
