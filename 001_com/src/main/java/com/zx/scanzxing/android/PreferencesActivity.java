/*
 * Empty Activity with no layout or behavior of its own.
 */
package com.zx.scanzxing.android;

import android.app.Activity;

public final class PreferencesActivity extends Activity {

}
