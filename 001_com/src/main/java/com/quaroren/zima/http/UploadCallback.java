/*
 * Reports an upload's result text, error or cancellation, followed by a final completion call.
 */
package com.quaroren.zima.http;

import org.xutils.common.Callback;

public interface UploadCallback {
    void onComplete();

    void onError(Throwable ex, boolean onCallBack);

    void onCancel(Callback.CancelledException cancelInfo);

    void onResult(String result);
}
