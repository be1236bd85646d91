/*
 * Receives the file that a download saved.
 */
package com.quaroren.zima.http;

import java.io.File;

public interface FileCallback {
    void onFile(File file);
}
