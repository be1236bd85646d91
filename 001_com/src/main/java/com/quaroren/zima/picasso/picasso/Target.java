/*
 * Callback contract for one bitmap load: a placeholder before loading, then either the loaded
 * bitmap with its source or the failure.
 */
package com.quaroren.zima.picasso.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

public interface Target {
    void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);

    void onBitmapFailed(Exception e, Drawable errorDrawable);

    void onPrepareLoad(Drawable placeHolderDrawable);
}
