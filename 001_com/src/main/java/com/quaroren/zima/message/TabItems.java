/*
 * Groups a TabLayout with two lists of text views, one for each tab's title and one for its
 * number, behind plain getters and setters. Nothing here ties the list sizes to the tab count or
 * keeps the lists in step, so callers that index them by tab position must keep them aligned.
 */
package com.quaroren.zima.message;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class TabItems {

    //滑动组件
    private TabLayout tabLayout;
    //各tabItem的标题
    private List<AppCompatTextView> itemTitles;
    //各tabItem的编号
    private List<AppCompatTextView> itemNumbers;

    public List<AppCompatTextView> getItemNumbers() {
        return itemNumbers;
    }

    public List<AppCompatTextView> getItemTitles() {
        return itemTitles;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void setItemNumbers(List<AppCompatTextView> itemNumbers) {
        this.itemNumbers = itemNumbers;
    }

    public void setItemTitles(List<AppCompatTextView> itemTitles) {
        this.itemTitles = itemTitles;
    }

    public void setTabLayout(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    @Override
    public String toString() {
        // The label reads TabLayout rather than the class name, and the lists print through their
        // elements' own toString.
        return "TabLayout{" +
                "tabLayout=" + tabLayout +
                ", itemTitles=" + itemTitles +
                ", itemNumbers=" + itemNumbers +
                '}';
    }
}
