/*
 * Lays out nine gesture nodes in a square 3 by 3 grid sized from the screen width and hands them
 * to a GestureEvents overlay that handles the gesture. The constructor computes the cell size,
 * creates the node ImageViews with their GesturePoint bounds, then builds the controller with that
 * same list. setParentView must then be called to size both views and add them to a parent.
 */
package com.quaroren.zima.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaroren.zima.data.entity.GesturePoint;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.List;

public class GestureLockView extends ViewGroup {
    private int[] screenSize;
    private GestureEvents patternController;
    private List<GesturePoint> points;
    private int cellSize;
    private int padding = 6;
    private Context context;

    public GestureLockView(Context context, boolean isSupper, String gesturePassword, GestureEvents.GestureListener gestureListener) {
        super(context);
        this.screenSize = AppUtils.getScreenSize(context);
        // Each cell is a third of the screen width, e.g. 1080 px gives 360 px cells.
        cellSize = screenSize[0] / 3;
        this.points = new ArrayList<>();
        this.context = context;
        initNodes();
        this.patternController = new GestureEvents(context, points, isSupper, gesturePassword, gestureListener);
    }

    private void initNodes() {
        for (int i = 0; i < 9; i++) {

            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.gesture_node_normal);
            addView(imageView);
            invalidate();

            int row = i / 3;
            int col = i % 3;

            // Each node is inset by cellSize / padding on every side; with 360 px cells that is
            // 60, so node 1 spans x 60 to 300. Points are numbered 1 to 9 row by row.
            int leftX = col * cellSize + cellSize / padding;
            int rightX = col * cellSize + cellSize - cellSize / padding;
            int topY = row * cellSize + cellSize / padding;
            int bottomY = row * cellSize + cellSize - cellSize / padding;

            GesturePoint point = new GesturePoint(leftX, rightX, topY, bottomY,
                    imageView, i + 1);
            points.add(point);
        }
    }

    /**
     * Passes the delay straight to the controller; this view keeps no timing state.
     */
    public void setClearDelay(long delay) {
        patternController.showErrorThenReset(delay);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the same formula as initNodes, so the drawn nodes match the GesturePoint bounds;
        // the left and top arguments are ignored.
        for (int i = 0; i < this.getChildCount(); i++) {
            int row = i / 3;
            int col = i % 3;

            View child = getChildAt(i);

            child.layout(col * cellSize + cellSize / padding,
                    row * cellSize + cellSize / padding,
                    col * cellSize + cellSize - cellSize / padding,
                    row * cellSize + cellSize - cellSize / padding);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < this.getChildCount(); i++) {
            this.getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setParentView(ViewGroup viewGroup) {
        // Both views get the same screen-width square, so the overlay and the nodes share
        // coordinates. The controller is added first, so this view comes after it in the parent's
        // child order.
        LayoutParams params = new LayoutParams(screenSize[0], screenSize[0]);
        setLayoutParams(params);
        patternController.setLayoutParams(params);
        viewGroup.addView(patternController);
        viewGroup.addView(this);
    }
}
