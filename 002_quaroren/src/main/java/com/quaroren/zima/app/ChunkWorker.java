/*
 * Runs the lock firmware transfer on a background thread. It calls wakeUp first, then sends each
 * chunk with up to three attempts and reports progress after every chunk. If all chunks go
 * through, it sends the length and checksum, waits 20 seconds and reports that result. chunkIndex
 * in the shared ApkUpdateInfo is the resume point between runs and returns to 0 only after the
 * final check succeeds.
 */
package com.quaroren.zima.app;

import android.os.Looper;

import com.quaroren.zima.util.ApkUpdateInfo;
import com.quaroren.zima.util.StringUtils;

/**
 * Writes a lock's firmware image (ApkUpdateInfo.data) to the lock in 128-byte chunks
 * (COMM_BIOS_DATA_LOCK through sendBytesCommand), resuming at chunkIndex, then hands over the
 * length and checksum (COMM_BIOS_CHECK_LOCK through sendStringCommand).
 */
class ChunkWorker extends Thread {
    final DeviceController owner;
    private final ApkUpdateInfo buffer;

    ChunkWorker(DeviceController owner, ApkUpdateInfo buffer) {
        super();
        this.owner = owner;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(2, 0, 0, null);

        int code = 0;
        int progress = 0;
        float totals = 0;

        // Chunk count used for progress: 300 bytes gives 300/128+1 = 3, so chunks 0, 1 and 2
        // report 33, 66 and 100.
        totals = buffer.data.length / 128 + 1;

        // the lock takes firmware data only while awake
        code = owner.serviceSync.wakeUp();

        // The <= bound also runs the index whose offset equals the length, so an image that is an
        // exact multiple of 128 ends with an all-zero chunk. The zero-filled array pads the last
        // partial chunk.
        for (int idx = buffer.chunkIndex; code == 0 && idx * 128 <= buffer.data.length; idx++) {
            int len = buffer.data.length - (idx * 128);
            len = Math.min(len, 128);

            byte[] chunk = new byte[128];
            System.arraycopy(buffer.data, idx * 128, chunk, 0, len);

            code = owner.serviceSync.sendBytesCommand(idx, chunk);
            if (code != 0) {
                code = owner.serviceSync.sendBytesCommand(idx, chunk);
            }
            if (code != 0) {
                code = owner.serviceSync.sendBytesCommand(idx, chunk);
            }

            if (code == 0) {
                // Stores the last chunk written, so a resumed run sends that chunk again.
                buffer.chunkIndex = idx;
            }

            progress = (int) (100.0 * (idx + 1) / totals);
            progress = Math.min(100, progress);

            owner.sendMessage(1073741825, code, progress, null);

            if (code != 0) {
                break;
            }
        }

        if (code == 0) {
            code = owner.serviceSync.sendStringCommand(buffer.data.length, buffer.checksum);

            StringUtils.sleepQuietly(20000L);

            owner.sendMessage(-2147483646, code, 0, null);

            if (code == 0) {
                buffer.chunkIndex = 0;
            }
        }

        owner.setBusy(false);
    }

}
