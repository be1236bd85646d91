/*
 * Runs the key firmware transfer on a background thread like ChunkWorker does for the lock, but
 * through deviceSync, with no wake-up step and no wait after the check. Each chunk gets up to
 * three attempts and a progress message. A chunk that still fails ends the loop and skips the
 * check. If chunkIndex already lies past the image, the loop never runs and the check is sent
 * straight away.
 */
package com.quaroren.zima.app;

import android.os.Looper;

import com.quaroren.zima.util.ApkUpdateInfo;

/**
 * Writes a key's firmware image (ApkUpdateInfo.data) to the key in 128-byte chunks
 * (COMM_BIOS_DATA through sendBytesCommand), resuming at chunkIndex, then hands over the length
 * and checksum (COMM_BIOS_CHECK through sendStringCommand).
 */
class UploadWorker extends Thread {
    final DeviceController     owner;
    private final ApkUpdateInfo buffer;

    UploadWorker(DeviceController owner, ApkUpdateInfo buffer) {
        super();
        this.owner = owner;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, 0, null);

        int code = 0;
        int progress = 0;
        float totals = 0;

        // For a 256-byte image this is 3, matching loop passes 0, 1 and 2, whose progress is 33,
        // 66 and 100.
        totals = buffer.data.length / 128 + 1;

        // resume from the last chunk written, in blocks of 128 bytes
        for (int idx = buffer.chunkIndex; idx * 128 <= buffer.data.length; idx++) {
            // Zero on the pass whose offset equals the length, so the chunk sent there is all
            // zeros.
            int len = buffer.data.length - (idx * 128);
            len = Math.min(len, 128);

            byte[] chunk = new byte[128];
            System.arraycopy(buffer.data, idx * 128, chunk, 0, len);

            code = owner.deviceSync.sendBytesCommand(idx, chunk);
            if (code != 0) {
                code = owner.deviceSync.sendBytesCommand(idx, chunk);
            }
            if (code != 0) {
                code = owner.deviceSync.sendBytesCommand(idx, chunk);
            }

            if (code == 0) {
                buffer.chunkIndex = idx;
            }

            progress = (int) (100.0 * (idx + 1) / totals);
            progress = Math.min(100, progress);

            owner.sendMessage(1073741824, code, progress, null);

            if (code != 0) {
                break;
            }
        }

        if (code == 0) {
            code = owner.deviceSync.sendStringCommand(buffer.data.length, buffer.checksum);
            owner.sendMessage(Integer.MIN_VALUE, code, 0, null);

            if (code == 0) {
                // Only a confirmed check resets the resume point.
                buffer.chunkIndex = 0;
            }
        }

        owner.setBusy(false);
    }
}
