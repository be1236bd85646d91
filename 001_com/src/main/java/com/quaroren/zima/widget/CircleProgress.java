/*
 * The round progress of the waiting dialog (R.layout.dialog, id pbc): a ring in the stroke colour,
 * the done part of it as an arc in the progress colour with a dot at its end, and the percent in
 * the middle in the stroke-progress colour. The circle takes sizeRatio of the smaller side of the
 * view. setValue takes 0..100 and redraws.
 */
package com.quaroren.zima.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {
    private int value = 0;
    private int progressColor = Color.BLUE;
    private int strokeColor = Color.GRAY;
    private int strokeProgressColor = Color.WHITE;
    private int dotColor = Color.BLUE;
    private float sizeRatio = 1.0f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgress(Context context) {
        super(context);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    // the colours and the size are set before setValue, which draws them
    public void setProgressColor(int color) { progressColor = color; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public void setStrokeProgressColor(int color) { strokeProgressColor = color; }
    public void setDotColor(int color) { dotColor = color; }
    public void setSizeRatio(float ratio) { sizeRatio = ratio; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight()) * sizeRatio;
        float stroke = size / 12;
        float radius = (size - stroke) / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(strokeColor);
        canvas.drawCircle(cx, cy, radius, paint);
        float sweep = 360f * value / 100;
        paint.setColor(progressColor);
        canvas.drawArc(oval, -90, sweep, false, paint);

        double angle = Math.toRadians(sweep - 90);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dotColor);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), stroke, paint);

        paint.setColor(strokeProgressColor);
        paint.setTextSize(radius / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(value + "%", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
