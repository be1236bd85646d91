/*
 * Animates expanding grey rings around a centered button. startAnimation2 runs a worker loop that
 * posts to the Handler every 40 ms while searching is set, until stopped is set; the Handler
 * invalidates the view, and each onDraw paints one frame into an offscreen bitmap via drawRings2,
 * advancing the ring offset. freshButton must be assigned before the first draw.
 */
package com.quaroren.zima.ctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.util.MessageUtils;

public class BleRelativeLayout extends RelativeLayout {

	Bitmap buffer = null;
	Canvas bufferCanvas = null;
	int innerRadius = 20;
	int offset = 0;
	Paint paint;
	public ImageButton freshButton;

	/**
	 * Created during construction, this Handler runs invalidate on that thread's looper, so the
	 * worker thread never touches the view directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			BleRelativeLayout.this.invalidate();
		}
	};

	public BleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
	}

	/**
	 * Volatile so the worker loop sees flag changes made from the UI thread.
	 */
	public volatile boolean searching = false;
	public volatile boolean stopped = false;

	// Draws the expanding search rings around the button; each call advances the animation.
	public void drawRings2(Canvas canvas) {
		this.innerRadius = Math.max(
			this.freshButton.getHeight(), this.freshButton.getWidth()
		) / 2;
		final int fullwidth = getWidth();
		final int centerX = fullwidth / 2;
		final int fullHeight = getHeight();
		final int centerY = fullHeight / 2;

		paint.setARGB(255, 250, 250, 250);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), paint);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		int outerRadius = (int)(Math.max(centerX, centerY) * 1.0);
		int steps = 4;
		// Worked frame: a 400x600 view with an 80-pixel button gives outerRadius 300, innerRadius
		// 40 and step (300-40)/4 = 65, so rings sit at offset, offset+65 and onward outward, and
		// offset-65 and onward inward down to innerRadius.
		int step = (outerRadius - innerRadius) / steps;
		for (int step2 = 0; step2 < steps; step2++) {
			int currRadius = offset + step2 * step;
			if (currRadius > outerRadius) {
				break;
			}
			// Opacity falls linearly from 255 at innerRadius to 0 at outerRadius, and stroke width
			// follows it from 8 down to a floor of 1.
			int levelAlpha = (int)((outerRadius - currRadius) * 1.0 / (outerRadius - innerRadius) * 255) % 256;
			float width = (float)(8.0 * levelAlpha / 255);
			if (width < 1) {
				width = 1;
			}
			paint.setStrokeWidth(width);
			int color = levelAlpha % 256;
			paint.setARGB((int)color, 0x99, 0x99, 0x99);
			canvas.drawCircle(centerX, centerY, (float)currRadius, paint);
		}
		for (int step2 = 0; step2 < steps; step2++) {
			int currRadius = offset - step2 * step;
			if (currRadius <= innerRadius) {
				break;
			}
			int levelAlpha = (int)((outerRadius - currRadius) * 1.0 / (outerRadius - innerRadius) * 255) % 256;
			float width = (float)(8.0 * levelAlpha / 255);
			if (width < 1) {
				width = 1;
			}
			paint.setStrokeWidth(width);
			paint.setARGB((int)levelAlpha, 0x99, 0x99, 0x99);
			canvas.drawCircle(centerX, centerY, (float)currRadius, paint);
		}
		offset = offset + 5;
		// When offset reaches outerRadius it drops back four steps, 260 in that example, so the
		// rings keep cycling.
		if (offset >= outerRadius) {
			offset -= step * steps;
		}
	}

	public void initBitmap() {
		int w = getWidth(), h = getHeight();
		// A square of the larger side covers the view in either orientation; it is built on first
		// draw, once layout has set the size.
		buffer = Bitmap.createBitmap(
			Math.max(w, h), Math.max(w, h),
			Bitmap.Config.ARGB_8888
		);

		bufferCanvas = new Canvas();
		bufferCanvas.setBitmap(buffer);
		paint = new Paint (Paint.DITHER_FLAG);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	public void startAnimation2() {
		Runnable work = new Runnable() {
			@Override
			public void run() {
				while (!stopped) {
					if (searching) {
						Message message = new Message();
						handler.sendMessage(message);
					}
					try {
						// About 25 frames per second; any exception from the sleep is ignored and
						// the loop continues.
						MessageUtils.sleepThread(40);
					} catch (Exception e2) {

					}
				}
			}
		};
		BackgroundExecutor.getInstance().getSecondaryPool().execute(work);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bufferCanvas == null) {
			initBitmap();
		}

		drawRings2(bufferCanvas);
		Paint paint2 = new Paint();
		canvas.drawBitmap(buffer, 0, 0, paint2);
	}

	public void setFreshButton(ImageButton button) {
		final int buttonWidth = button.getWidth();
		final int buttonHeight = button.getHeight();
		// The top margin centers the button vertically: a 600-pixel layout and an 80-pixel button
		// give 260.
		final int y = (getHeight() - buttonHeight) / 2;
		final int top = y;
		RelativeLayout.LayoutParams lp =
			(RelativeLayout.LayoutParams)button.getLayoutParams();
		lp.setMargins(0, top, 0, 0);
		button.setLayoutParams(lp);
	}

	public void setSearch(boolean on) {
		searching = on;
	}
}
