/*
 * Shrinks an image file into a quality-50 JPEG and writes it to a given output file. The
 * constructor reads only the source's pixel size, plus EXIF data for paths that look like JPEGs.
 * compress() then picks a subsample factor from that size, decodes the bitmap at the reduced size,
 * rotates it to match the EXIF orientation, encodes it in memory and writes the bytes out. The
 * constructor must run before compress(), which relies on the stored width, height and EXIF.
 */
package com.quaroren.zima.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressor {
    /**
     * Null unless the source path passes isJpeg; rotateBitmap then returns the bitmap unchanged.
     */
    private ExifInterface exif;
    private File sourceFile;
    private File outputFile;
    private int width;
    private int height;

    public ImageCompressor(File srcImage, File outImage) throws IOException {
        if (isJpeg(srcImage)) {
            this.exif = new ExifInterface(srcImage.getAbsolutePath());
        }
        this.outputFile = outImage;
        this.sourceFile = srcImage;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode allocates no pixels and fills in just outWidth and outHeight.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(srcImage.getAbsolutePath(), options);
        this.width = options.outWidth;
        this.height = options.outHeight;
    }

    private boolean isJpeg(File srcImage) {
        // A case-sensitive substring test on the whole path, so a folder name containing "jpg"
        // matches and an upper-case ".JPG" does not.
        return srcImage.getAbsolutePath().contains("jpeg") || srcImage.getAbsolutePath().contains("jpg");
    }

    /**
     * Rounds odd sides up to even, then stores the shorter side in width and the longer in height.
     * Example: 3000x4000 gives a ratio of 0.75, and the long side 4000 falls in [1664, 4990),
     * giving 2.
     */
    private int calculateSampleSize() {
        if (this.width % 2 == 1) {
            this.width++;
        }

        if (this.height % 2 == 1) {
            this.height++;
        }

        // width holds the shorter side and height the longer one
        int thumbWidth = this.width < this.height ? this.width : this.height;
        int thumbHeight = this.width < this.height ? this.height : this.width;
        this.width = thumbWidth;
        this.height = thumbHeight;
        double scale = (double) thumbWidth / (double) thumbHeight;
        if (scale <= 1.0D && scale > 0.5625D) {
            if (thumbHeight < 1664) {
                return 1;
            } else if (thumbHeight >= 1664 && thumbHeight < 4990) {
                return 2;
            } else if (thumbHeight >= 4990 && thumbHeight < 10240) {
                return 4;
            } else {
                // Above 10240 the factor grows linearly, for example 12800 / 1280 gives 10.
                return this.height / 1280 == 0 ? 1 : this.height / 1280;
            }
        } else {
            return scale <= 0.5625D && scale > 0.5D ? (this.height / 1280 == 0 ? 1 : this.height / 1280) :
                    (int) Math.ceil((double) this.height / (1280.0D / scale));
        }
    }

    private Bitmap rotateBitmap(Bitmap bitmap) {
        if (exif == null) {
            return bitmap;
        }
        int orientation;
        int degree = 0;
        Matrix matrix = new Matrix();
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Orientations not listed here, including the mirrored ones, keep degree 0, so the bitmap
        // is copied without rotation.
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                degree = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
        matrix.postRotate(degree);
        // Returns a new bitmap, and passing true as the filter argument smooths the rotated
        // pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public File compress() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder keeps every n-th pixel on each side, so a factor of 2 leaves a quarter of
        // the pixels.
        options.inSampleSize = calculateSampleSize();
        Bitmap tagBitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), options);
        if (tagBitmap == null) {
            throw new IOException("Cannot decode image: " + sourceFile.getAbsolutePath());
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        tagBitmap = rotateBitmap(tagBitmap);
        tagBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        // The encoded bytes already sit in stream, so the bitmap is no longer needed.
        tagBitmap.recycle();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            fos.write(stream.toByteArray());
            fos.flush();

        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (fos != null) {
                fos.close();
            }
            stream.close();
        }
        return outputFile;
    }
}
