/*
 * Receives the saved file, or the error, from a background download.
 */
package com.quaroren.zima.http;

import java.io.File;

public interface DownloadCallback {
    void onFile(File result);
    void onError(Throwable ex, boolean onCallBack);
}
