/*
 * Base type for loaders that put an image URL into a list ImageView. Unlike the circle variant,
 * newInstance caches nothing: each call asks ListImageDisplayerFactory for a new displayer of the
 * given type, passing the scale type along.
 */
package com.obmeza.android.imagedisplayers;

import android.support.annotation.IntDef;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Abstract class to support multiple implementations to load images
 */

public abstract class AbstractListImageDisplayer {

    public static final int DISPLAYER_TYPE_PICASSO = 0;
    public static final int DISPLAYER_TYPE_UIL = 1;
    public static final int DISPLAYER_TYPE_ITEM = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            DISPLAYER_TYPE_PICASSO,
            DISPLAYER_TYPE_UIL,
            DISPLAYER_TYPE_ITEM
    })

    public @interface DisplayerType {
    }

    /**
     * An int outside the three constants makes the factory throw IllegalArgumentException.
     */
    public static AbstractListImageDisplayer newInstance(@DisplayerType int type, ImageScaleType inSampleInt) {
        return ListImageDisplayerFactory.create(type, inSampleInt);
    }

    /**
     * load default image for ImageView
     */

    public abstract void loadImage(final String imageUrl, final ImageView imageView);
}
