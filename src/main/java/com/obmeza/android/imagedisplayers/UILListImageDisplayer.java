/*
 * List displayer backed by Universal Image Loader: the constructor fixes the display options once,
 * and each loadImage call hands the URL and view to the shared ImageLoader and tags the view with
 * the URL.
 */
package com.obmeza.android.imagedisplayers;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.obmeza.android.R;

public class UILListImageDisplayer extends AbstractListImageDisplayer {

    private final DisplayImageOptions options;
    private final ImageLoader imageLoader;

    public UILListImageDisplayer(ImageScaleType inSampleInt) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(android.R.color.transparent)
                .cacheOnDisk(true)
                .considerExifParams(true);
        // A null scale type leaves the builder's default in place, so callers may pass null.
        if (inSampleInt != null) {
            builder.imageScaleType(inSampleInt);
        }
        options = builder.build();

        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void loadImage(final String imageUrl, final ImageView imageView) {
        // Passing false tells ImageViewAware not to read the view's actual measured size when
        // working out the target size.
        ImageAware imageAware = new ImageViewAware(imageView, false);
        imageLoader.displayImage(imageUrl, imageAware, options);
        imageView.setTag(imageUrl);
    }
}
