package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.KeyEvent;

import com.quaroren.zima.app.AppSettings;
import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen as the app starts it, the signature check failing: its options menu and
 * back-twice-to-exit, both of which run outside the check.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void failedCheckOffersNoMenuEntries() {
        MainActivity main = BehindTheCheck.launchMain();
        Menu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertEquals(0, menu.size());
    }

    @Test
    public void backTwiceWithinTwoAndAHalfSecondsCloses() throws InterruptedException {
        MainActivity main = BehindTheCheck.launchMain();
        MainActivity.currentTab = 2;
        AppSettings.getInstance().keyCached = true;
        String exit = main.getString(R.string.ui_app_exit);

        back(main);
        assertEquals(exit, ShadowToast.getTextOfLatestToast());
        Thread.sleep(2600); // the screen reads the wall clock
        ShadowToast.reset();
        back(main);
        assertEquals(exit, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        back(main);
        assertTrue(main.isFinishing());
        assertEquals(1, MainActivity.currentTab);
        assertFalse(AppSettings.getInstance().keyCached);
        assertFalse(main.app.setupDone);
    }

    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
