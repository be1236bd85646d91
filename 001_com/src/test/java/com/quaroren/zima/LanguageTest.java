package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The language setting: the language picked in the settings is the one the next screen starts in. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Test
    public void thePickedLanguageIsTheNextScreensLocale() {
        SharedPreferencesTools.setAppLangIndex(0);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.config_lang).performClick();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        languages.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, SharedPreferencesTools.getAppLangIndex());

        UserLoginActivity next = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        assertEquals("pt", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        SharedPreferencesTools.setAppLangIndex(0);
    }
}
