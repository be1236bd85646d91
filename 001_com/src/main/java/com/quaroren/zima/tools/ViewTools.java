package com.quaroren.zima.tools;

import android.view.View;
import android.view.ViewGroup;

public class ViewTools {

    /** Takes the view out of its parent, so that it can be added to a new one. */
    public static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
