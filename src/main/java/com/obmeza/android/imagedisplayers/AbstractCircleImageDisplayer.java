/*
 * Base type for loaders that draw an image from a URI into an ImageView cropped to a circle and
 * report the outcome through a success or failure callback. newInstance builds one shared
 * displayer through CircleImageDisplayerFactory, always with the Picasso type, and returns that
 * same object on every later call.
 */
package com.obmeza.android.imagedisplayers;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.widget.ImageView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Abstract class to support multiple implementations to load images
 */

public abstract class AbstractCircleImageDisplayer {
    /**
     * Shared instance, created on the first newInstance call and then reused for the life of the
     * class.
     */
    private static AbstractCircleImageDisplayer displayer;

    public static final int DISPLAYER_TYPE_PICASSO = 0;
    public static final int DISPLAYER_TYPE_UIL = 1;
    public static final int DEFAULT_DISPLAYER_TYPE = DISPLAYER_TYPE_PICASSO;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            DISPLAYER_TYPE_PICASSO,
            DISPLAYER_TYPE_UIL
    })

    public @interface DisplayerType {
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each create a
     * displayer.
     */
    public static synchronized AbstractCircleImageDisplayer newInstance() {
        if (displayer == null) {
            @DisplayerType
            final int type = DEFAULT_DISPLAYER_TYPE;
            displayer = CircleImageDisplayerFactory.create(type);
        }
        return displayer;
    }

    /**
     * callback to notify success or failure.
     */
    public interface ImageDisplayerCallBack {
        void onSuccess();

        void onFailure();
    }

    /**
     * Load circle transformed image
     */

    public abstract void displayCircleImage(final Context applicationContext, final ImageView imageView,
                                            final Uri localImageUri, final ImageDisplayerCallBack callBack);
}
