package com.obmeza.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

import timber.log.Timber;

/**
 * Picasso transformation for product grid tiles: the image is centre-cropped so its height stays
 * between minHeightPercent and maxHeightPercent of its width (very tall or very wide photos would
 * make odd tiles), and its corners are rounded with a radius given in dp.
 */
public class RoundedTransformation implements Transformation {

    private final int minHeightPercent;
    private final int maxHeightPercent;
    private final int cornerRadiusDp;
    private final float density;
    /**
     * Tag of the target view when the load was requested (the URL it showed before); only logged.
     */
    private final Object previousTag;

    public RoundedTransformation(int minHeightPercent, int maxHeightPercent, int cornerRadiusDp, Context context, Object previousTag) {
        this.minHeightPercent = minHeightPercent;
        this.maxHeightPercent = maxHeightPercent;
        this.cornerRadiusDp = cornerRadiusDp;
        this.density = context.getResources().getDisplayMetrics().density;
        this.previousTag = previousTag;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int minHeight = width * minHeightPercent / 100;
        int maxHeight = width * maxHeightPercent / 100;
        int targetHeight = Math.max(minHeight, Math.min(maxHeight, height));
        int targetWidth = width;
        if (targetHeight > height) {
            // Too wide: keep the full height and crop the sides instead.
            targetHeight = height;
            targetWidth = Math.max(1, height * 100 / minHeightPercent);
        }
        int left = (width - targetWidth) / 2;
        int top = (height - targetHeight) / 2;
        Timber.d("RoundedTransformation %dx%d -> %dx%d (view showed %s)", width, height, targetWidth, targetHeight, previousTag);

        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-left, -top);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float radius = cornerRadiusDp * density;
        canvas.drawRoundRect(new RectF(0, 0, targetWidth, targetHeight), radius, radius, paint);

        if (source != result) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "rounded(min=" + minHeightPercent + "%, max=" + maxHeightPercent + "%, radius=" + cornerRadiusDp + "dp)";
    }
}
