/*
 * Stand-in for com.github.barteksc.pdfviewer.scroll.ScrollHandle of the android-pdf-viewer library
 * (not served in a form that runs here; the real one renders through native pdfium). Only the type
 * that ViewPdfActivity names (it passes null: no scroll handle).
 */
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
