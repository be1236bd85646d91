package com.quaroren.zima.location;

/**
 * Receives the results of a {@link LocationManager2}: a fix (with the address when one is found) or an error.
 */
public interface LocationCallback {
    void onError(String errorMsg);

    void onLocation(LocationInfo info);
}
