package com.quaroren.zima.http;

public interface UploadCallback {
    void onComplete();

    void onError(Throwable ex, boolean onCallBack);

    void onCancel(g.a.d.c_2 cancelInfo);

    void onResult(String result);
}
