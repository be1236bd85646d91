package com.quaroren.zima;

import android.content.Context;
import android.os.Looper;

import com.quaroren.zima.image.CompressCallback;

import java.io.File;

/**
 * Front of the image compressor: ImageCompressor.with(context).load(file), a CompressCallback,
 * then launch(). The picture is shrunk by image.ImageCompressor into a new JPEG in the cache
 * folder; the callback gets onStart, then onSuccess(result file) or onError. Called from the main
 * thread the work runs on a background thread; called from a worker thread it runs right there.
 * The callbacks come on that thread, so callers post their UI work themselves.
 */
public class ImageCompressor {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private File file;
        private CompressCallback listener;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder load(File file) {
            this.file = file;
            return this;
        }

        public Builder setCompressListener(CompressCallback listener) {
            this.listener = listener;
            return this;
        }

        public void launch() {
            Runnable work = new Runnable() {
                @Override
                public void run() {
                    compress();
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(work, "ImageCompressor").start();
            } else {
                work.run();
            }
        }

        private void compress() {
            if (listener != null) listener.onStart();
            File result;
            try {
                if (file == null || !file.exists()) {
                    throw new java.io.FileNotFoundException(String.valueOf(file));
                }
                File dir = new File(context.getCacheDir(), "image_compress");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new java.io.IOException("cannot create " + dir);
                }
                File out = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
                result = new com.quaroren.zima.image.ImageCompressor(file, out).compress();
            } catch (Throwable e) {
                if (listener != null) listener.onError(e);
                return;
            }
            if (listener != null) listener.onSuccess(result);
        }
    }
}
