package com.quaroren.zima.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FixListView extends ListView {
	public FixListView(Context cx, AttributeSet attr) {
		super(cx, attr);
	}

	public FixListView(Context cx, AttributeSet attr, int style) {
		super(cx, attr, style);
	}

	// Measures with an effectively unbounded height so every item is laid out.
	@Override
	protected void onMeasure(int width, int height) {
		int max2 = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(width, max2);
	}
}
