package com.obmeza.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.annotation.Nullable;

import java.io.IOException;

import timber.log.Timber;

/**
 * Scaling and EXIF rotation of product photos before they are shown or uploaded.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Returns the bitmap turned (and mirrored if needed) the way the EXIF orientation of the file
     * at imagePath says. Without EXIF data, or when the file cannot be read, the same bitmap is
     * returned. A null bitmap gives null.
     */
    @Nullable
    public static Bitmap createRotatedBitmap(@Nullable Bitmap bitmap, String imagePath) {
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Timber.w(e, "createRotatedBitmap : no exif for %s", imagePath);
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            Timber.e(e, "createRotatedBitmap : out of memory");
            return null;
        }
    }

    /**
     * Scales the bitmap down, keeping its proportions, so that its longest side is at most
     * maxSize pixels. A bitmap that already fits is returned as it is; null gives null.
     */
    @Nullable
    public static Bitmap createScaledBitmap(@Nullable Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest <= maxSize) {
            return bitmap;
        }
        float ratio = (float) maxSize / longest;
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Decodes the image file at imagePath with its longest side at most maxSize pixels and turned
     * upright from its EXIF orientation. Only the returned bitmap is kept in memory; null when the
     * file cannot be decoded.
     */
    @Nullable
    public static Bitmap createScaledAndRotatedBitmap(String imagePath, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            Timber.w("createScaledAndRotatedBitmap : cannot decode %s", imagePath);
            return null;
        }

        // Decodes at the largest power-of-two reduction that still leaves the image above maxSize,
        // then scales the rest of the way.
        int inSampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / (inSampleSize * 2) >= maxSize) {
            inSampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeFile(imagePath, options);
        } catch (OutOfMemoryError e) {
            Timber.e(e, "createScaledAndRotatedBitmap : out of memory");
            return null;
        }
        if (decoded == null) {
            return null;
        }

        Bitmap scaled = createScaledBitmap(decoded, maxSize);
        if (scaled != decoded) {
            decoded.recycle();
        }
        Bitmap rotated = createRotatedBitmap(scaled, imagePath);
        if (rotated != scaled && scaled != null) {
            scaled.recycle();
        }
        return rotated;
    }
}
