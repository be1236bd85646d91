package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.VersionCodeThread;
import com.quaroren.zima.widget.GestureEvents;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gesture password: drawn twice it is set, after a reset too; the verify screen takes it and counts a wrong one. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    /** Draws through the nodes (1 to 9, row by row) on the gesture overlay of the activity. */
    private static void draw(Activity activity, int... nodes) {
        ViewGroup container = activity.findViewById(R.id.gesture_container);
        View overlay = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof GestureEvents) {
                overlay = container.getChildAt(i);
            }
        }
        int cell = activity.getResources().getDisplayMetrics().widthPixels / 3;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < nodes.length; i++) {
            float x = (nodes[i] - 1) % 3 * cell + cell / 2f;
            float y = (nodes[i] - 1) / 3 * cell + cell / 2f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            overlay.onTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
        }
        overlay.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGestureDrawnTwiceIsSet() {
        SharedPreferencesTools.setGestureKey("");
        GestureEditActivity edit = Robolectric.buildActivity(GestureEditActivity.class).setup().get();
        draw(edit, 2, 5, 8, 9);
        edit.findViewById(R.id.text_reset).performClick(); // that first drawing is dropped
        draw(edit, 1, 2, 3, 6);
        assertEquals("", SharedPreferencesTools.getGestureKey());
        draw(edit, 1, 2, 3, 6);
        assertEquals(VersionCodeThread.encode("1236"), SharedPreferencesTools.getGestureKey());
    }

    @Test
    public void aWrongGestureCostsATryAndTheRightOneIsTaken() {
        SharedPreferencesTools.setGestureKey(VersionCodeThread.encode("1236"));
        SharedPreferencesTools.setErrorTime(5);
        GestureVerifyActivity verify = Robolectric.buildActivity(GestureVerifyActivity.class).setup().get();
        draw(verify, 1, 2, 3, 5);
        assertEquals(4, SharedPreferencesTools.getErrorTime());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        draw(verify, 1, 2, 3, 6);
        assertTrue(verify.isFinishing());
        assertEquals(5, SharedPreferencesTools.getErrorTime());
    }
}
