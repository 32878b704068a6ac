/*
 * Picasso callback that hides a progress view, found by id in an activity, once the image has
 * loaded. The activity is held weakly so a pending load does not keep it alive, and the reference
 * is cleared after either outcome.
 */
package com.obmeza.android.ui.handlers;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.view.View;

import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

public class PicassoImageCallback implements Callback {
    private final WeakReference<Activity> mActivityReference;
    private final @IdRes
    int mProgressRedId;

    public PicassoImageCallback(Activity activity, @IdRes int progressRedId) {
        mActivityReference = new WeakReference<>(activity);
        mProgressRedId = progressRedId;
    }

    @Override
    public void onSuccess() {
        Activity activity = mActivityReference.get();
        if (activity != null) {
            activity.findViewById(mProgressRedId).setVisibility(View.GONE);
            mActivityReference.clear();
        }
    }

    @Override
    public void onError() {
        // On error the progress view is left visible.
        mActivityReference.clear();
    }
}
