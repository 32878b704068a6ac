/*
 * Circle displayer backed by Picasso that loads a URI, crops it round with CircleTransform and
 * reports the result to the caller's callback. A failed first attempt triggers one retry without
 * fit and centerCrop, and only a second failure reaches onFailure.
 */
package com.obmeza.android.imagedisplayers;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

/**
 * {@link AbstractCircleImageDisplayer} Implement Picasso
 */

public class PicassoCircleImageDisplayer extends AbstractCircleImageDisplayer {

    @Override
    public void displayCircleImage(final Context applicationContext, final ImageView imageView,
                                   final Uri localImageUri, final ImageDisplayerCallBack callBack) {
        // fit() scales the image to the ImageView's measured size, and centerCrop fills those
        // bounds instead of letterboxing.
        Picasso.with(applicationContext)
                .load(localImageUri)
                .fit()
                .transform(new CircleTransform())
                .centerCrop()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        Timber.d("Picasso image load ok");
                        callBack.onSuccess();
                    }

                    @Override
                    public void onError() {
                        Timber.w("Picasso image error %s:", localImageUri);
                        // Second attempt drops fit and centerCrop and keeps only the circle
                        // transform, loading into the same view.
                        Picasso.with(applicationContext)
                                .load(localImageUri)
                                .transform(new CircleTransform())
                                .into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        callBack.onSuccess();
                                    }

                                    @Override
                                    public void onError() {
                                        Timber.w("Picasso image error 2 %s:", localImageUri);
                                        // Reached only after both loads fail, so the caller hears
                                        // of failure once per displayCircleImage call.
                                        callBack.onFailure();
                                    }
                                });
                    }
                });
    }
}
