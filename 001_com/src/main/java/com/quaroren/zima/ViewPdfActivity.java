/*
 * Displays the PDF file whose path arrives in the "pdf" intent extra. onCreate reads the path and
 * finds the view before showPdf renders, starting at the first page with vertical scrolling.
 */
package com.quaroren.zima;

import android.os.Bundle;

import com.github.barteksc.pdfviewer.PDFView;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

import java.io.File;

public class ViewPdfActivity extends ZimaBaseActivity {
    /** PDF视图控件*/
    private PDFView pdfView;
    /** pdf的路径*/
    private String pdfPath = "";

    private void showPdf() {
        PDFView.Configurator configurator = pdfView.fromFile(new File(pdfPath));
        // 显示选项配置
        configurator.enableSwipe(true);
        // False gives vertical scrolling between pages.
        configurator.swipeHorizontal(false);
        configurator.enableDoubletap(true);
        // Page numbers start at 0, so the viewer opens on the first page.
        configurator.defaultPage(0);
        configurator.enableAnnotationRendering(false);
        // No password is supplied, so the document is opened without one.
        configurator.password(null);
        configurator.scrollHandle(null);
        // 开始渲染PDF
        configurator.load();
    }

    private void initViews() {
        pdfView = (PDFView) findViewById(R.id.pdfView);
    }

    /** 读取传入的pdf路径*/
    public void loadPdfPath() {
        Bundle bundle = getIntent().getExtras();
        pdfPath = (String) bundle.get("pdf");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pdf);
        loadPdfPath();
        initViews();
        showPdf();
        MessageUtils.setupToolbar(this, getString(R.string.pdf), -1, true);
    }
}
