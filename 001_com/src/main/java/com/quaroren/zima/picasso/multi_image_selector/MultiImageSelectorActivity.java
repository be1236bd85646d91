/*
 * The picker screen MultiImageSelector starts: it hands over to the system camera (photo into a file
 * of the app's cache) and/or the system gallery (a chooser offers both when both are shown), copies
 * picked gallery images into the cache so that callers get plain file paths, and returns up to
 * max_select_count paths as "select_result" with RESULT_OK (RESULT_CANCELED when nothing was picked).
 */
package com.quaroren.zima.picasso.multi_image_selector;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {
    private static final int REQUEST_PICK = 100;
    private static final String STATE_CAMERA_FILE = "camera_file";

    private File cameraFile;
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        maxCount = Math.max(1, in.getIntExtra(MultiImageSelector.EXTRA_SELECT_COUNT, 9));
        if (savedInstanceState != null) {
            String f = savedInstanceState.getString(STATE_CAMERA_FILE);
            cameraFile = f == null ? null : new File(f);
            return;
        }
        boolean camera = in.getBooleanExtra(MultiImageSelector.EXTRA_SHOW_CAMERA, true);
        boolean gallery = in.getBooleanExtra(MultiImageSelector.EXTRA_SHOW_GALLERY, true);
        boolean multi = in.getBooleanExtra(MultiImageSelector.EXTRA_SELECT_MULTI, true);

        Intent cameraIntent = null;
        if (camera) {
            cameraFile = new File(pickDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            Uri out = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, out);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent galleryIntent = null;
        if (gallery) {
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multi && maxCount > 1);
        }
        Intent start;
        if (galleryIntent != null && cameraIntent != null) {
            start = Intent.createChooser(galleryIntent, null);
            start.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        } else {
            start = galleryIntent != null ? galleryIntent : cameraIntent;
        }
        if (start == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            startActivityForResult(start, REQUEST_PICK);
        } catch (android.content.ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString(STATE_CAMERA_FILE, cameraFile.getAbsolutePath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        ArrayList<String> result = new ArrayList<>();
        if (resultCode == RESULT_OK) {
            ClipData clip = data == null ? null : data.getClipData();
            Uri single = data == null ? null : data.getData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount() && result.size() < maxCount; i++) {
                    String path = copyToFile(clip.getItemAt(i).getUri());
                    if (path != null) {
                        result.add(path);
                    }
                }
            } else if (single != null) {
                String path = copyToFile(single);
                if (path != null) {
                    result.add(path);
                }
            } else if (cameraFile != null && cameraFile.length() > 0) {
                result.add(cameraFile.getAbsolutePath());
            }
        }
        if (result.isEmpty()) {
            if (cameraFile != null) {
                cameraFile.delete();
            }
            setResult(RESULT_CANCELED);
        } else {
            Intent out = new Intent();
            out.putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, result);
            setResult(RESULT_OK, out);
        }
        finish();
    }

    private File pickDir() {
        File dir = new File(getCacheDir(), "multi_image_selector");
        dir.mkdirs();
        return dir;
    }

    /** A file: uri is returned as its path; other uris are copied into the cache. */
    private String copyToFile(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(pickDir(), "IMG_" + System.currentTimeMillis() + "_" + Math.abs(uri.hashCode()) + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            file.delete();
            return null;
        }
    }
}
