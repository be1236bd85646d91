/*
 * Runs on the UI thread after a download, refreshing the file list and then opening the saved
 * file.
 */
package com.quaroren.zima.adapter;

class DownloadCallbackRunnable implements Runnable {
    final DownloadCallback downloadCallback;

    DownloadCallbackRunnable(final DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    @Override
    public void run() {
        // Refreshing first lets edit-mode rows re-check that the local file now exists before it
        // is opened.
        this.downloadCallback.fileListAdapter.notifyDataSetChanged();

        if (this.downloadCallback.notifyDataSetChanged) {
            this.downloadCallback.fileListAdapter.openPdf(this.downloadCallback.localPath);
        } else {
            this.downloadCallback.fileListAdapter.openFile(this.downloadCallback.localPath);
        }
    }
}
