/*
 * A GridView whose height is measured from its content rather than taken from the parent; width
 * measurement passes through unchanged.
 */
package com.quaroren.zima.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class ZimaGridView extends GridView {
    public ZimaGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZimaGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Measure with an unbounded height so all rows are shown
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded; the AT_MOST mode lets GridView size itself to fit
        // all its rows.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(536870911, View.MeasureSpec.AT_MOST));
    }
}
