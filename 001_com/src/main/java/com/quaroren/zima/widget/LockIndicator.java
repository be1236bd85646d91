/*
 * Draws a static grid of pattern nodes, 3 by 3 by default, and shows the nodes whose numbers
 * appear in the path string as pressed. Node size comes from the pressed drawable and the gaps are
 * a quarter of it. onMeasure sizes the view to exactly the grid, and onDraw translates the canvas
 * to each cell in turn. setPath stores the string and triggers a redraw.
 */
package com.quaroren.zima.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.quaroren.zimaemnew.R;

public class LockIndicator extends View {
    private int rows = 3;
    private int columns = 3;
    private int nodeWidth = 40;
    private int nodeHeight = 40;
    private int gapY = 5;
    private int gapX = 5;
    private int strokeWidth = 3;
    private Paint paint = null;
    private String path;
    private Drawable normalDrawable = null;
    private Drawable pressedDrawable = null;

    public LockIndicator(Context context, AttributeSet attributes) {
        super(context, attributes, 0);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        normalDrawable = getResources().getDrawable(R.drawable.lock_pattern_node_normal);
        pressedDrawable = getResources().getDrawable(R.drawable.lock_pattern_node_pressed);

        // Both drawables are bounded to the pressed drawable's intrinsic size, so they draw at the
        // same origin and size after each translate.
        if (pressedDrawable != null) {
            nodeWidth = pressedDrawable.getIntrinsicWidth();
            nodeHeight = pressedDrawable.getIntrinsicHeight();
            gapY = nodeWidth / 4;
            gapX = nodeHeight / 4;
            pressedDrawable.setBounds(0, 0, nodeWidth, nodeHeight);
            normalDrawable.setBounds(0, 0, nodeWidth, nodeHeight);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if ((pressedDrawable == null) || (normalDrawable == null)) {
            return;
        }

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                paint.setColor(Color.rgb(255, 0, 0));
                // Offsets grow by node plus gap per step; with 40 px nodes and 10 px gaps, column
                // 2 starts at x = 80 + 20 = 100.
                int x = j * nodeHeight + j * gapX;
                int y = i * nodeWidth + i * gapY;
                canvas.save();
                canvas.translate(x, y);

                // Nodes are numbered 1..9 row by row; nodes on the path are drawn pressed
                if ((!TextUtils.isEmpty(path)) && (path.contains(String.valueOf(j + 1 + i * columns)))) {
                    pressedDrawable.draw(canvas);
                } else {
                    normalDrawable.draw(canvas);
                }

                canvas.restore();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (pressedDrawable != null) {
            // With 40 px nodes and 10 px gaps each side is 3 * 40 + 2 * 10 = 140 px; there is no
            // trailing gap.
            setMeasuredDimension(nodeHeight * columns + gapX * (-1 + columns), nodeWidth * rows + gapY * (-1 + rows));
        }
    }

    /**
     * A null or empty path draws every node in its normal state.
     */
    public void setPath(String pathValue) {
        this.path = pathValue;
        invalidate();
    }
}
