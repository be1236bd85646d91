package com.quaroren.zima;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Page container of a fragment (fragment.BaseFragment): reload() asks loadData() for the
 * page's state and, on success, shows the view createContentView() builds (built once).
 */
public abstract class LoadingPage extends FrameLayout {

    public enum PageState {
        success
    }

    private View contentView;

    public LoadingPage(Context context) {
        super(context);
    }

    public abstract View createContentView();

    protected abstract PageState loadData();

    public void reload() {
        if (loadData() == PageState.success) {
            if (contentView == null) {
                contentView = createContentView();
                addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            contentView.setVisibility(View.VISIBLE);
        }
    }
}
