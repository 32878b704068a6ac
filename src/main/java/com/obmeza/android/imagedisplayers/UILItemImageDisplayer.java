package com.obmeza.android.imagedisplayers;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.obmeza.android.R;

/**
 * UIL displayer for the large images of the product page: a placeholder while loading, a broken
 * image mark on failure, and a short fade-in. The bitmaps are big, so they are decoded as RGB_565
 * and kept on disk only, not in the memory cache.
 */
public class UILItemImageDisplayer extends AbstractListImageDisplayer {

    private static final int FADE_IN_MILLIS = 300;

    private final DisplayImageOptions options;
    private final ImageLoader imageLoader;

    public UILItemImageDisplayer(ImageScaleType inSampleInt) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder_image)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.broken_image)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(FADE_IN_MILLIS));
        // If inSampleInt is null, UIL's default scale type is kept.
        if (inSampleInt != null) {
            builder.imageScaleType(inSampleInt);
        }
        options = builder.build();

        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void loadImage(final String imageUrl, final ImageView imageView) {
        ImageAware imageAware = new ImageViewAware(imageView, false);
        imageLoader.displayImage(imageUrl, imageAware, options);
        // The tag stores the requested URL, so it matches what is loading.
        imageView.setTag(imageUrl);
    }
}
