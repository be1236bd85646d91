/*
 * Draws an animated radar of fading circles around a centred refresh button. Rings are painted to
 * an offscreen square bitmap, which is then copied to the screen. Each `onDraw` advances the ring
 * offset by 5 px. Frames are driven by `BleAnimationThread` posting to `BleRefreshHandler` while
 * `handler` is true, and setting `searching` to true stops that thread.
 */
package com.quaroren.zima.ctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * 蓝牙查询扫描动画
 *
 */
public class BleRelativeLayout extends RelativeLayout {
	/**
	 * Assigned directly by callers; `drawRings` reads its size, so it must be set before the first
	 * draw.
	 */
	public ImageButton freshButton;
	Paint paint;
	Bitmap buffer = null;
	Canvas bufferCanvas = null;
	int innerRadius = 20;
	/**
	 * Radius in px of the leading ring; it grows by 5 per frame and wraps back.
	 */
	int offset = 0;
	Context context;

	Handler refreshHandler = new BleRefreshHandler(this);

	public BleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// A ViewGroup skips `onDraw` by default; this enables it.
		setWillNotDraw(false);
	}

	public void initBuffer() {
		int width = this.getWidth();
		int height = this.getHeight();
		// Square bitmap sized to the larger side, so it covers the view in either orientation.
		buffer = Bitmap.createBitmap(Math.max(width, height),
				Math.max(width, height), Bitmap.Config.ARGB_8888);
		bufferCanvas = new Canvas();
		bufferCanvas.setBitmap(buffer);
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	public void drawRings(Canvas canvas) {
		// The innermost radius is half the button's larger side, so rings start at the button's
		// edge.
		innerRadius = Math.max(freshButton.getHeight(), freshButton.getWidth()) / 2;
		int minRadius = innerRadius;
		int width = this.getWidth();
		int height = this.getHeight();
		int centerX = width / 2;
		int centerY = height / 2;
		paint.setARGB(255, 55, 52, 71);
		paint.setStyle(Paint.Style.FILL);
		Rect drawRect = new Rect(0, 0, this.getWidth(), this.getHeight());
		canvas.drawRect(drawRect, paint);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6.0f);
		int maxRadius = (int) (Math.max(width / 2, height / 2) * 1.0);
		int rings = 4;
		// Example: 720x1080 view with a 100 px button gives min 50, max 540 and interval
		// (540-50)/4 = 122.
		int interval = (maxRadius - minRadius) / rings;
		for (int i = 0; i < rings; i++) {
			int radius = i * interval + offset;
			if (radius > maxRadius) {
				break;
			}

			// Alpha fades from 255 at the inner radius to 0 at the outer radius. In the example,
			// radius 295 gives (540-295)/490*255, about 127, with a stroke of about 4 px (minimum
			// 1).
			int r = (int) ((maxRadius - radius) * 1.0 / (maxRadius - minRadius) * 255.0) % 256;
			float strokeWidth = (float) (r * 8.0 / 255.0);
			if (strokeWidth < 1.0f) {
				strokeWidth = 1.0f;
			}
			paint.setStrokeWidth(strokeWidth);
			paint.setARGB(r % 256, 255, 255, 255);
			canvas.drawCircle(centerX, centerY, radius, paint);
		}
		for (int i = 0; i < rings; i++) {
			// Second pass draws the rings trailing inside the offset, stopping at the inner
			// radius.
			int radius = offset - i * interval;
			if (radius <= minRadius) {
				break;
			}
			int r = (int) ((maxRadius - radius) * 1.0 / (maxRadius - minRadius) * 255.0) % 256;
			float strokeWidth = (float) (r * 8.0 / 255.0);
			if (strokeWidth < 1.0f) {
				strokeWidth = 1.0f;
			}
			paint.setStrokeWidth(strokeWidth);
			paint.setARGB(r, 255, 255, 255);
			canvas.drawCircle(centerX, centerY, radius, paint);
		}
		offset += 5;
		// Wraps by four intervals. In the example, offset 540 becomes 540-488 = 52, restarting the
		// ring cycle near the button.
		if (offset >= maxRadius) {
			offset -= (rings * interval);
		}
	}

	/**
	 * Every call starts a new thread; two running threads would each post refreshes.
	 */
	public void startAnimation() {
		new BleAnimationThread(this).start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The buffer is created on the first draw, when the view's size is known.
		if (bufferCanvas == null) {
			initBuffer();
		}
		drawRings(bufferCanvas);
		Paint paint = new Paint();
		canvas.drawBitmap(buffer, 0, 0, paint);
	}

	/**
	 * Centres the button vertically by setting its top margin to half the height difference and
	 * its left margin to 0. Both views must already be measured. The button is not stored in
	 * `freshButton`.
	 */
	public void setFreshButton(ImageButton btn) {
		int x = 0;
		int y = 0;
		int w = btn.getWidth();
		int h = btn.getHeight();
		y = (this.getHeight() - h) / 2;
		LayoutParams layoutParams = (LayoutParams) btn.getLayoutParams();
		layoutParams.setMargins(x, y, 0, 0);
		btn.setLayoutParams(layoutParams);
	}

	/**
	 * Turns refresh posting on or off without ending the animation thread.
	 */
	public void setSearch(boolean search) {
		this.handler = search;

	}

	/**
	 * True makes the thread post redraws; false pauses them.
	 */
	public boolean handler = false;
	/**
	 * Once true, the animation thread's loop exits for good.
	 */
	public boolean searching = false;
}
