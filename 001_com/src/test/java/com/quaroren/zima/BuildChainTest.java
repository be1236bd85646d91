package com.quaroren.zima;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build chain: Robolectric reads this module's manifest and aapt's resources, and R resolves. */
@RunWith(RobolectricTestRunner.class)
public class BuildChainTest {
    @Test
    public void manifestAndResourcesLoad() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.quaroren.zimaemnew", app.getPackageName());
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
    }
}
