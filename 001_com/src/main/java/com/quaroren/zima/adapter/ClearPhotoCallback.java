/*
 * Confirmation callback for clearing a photo. On the secondary choice it puts back the add-image
 * placeholder, deletes the stored photo record by path, removes the photo from the adapter's list
 * and refreshes it. The primary choice does nothing.
 */
package com.quaroren.zima.adapter;

import android.graphics.drawable.Drawable;

import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

class ClearPhotoCallback implements StateCallback {
    final PhotoLongClickListener listener;

    ClearPhotoCallback(PhotoLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPrimaryState() {
    }

    @Override
    public void onSecondaryState() {
        Drawable def = AppUtils.getDrawable(listener.adapter.activity, R.drawable.add_img);
        listener.holder.imageView.setImageDrawable(def);
        // The index check skips deletion for the trailing placeholder slot, whose position equals
        // the list size.
        if (listener.adapter.photos != null && listener.adapter.photos.size() > 0 && listener.adapter.photos.size() > listener.position) {
            listener.adapter.helper.deletePhotoData(listener.adapter.photos.get(listener.position).getPath());
            listener.adapter.photos.remove(listener.adapter.photos.get(listener.position));
        }
        listener.adapter.notifyDataSetChanged();
    }
}
