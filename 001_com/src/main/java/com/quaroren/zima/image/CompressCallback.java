/*
 * Hooks for a compression's start, its result file, and a failure.
 */
package com.quaroren.zima.image;

import java.io.File;

public interface CompressCallback {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
