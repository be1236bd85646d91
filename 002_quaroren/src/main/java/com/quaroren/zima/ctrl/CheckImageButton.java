/*
 * ImageButton that swaps between two background drawables depending on its `checked` state. Both
 * drawables are read from layout attributes. `KeyButtonWithText` reports the `checked` field as
 * its pressed state.
 */
package com.quaroren.zima.ctrl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quaroren.zimaupdate.R;

public class CheckImageButton extends ImageButton {
    Context context;
    Paint paint;

    public int checkedRes;
    public int offBackgroundRes;

    public boolean checked = false;

    public CheckImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserCtrlAttr);
        readAttributes(a);
        a.recycle();

        initPaint();
    }

    private void readAttributes(TypedArray typedArray) {
        // Attribute indexes 3 and 4 of `UserCtrlAttr`; a missing attribute gives 0.
        checkedRes = typedArray.getResourceId(3, 0);
        offBackgroundRes = typedArray.getResourceId(4, 0);
    }

    public void initPaint() {
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    /**
     * With resource 0, `setBackgroundResource` removes the background rather than setting one.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        int bgres = this.checked ? checkedRes : offBackgroundRes;
        this.setBackgroundResource(bgres);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setSrc(int id) {
        this.setImageResource(id);
    }
}
