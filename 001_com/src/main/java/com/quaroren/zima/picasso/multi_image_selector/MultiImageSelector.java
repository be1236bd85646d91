/*
 * Image picker the photo screens start for one picture (AddTaskDetailActivity, PreventiveActivity,
 * UserLoginActivity, PhotoAdapter, PreventiveHolder, TroubleViewHolder): create(), showCamera,
 * showGallery (false = camera only), count, multi, then start(activity, requestCode). The picked
 * files come back to the caller's onActivityResult as the String list extra "select_result" (paths).
 */
package com.quaroren.zima.picasso.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

public class MultiImageSelector {
    public static final String EXTRA_RESULT = "select_result";
    static final String EXTRA_SHOW_CAMERA = "show_camera";
    static final String EXTRA_SHOW_GALLERY = "show_gallery";
    static final String EXTRA_SELECT_COUNT = "max_select_count";
    static final String EXTRA_SELECT_MULTI = "select_count_mode";

    private boolean showCamera = true;
    private boolean showGallery = true;
    private int count = 9;
    private boolean multi = true;

    private MultiImageSelector() {
    }

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    public MultiImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    public MultiImageSelector showGallery(boolean show) {
        showGallery = show;
        return this;
    }

    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    public MultiImageSelector multi() {
        multi = true;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(EXTRA_SHOW_GALLERY, showGallery);
        intent.putExtra(EXTRA_SELECT_COUNT, count);
        intent.putExtra(EXTRA_SELECT_MULTI, multi);
        activity.startActivityForResult(intent, requestCode);
    }
}
