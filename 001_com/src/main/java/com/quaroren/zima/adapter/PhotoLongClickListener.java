/*
 * Long-press handler for PhotoAdapter slots. On a slot showing a real photo it asks for
 * confirmation and hands the choice to ClearPhotoCallback, which uses the stored adapter, holder
 * and position. On the placeholder it does nothing.
 */
package com.quaroren.zima.adapter;

import android.view.View;

import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

class PhotoLongClickListener implements View.OnLongClickListener {
    final PhotoAdapter adapter;
    final PhotoAdapter.PhotoViewHolder holder;
    final int position;

    PhotoLongClickListener(PhotoAdapter adapter,
                           PhotoAdapter.PhotoViewHolder holder,
                           int position)
    {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean placeHolder = AppUtils.isShowingDrawable(adapter.activity, holder.imageView, R.drawable.add_img);
        if (!placeHolder) {
            AppUtils.showConfirmDialog(adapter.activity, adapter.activity.getString(R.string.add_task_detail_clear_pic), new ClearPhotoCallback(this));
        }
        // Always returns true so the long press is consumed and the tap handler does not also run.
        return true;
    }
}
