/*
 * Bridges a finished download back to the UI thread, carrying the adapter and the local path a row
 * needs to refresh the list and open the file.
 */
package com.quaroren.zima.adapter;

import com.quaroren.zima.http.FileCallback;
import com.quaroren.zima.util.AppUtils;

import java.io.File;

class DownloadCallback implements FileCallback {
    final FileListAdapter fileListAdapter;
    /**
     * Holds the isPdf flag passed from FileListAdapter.downloadFile, choosing the PDF viewer over
     * the generic opener; it is not a refresh switch.
     */
    final boolean notifyDataSetChanged;
    final String localPath;

    DownloadCallback(final FileListAdapter fileListAdapter,
                     final boolean notifyDataSetChanged,
                     final String localPath) {
        this.fileListAdapter = fileListAdapter;
        this.notifyDataSetChanged = notifyDataSetChanged;
        this.localPath = localPath;
    }

    @Override
    public void onFile(File file) {
        AppUtils.runOnUiThread(new DownloadCallbackRunnable(this));
    }
}
