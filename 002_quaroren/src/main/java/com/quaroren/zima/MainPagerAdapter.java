/*
 * Supplies MainActivity's pager with fragments kept in a list in the order they were added;
 * position n returns the nth fragment added, and the count is the list size.
 */
package com.quaroren.zima;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class MainPagerAdapter extends FragmentPagerAdapter {

    final MainActivity activity;

    private List fragments = new ArrayList();

    public MainPagerAdapter(MainActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    /**
     * Add new fragment to end of list
     *
     * @param fragment - new fragment to be added
     */
    public void addFragment(Fragment fragment) {
        // No notifyDataSetChanged call follows, so a pager already showing this adapter is not
        // told about the new page.
        fragments.add(fragment);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
