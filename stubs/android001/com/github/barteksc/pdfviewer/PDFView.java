/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView of the android-pdf-viewer library (the real
 * one needs native pdfium, not available here). Only the members ViewPdfActivity calls:
 * fromFile(File) -> Configurator with enableSwipe, swipeHorizontal, enableDoubletap, defaultPage,
 * enableAnnotationRendering, password, scrollHandle, load(). It reads the file as a PDF: the pages
 * are its page objects ("/Type /Page"; else the largest "/Count" of its page tree), each shown as a
 * plain white page of the first MediaBox's proportions (nothing is drawn on it), stacked vertically
 * (or side by side with swipeHorizontal) in a scroll view. A double tap toggles 2x zoom when enabled.
 * A file that is not a PDF shows no pages.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends FrameLayout {
    private static final String TAG = "PDFView";
    private final List<View> pages = new ArrayList<>();
    private boolean zoomed = false;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Number of pages shown after load(). */
    public int getPageCount() {
        return pages.size();
    }

    private void show(final Configurator c) {
        removeAllViews();
        pages.clear();
        final ViewGroup scroller = c.horizontal ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        final LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(c.horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.LTGRAY);
        scroller.addView(column);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (!c.swipe) {
            scroller.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        String pdf;
        try {
            pdf = new String(Files.readAllBytes(c.file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + c.file, e);
            return;
        }
        if (!pdf.startsWith("%PDF-")) {
            Log.e(TAG, "not a PDF: " + c.file);
            return;
        }
        int count = 0;
        for (Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(pdf); m.find(); ) {
            count++;
        }
        for (Matcher m = Pattern.compile("/Count\\s+(\\d+)").matcher(pdf); count == 0 && m.find(); ) {
            count = Math.max(count, Integer.parseInt(m.group(1)));
        }
        float ratio = 842f / 595f; // A4 when the file names no MediaBox
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)").matcher(pdf);
        if (box.find()) {
            float w = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            float h = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
            ratio = w > 0 && h > 0 ? h / w : ratio;
        }
        for (int i = 0; i < count; i++) {
            View page = new View(getContext());
            page.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, Math.max(1, (int) (width * ratio)));
            lp.setMargins(0, 0, 4, 4);
            column.addView(page, lp);
            pages.add(page);
        }
        if (c.doubletap) {
            final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    zoomed = !zoomed;
                    column.setPivotX(0);
                    column.setPivotY(0);
                    column.setScaleX(zoomed ? 2f : 1f);
                    column.setScaleY(zoomed ? 2f : 1f);
                    return true;
                }
            });
            column.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    return false;
                }
            });
        }
        if (c.defaultPage > 0 && c.defaultPage < pages.size()) {
            final View target = pages.get(c.defaultPage);
            scroller.post(new Runnable() {
                @Override
                public void run() {
                    scroller.scrollTo(target.getLeft(), target.getTop());
                }
            });
        }
    }

    public class Configurator {
        private final File file;
        private boolean swipe = true;
        private boolean horizontal = false;
        private boolean doubletap = true;
        private int defaultPage = 0;
        private boolean annotationRendering = false;
        private String password;
        private ScrollHandle scrollHandle;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.swipe = enableSwipe;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.horizontal = swipeHorizontal;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.doubletap = enableDoubletap;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** Nothing is drawn on the pages; kept for the call shape. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public void load() {
            show(this);
        }
    }
}
