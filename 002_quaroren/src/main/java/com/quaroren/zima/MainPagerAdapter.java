package com.quaroren.zima;

import android.support.v4.a.f;
import android.support.v4.a.o;
import android.support.v4.a.v;

import java.util.ArrayList;
import java.util.List;

class MainPagerAdapter extends v {

    final MainActivity activity;

    private List fragments = new ArrayList();

    public MainPagerAdapter(MainActivity activity, o fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public f a(int position) {
        return (f) fragments.get(position);
    }

    /**
     * Add new fragment to end of list
     *
     * @param fragment - new fragment to be added
     */
    public void addFragment(f fragment) {
        fragments.add(fragment);
    }

    @Override
    public int b() {
        return fragments.size();
    }

}
