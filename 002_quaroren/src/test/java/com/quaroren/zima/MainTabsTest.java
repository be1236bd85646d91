package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's tab pager behind the check: the pages lock, home and key, switched by the tab
 * bar (TabClickListener), with MainPageChangeListener moving the orange highlight.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private static final int FOCUS = 0xFFF08300;
    private static final int NORMAL = 0xFF808080;

    @Test
    public void eachTabShowsItsPageAndIsHighlighted() throws Exception {
        MainActivity main = BehindTheCheck.mainWithTabs();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertTrue(main.homeFragment.getView().findViewById(R.id.imageButtonSwitch).isShown());
        assertHighlighted(main, main.homeTabButton);

        main.findViewById(R.id.id_tab_bottom_lock).performClick();
        BehindTheCheck.layout(main);
        assertEquals(0, main.viewPager.getCurrentItem());
        assertEquals(0, MainActivity.currentTab);
        assertTitle(main.lockFragment.getView(), R.string.title_lock_nodata);
        assertHighlighted(main, main.lockTabButton);

        main.keyTabButton.performClick();
        BehindTheCheck.layout(main);
        assertEquals(2, main.viewPager.getCurrentItem());
        assertTitle(main.keyFragment.getView(), R.string.title_key_nodata);
        assertHighlighted(main, main.keyTabButton);
    }

    private static void assertTitle(android.view.View page, int text) {
        assertTrue(page.isShown());
        assertEquals(page.getContext().getString(text),
                ((TextView) page.findViewById(R.id.textViewDataTitle)).getText().toString());
    }

    private static void assertHighlighted(MainActivity main, Button tab) {
        for (Button button : new Button[] {main.lockTabButton, main.homeTabButton, main.keyTabButton}) {
            assertEquals(button == tab ? FOCUS : NORMAL, button.getCurrentTextColor());
        }
    }
}
