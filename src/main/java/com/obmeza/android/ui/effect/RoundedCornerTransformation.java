/*
 * Picasso transformation that copies the source into a new ARGB_8888 bitmap of the same size,
 * painted only inside a rounded rectangle inset by margin. The source is filled in through a
 * clamped bitmap shader, and key() names both settings.
 */
package com.obmeza.android.ui.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of an image with the given radius (pixels),
 * leaving margin pixels of transparent border on every side.
 */
public class RoundedCornerTransformation implements Transformation {

    private final int radius;
    private final int margin;

    public RoundedCornerTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The shader draws source pixels at their own coordinates, so the inset crops the edges
        // rather than scaling; margin 4 on a 100x80 image fills (4,4) to (96,76).
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);

        // Picasso expects a transformation that returns a new bitmap to recycle the source.
        if (source != result) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // Picasso uses this key for its cache, so both values must appear or differently rounded
        // results would be shared.
        return "rounded_corner(radius=" + radius + ", margin=" + margin + ")";
    }
}
