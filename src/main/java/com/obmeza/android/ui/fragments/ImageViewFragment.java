/*
 * Shows one image, taken from the fragment arguments, in two views: a plain image view filled by a
 * list image displayer, and a zoomable view filled by Picasso. The URL is read lazily from the
 * arguments on the first load and then cached. A flag tracks whether the views exist, so that a
 * visibility change from the host can reload the image only while the fragment is resumed and its
 * views are alive.
 */
package com.obmeza.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmeza.android.R;
import com.obmeza.android.imagedisplayers.AbstractListImageDisplayer;
import com.obmeza.android.ui.widgets.AmbatanaImageView;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImageViewFragment extends Fragment {

    public static final String IMAGE_URL_EXTRA = "image_url";

    private AmbatanaImageView imageView;
    private ImageViewTouch mImage;
    private AbstractListImageDisplayer imageDisplayer;

    private String imageUrl;

    /**
     * True only between onCreateView and onDestroyView.
     */
    private boolean onCreateView;

    {
        imageDisplayer = AbstractListImageDisplayer.newInstance(1, null);
        onCreateView = false;
    }

    public static ImageViewFragment newInstance(final String imageUrl) {
        ImageViewFragment f = new ImageViewFragment();

        Bundle args = new Bundle();
        args.putString(IMAGE_URL_EXTRA, imageUrl);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.detail_image_view, null, false);
        onCreateView = true;
        imageView = (AmbatanaImageView) inflatedView.findViewById(R.id.imageView);
        mImage = (ImageViewTouch) inflatedView.findViewById(R.id.image);
        // The zoomable view starts out fitted to the screen.
        mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        loadImage();
        return inflatedView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads when the host marks the page visible, but only if the fragment is resumed and
        // its views exist.
        if (isVisibleToUser && isResumed() && onCreateView) {
            loadImage();
        }
    }

    /**
     * The displayer skips imageView when that view's tag already equals the URL. Picasso loads
     * into the zoomable view on every call.
     */
    private void loadImage() {
        if (imageUrl == null) {
            imageUrl = getArguments().getString("image_url");
        }
        if (imageUrl != null && !imageUrl.equals(imageView.getTag())) {
            imageDisplayer.loadImage(imageUrl, imageView);
        }
        Picasso.with(imageView.getContext()).load(imageUrl).into(mImage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onCreateView = false;
    }
}
