package com.quaroren.zima.util;

public interface ActionCallback2 {
    void onSuccess();
}
