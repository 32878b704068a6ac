/*
 * Loads a URL into an ImageView with Picasso, applying a RoundedTransformation and stretching the
 * result with FIT_XY.
 */
package com.obmeza.android.imagedisplayers;

import android.widget.ImageView;

import com.obmeza.android.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

public class PicassoListImageDisplayer extends AbstractListImageDisplayer {
    @Override
    public void loadImage(String imageUrl, ImageView imageView) {
        Picasso with = Picasso.with(imageView.getContext());
        Timber.d("PicassoLoadingImage", "Loading image now...");
        RoundedTransformation roundTransformation = new RoundedTransformation(70, 120
                , 4, imageView.getContext(), imageView.getTag());
        with.load(imageUrl).transform(roundTransformation).into(imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The transformation above received the tag from before this call; the view now records
        // the new URL instead.
        imageView.setTag(imageUrl);
    }
}
