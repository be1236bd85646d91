/*
 * Contract for turning a source bitmap into a new one, paired with a string key for that
 * transformation.
 */
package com.quaroren.zima.picasso.picasso;

import android.graphics.Bitmap;

public interface Transformation {
    Bitmap transform(Bitmap source);

    String key();
}
