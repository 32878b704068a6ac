/*
 * Universal Image Loader variant of the circle displayer; its constructor prepares display options
 * and takes the library's shared loader.
 */
package com.obmeza.android.imagedisplayers;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obmeza.android.R;

/**
 * {@link AbstractCircleImageDisplayer} Implement UIL
 */

public class UILCircleImageDisplayer extends AbstractCircleImageDisplayer {

    private final DisplayImageOptions options;
    private final ImageLoader imageLoader;

    public UILCircleImageDisplayer() {
        // Transparent placeholder while loading and on failure, ic_empty for an empty URI, disk
        // caching on, and EXIF orientation applied.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(android.R.color.transparent)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // getInstance returns the library-wide singleton, which must be configured with init
        // before it can display anything.
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void displayCircleImage(Context applicationContext, ImageView imageView, Uri localImageUri, ImageDisplayerCallBack callBack) {
        throw new RuntimeException("Method not implemented");
    }
}
