/*
 * An ImageButton whose background swaps between two drawable resource ids according to checked2;
 * the ids come from the UserCtrlAttr attributes at construction or from setResources.
 */
package com.quaroren.zima.ctrl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quaroren.zimaemnew.R;

public class CheckImageButton extends ImageButton {
	public boolean checked2 = false;
	public int checkedRes, offBackgroundRes;
	Paint paint;
	public void setResources(int checkedRes2, int offBackgroundRes2) {
		checkedRes = checkedRes2;
		offBackgroundRes = offBackgroundRes2;
		// Re-applies the current state so the new ids show immediately.
		setChecked2(checked2);
	}
	private void readAttributes2(TypedArray attrs) {
		// Resource ids are read at styleable indexes 0 and 6; a missing attribute yields 0.
		checkedRes = attrs.getResourceId(
			0,
			0
		);
		offBackgroundRes = attrs.getResourceId(
			6,
			0
		);
	}

	public void initPaint() {
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	public CheckImageButton(Context cx, AttributeSet st) {
		super(cx, st);
		TypedArray ta = cx.obtainStyledAttributes(st, R.styleable.UserCtrlAttr);
		readAttributes2(ta);
		// The TypedArray is recycled once both ids are copied, as the framework requires.
		ta.recycle();
		initPaint();
	}

	public void setChecked2(boolean check2) {
		checked2 = check2;
		setBackgroundResource(check2 ? checkedRes: offBackgroundRes);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
	}
}
