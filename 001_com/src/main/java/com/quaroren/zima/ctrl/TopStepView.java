/*
 * A plain LinearLayout subclass defining only the XML-inflation constructor.
 */
package com.quaroren.zima.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TopStepView extends LinearLayout {
	public TopStepView(Context cx, AttributeSet ats) {
		super(cx, ats);
	}
}
