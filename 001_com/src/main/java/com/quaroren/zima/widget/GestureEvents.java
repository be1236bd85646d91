/*
 * Draws and records an unlock pattern over a grid of GesturePoint cells supplied by the caller.
 * Touch events select cells, extend a list of segments and append each cell number to a path
 * string. All lines are painted onto an off-screen bitmap that onDraw copies to the view. When the
 * finger lifts, the path is either handed to the listener as a new pattern or, in verify mode,
 * encoded with VersionCodeThread and compared with the expected value. showErrorThenReset repaints
 * the traced segments in red, blocks input, and later clears the path, segments and cell states
 * through ResetTask; cell states used are 0 initial, 1 selected and 2 error.
 */
package com.quaroren.zima.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.quaroren.zima.data.entity.GesturePoint;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.VersionCodeThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestureEvents extends View {
    /**
     * Shared stroke paint. showError switches it to red and every accepted touch event switches it
     * back to orange, so its color depends on which ran last.
     */
    private Paint linePaint;
    /**
     * Off-screen canvas bound to bitmap. Every line is drawn here and onDraw only copies the
     * bitmap, so changes appear only after invalidate().
     */
    private Canvas canvas;
    private Bitmap bitmap;

    /**
     * Cells supplied by the caller. This view changes their state in place. The list must be set
     * before initMiddlePoints runs, because that method looks cells up in it.
     */
    private List<GesturePoint> points;
    /**
     * 用户手指经过的点两两相连形成的线段
     */
    private List<Pair<GesturePoint, GesturePoint>> segments;
    /**
     * 当前的手势轨迹
     */
    private StringBuilder pathBuilder;

    /**
     * Compared with the encoded path on ACTION_UP in verify mode, so it must be non-null whenever
     * verifyMode is true.
     */
    private String expectedPassword;

    /**
     * 两点相连时经过的中间点
     */
    private Map<String, GesturePoint> middlePoints;

    /**
     * Last cell joined to the path, where the next segment starts. Null until the finger first
     * lands on or reaches a cell.
     */
    private GesturePoint currentPoint;
    private boolean verifyMode;
    private GestureListener listener;

    // 屏幕的长宽
    private int[] screenSize;

    /**
     * Position of the last ACTION_DOWN, used only to find the starting cell.
     */
    private int downX, downY;
    /**
     * 当正在显示错误的时候, 用户无效点击
     */
    private boolean inputEnabled = true;

    public GestureEvents(Context context, List<GesturePoint> points, boolean verifyMode, String expectedPassword, GestureListener listener) {
        super(context);
        screenSize = AppUtils.getScreenSize(context);
        linePaint = new Paint(Paint.DITHER_FLAG);

        // Square bitmap with both sides equal to screenSize[0]; anything drawn outside that square
        // is clipped.
        bitmap = Bitmap.createBitmap(screenSize[0], screenSize[0], Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas();
        canvas.setBitmap(bitmap);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(10);
        linePaint.setColor(Color.rgb(245, 142, 33));
        linePaint.setAntiAlias(true);

        this.points = points;
        segments = new ArrayList<>();
        // Must come after points is assigned above, since the map is filled by searching that
        // list.
        initMiddlePoints();

        this.listener = listener;
        this.verifyMode = verifyMode;
        this.pathBuilder = new StringBuilder();
        this.expectedPassword = expectedPassword;
    }

    private void drawSegments() {
        // Clears the whole bitmap first so the temporary line to the finger from the previous move
        // event disappears, then redraws only committed segments.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (Pair<GesturePoint, GesturePoint> segment : segments) {
            canvas.drawLine(segment.first.getCenterX(), segment.first.getCenterY(),
                    segment.second.getCenterX(), segment.second.getCenterY(), linePaint);
        }
    }


    private void showError() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Switches the shared paint to red; onTouchEvent restores orange on the next event it
        // accepts.
        linePaint.setColor(Color.rgb(154, 7, 21));
        for (Pair<GesturePoint, GesturePoint> segment : segments) {
            // 2: 错误状态
            segment.first.setPointState(2);
            segment.second.setPointState(2);
            canvas.drawLine(segment.first.getCenterX(), segment.first.getCenterY(),
                    segment.second.getCenterX(), segment.second.getCenterY(), linePaint);
        }
        invalidate();
    }

    /**
     * a点和b点之间的中间点
     */
    private GesturePoint findMiddlePoint(GesturePoint a, GesturePoint b) {
        // Order of a and b does not matter: the smaller number goes first in the key, so joining 9
        // to 1 or 1 to 9 both look up "1,9" and get cell 5. Pairs with no entry give null.
        final int min = a.getNum();
        final int max = b.getNum();

        String key;
        if (min < max) {
            key = min + "," + max;
        } else {
            key = max + "," + min;
        }
        return middlePoints.get(key);
    }

    private GesturePoint findPointByNum(final int num) {
        // Linear search that returns the first cell with that number, or null if there is none.
        GesturePoint point = null;
        for (GesturePoint p : points) {
            if (p.getNum() == num) {
                point = p;
                break;
            }
        }
        return point;
    }

    /**
     * 获取用户点击点
     */
    private GesturePoint findPointAt(int x, int y) {
        GesturePoint target = null;
        for (GesturePoint point : points) {
            // Bounds are half-open, so a touch on the shared edge of two adjacent cells matches
            // only one of them; the first match in list order wins.
            if (x >= point.getLeftX() && x < point.getRightX()) {
                if (y >= point.getTopY() && y < point.getBottomY()) {
                    target = point;
                    break;
                }
            }
        }
        return target;
    }

    private void initMiddlePoints() {
        // Each key names two end cell numbers, smaller first, and the value is the cell passed
        // over between them, e.g. "1,3" maps to cell 2. A value is null if points has no cell with
        // that number.
        middlePoints = new HashMap<>();

        middlePoints.put("1,3", findPointByNum(2));
        middlePoints.put("1,7", findPointByNum(4));
        middlePoints.put("1,9", findPointByNum(5));
        middlePoints.put("2,8", findPointByNum(5));
        middlePoints.put("3,7", findPointByNum(5));
        middlePoints.put("3,9", findPointByNum(6));
        middlePoints.put("4,6", findPointByNum(5));
        middlePoints.put("7,9", findPointByNum(8));
    }

    /**
     * 重置状态, 清空当前轨迹
     *
     * @param delayInMillis 延迟多少毫秒; 大于0时先显示错误, 否则立即重置
     */
    public void showErrorThenReset(long delayInMillis) {
        // With a positive delay the error is shown and input is blocked until ResetTask re-enables
        // it. With zero or less the reset is still posted, so it runs on a later pass of the
        // message loop and input stays enabled meanwhile.
        if (delayInMillis > 0) {
            inputEnabled = false;
            showError();
        }
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one, normally the UI thread.
        new Handler().postDelayed(new ResetTask(), delayInMillis);
    }

    final class ResetTask implements Runnable {

        @Override
        public void run() {
            // Starts a fresh path. Because segments is emptied first, drawSegments below only
            // clears the bitmap.
            pathBuilder = new StringBuilder();
            segments.clear();
            drawSegments();
            for (GesturePoint point : points) {
                // 0: 初始状态
                point.setPointState(0);
            }
            invalidate();
            // Re-enables the touches that onTouchEvent has been swallowing since
            // showErrorThenReset.
            inputEnabled = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While an error is shown, events are consumed but ignored.
        if (!inputEnabled) {
            return true;
        }
        // Restores the normal color that showError may have replaced with red.
        linePaint.setColor(Color.rgb(245, 142, 33));
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                // A press outside every cell leaves currentPoint null; the first cell reached
                // while moving then becomes the start.
                currentPoint = findPointAt(downX, downY);
                if (currentPoint != null) {
                    // 1: 选中状态
                    currentPoint.setPointState(1);
                    pathBuilder.append(currentPoint.getNum());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move redraws committed segments from scratch, erasing the previous
                // temporary line to the finger.
                drawSegments();
                int ex = (int) event.getX();
                int ey = (int) event.getY();
                final GesturePoint point = findPointAt(ex, ey);

                // Nothing to draw until the finger has reached a cell.
                if (currentPoint == null && point == null) {
                    return true;
                }
                if (currentPoint == null) {
                    currentPoint = point;
                    currentPoint.setPointState(1);
                    pathBuilder.append(currentPoint.getNum());
                }
                // A cell joins the path only if it differs from the current one and is not already
                // selected, so each cell appears at most once.
                if (point != null && !currentPoint.equals(point)
                        && 1 != point.getPointState()) {
                    canvas.drawLine(currentPoint.getCenterX(), currentPoint.getCenterY(),
                            point.getCenterX(), point.getCenterY(), linePaint);
                    point.setPointState(1);
                    final GesturePoint middlePoint = findMiddlePoint(currentPoint, point);
                    // If the jump passes over a cell not yet selected, that cell is added first.
                    // Moving from 1 straight to 3 appends 2 then 3 and stores segments 1-2 and
                    // 2-3. If cell 2 is already selected, one direct segment 1-3 is stored
                    // instead.
                    if (middlePoint != null && 1 != middlePoint.getPointState()) {
                        Pair<GesturePoint, GesturePoint> segment = new Pair<>(currentPoint, middlePoint);
                        segments.add(segment);
                        pathBuilder.append(middlePoint.getNum());
                        segment = new Pair<>(middlePoint, point);
                        segments.add(segment);
                        pathBuilder.append(point.getNum());
                        middlePoint.setPointState(1);
                    } else {
                        final Pair<GesturePoint, GesturePoint> segment = new Pair<>(currentPoint, point);
                        segments.add(segment);
                        pathBuilder.append(point.getNum());
                    }
                    currentPoint = point;
                } else {
                    // The finger is not on a new cell, so a temporary line is drawn from the
                    // current cell to the finger; the next move event erases it.
                    canvas.drawLine(currentPoint.getCenterX(), currentPoint.getCenterY(),
                            event.getX(), event.getY(), linePaint);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The path, segments and cell states are kept after the finger lifts and are
                // cleared only when ResetTask runs.
                if (verifyMode) {
                    String encodedPassword = VersionCodeThread.encode(pathBuilder.toString());
                    // The comparison uses the encoded path, not the raw digit string.
                    if (expectedPassword.equals(encodedPassword)) {
                        listener.onPasswordMatch();
                    } else {
                        listener.onPasswordMismatch();
                    }
                } else {
                    listener.onPatternEntered(pathBuilder.toString());
                }
                // Returns without invalidate(), so the last drawn frame stays on screen.
                return true;
            default:
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * Callbacks fired on ACTION_UP: match or mismatch in verify mode, otherwise onPatternEntered
     * with the raw digit path.
     */
    public interface GestureListener {
        void onPasswordMatch();

        void onPasswordMismatch();

        void onPatternEntered(String pattern);
    }

}
