package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's pager behind the check: the updater gives the pager its home page only and keeps
 * the lock and key tab buttons hidden, so a tab click stays on the home page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    @Test
    public void pagerShowsTheHomePageWithTheLockAndKeyTabsHidden() throws Exception {
        MainActivity main = BehindTheCheck.mainWithTabs();
        assertEquals(1, main.viewPager.getAdapter().getCount());
        assertTrue(main.homeFragment.getView().findViewById(R.id.imageButtonSwitch).isShown());
        assertEquals(View.INVISIBLE, main.lockTabButton.getVisibility());
        assertEquals(View.INVISIBLE, main.keyTabButton.getVisibility());

        main.findViewById(R.id.id_tab_bottom_key).performClick();
        BehindTheCheck.layout(main);
        assertTrue(main.homeFragment.getView().isShown());
    }
}
