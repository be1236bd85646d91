/*
 * Receives the body text of a fetch, or the exception that ended it.
 */
package com.quaroren.zima.http;

public interface TextCallback {
    void onResult(String text);
    void onError(Exception e);
}
