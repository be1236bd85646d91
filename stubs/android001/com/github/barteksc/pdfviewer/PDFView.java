/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView of the android-pdf-viewer library (the real
 * one needs native pdfium, not available here). Only the members ViewPdfActivity calls:
 * fromFile(File) -> Configurator with enableSwipe, swipeHorizontal, enableDoubletap, defaultPage,
 * enableAnnotationRendering, password, scrollHandle, load(). Pages are rendered with the platform's
 * android.graphics.pdf.PdfRenderer into one ImageView per page, stacked vertically (or side by
 * side with swipeHorizontal) in a scroll view. A double tap toggles 2x zoom when enabled.
 * Password-protected files can't be opened by PdfRenderer; they show no pages.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PDFView extends FrameLayout {
    private static final String TAG = "PDFView";
    private final List<ImageView> pages = new ArrayList<>();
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
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(c.file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(getContext());
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(bitmap);
                    column.addView(view, new LinearLayout.LayoutParams(width, height));
                    pages.add(view);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + c.file, e);
            return;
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

        /** PdfRenderer always draws the annotations it supports; kept for the call shape. */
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
