/*
 * Shows a RecyclerView of photo slots for a new product; a slot whose AmbatanaImage has a null
 * path holds no photo yet. getItemViewType works out each slot's state from its own path and the
 * path of the slot before it, and onBindViewHolder styles the one shared row layout by that state.
 * updateItem and removeItem change the list and send the matching notify call, so RecyclerView
 * asks for view types again. removeItem appends a fresh slot, so the number of slots stays the
 * same.
 */
package com.obmeza.android.ui.adapters;

import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.obmeza.android.R;
import com.obmeza.android.imagedisplayers.AbstractListImageDisplayer;
import com.obmeza.android.models.AmbatanaImage;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class NewProductImageAdapter extends RecyclerView.Adapter<NewProductImageAdapter.ViewHolder> {

    /**
     * This is the caller's own list, not a copy, so every set, remove and add below also changes
     * the list the caller passed in.
     */
    private List<AmbatanaImage> data;
    private AbstractListImageDisplayer imageDisplayer;

    /**
     * EMPTY marks an unfilled slot that follows another unfilled one, READY marks an unfilled slot
     * that follows a filled one or sits first, and SET marks a slot that has a path.
     */
    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_READY = 1;
    public static final int TYPE_SET = 2;

    /**
     * Source-only marker annotation for ints that hold a TYPE_* value; nothing checks it at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageType {
    }

    public NewProductImageAdapter(List<AmbatanaImage> images) {
        imageDisplayer = AbstractListImageDisplayer.newInstance(1, ImageScaleType.IN_SAMPLE_INT);
        data = images;
    }

    @Override
    public NewProductImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // All three view types inflate the same layout; they differ only by the changes made in
        // onBindViewHolder.
        return new NewProductImageAdapter.ViewHolder(inflater.inflate(R.layout.list_item_new_product_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(final NewProductImageAdapter.ViewHolder holder, int position) {
        final AmbatanaImage image = data.get(position);

        final @ImageType int type = holder.getItemViewType();
        switch (type) {
            case TYPE_EMPTY:
                holder.imageView.setVisibility(View.GONE);
                holder.ivEditLabel.setVisibility(View.GONE);
                break;

            case TYPE_READY:
                holder.container.setBackgroundColor(Color.parseColor("#1f3042"));
                holder.ivEditLabel.setVisibility(View.GONE);
                break;

            case TYPE_SET:
                // If the image view has tag set to the right uri,
                // the image is already there
                final Uri imageUri = image.getThumbUri();
                if (imageUri != null) {
                    final String imageUriAsString = imageUri.toString();
                    // The URI's string form is compared with the view's tag, so a holder whose tag
                    // already matches skips the reload; a null URI leaves whatever the view
                    // already shows.
                    final boolean imageAlreadySet = imageUriAsString.equals(holder.imageView.getTag());
                    // set the image only if it's needed
                    if (!imageAlreadySet) {
                        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageDisplayer.loadImage(imageUriAsString, holder.imageView);
                    }
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        @ImageType int type;
        // Check if image is already set
        if (data.get(position).getPath() == null) {
            // If it's the first image, it's ready to be filled
            if (position == 0) {
                type = TYPE_READY;
            } else {
                // If the image before is empty
                // this photo is empty
                // else it's ready to be filled
                type = data.get(position - 1).getPath() == null
                        ? TYPE_EMPTY : TYPE_READY;
            }

        } else {
            type = TYPE_SET;
        }

        return type;
    }

    public void updateItem(AmbatanaImage item) {
        // The slot is found with List.indexOf, so the match uses AmbatanaImage.equals, and only
        // that row is refreshed.
        int location = getItemPosition(item);
        // update it
        notifyItemChanged(location);
    }

    public void updateItem(AmbatanaImage item, int position) {

        // The item replaces the slot at the given position, and the change is reported at that
        // same position.
        final int location = position;
        // List.set replaces in place and throws for a position outside 0..size-1, so this can only
        // overwrite a slot that already exists.
        data.set(location, item);
        // update it
        notifyItemChanged(location);
    }

    public int getItemPosition(AmbatanaImage item) {

        return data.indexOf(item);
    }

    /**
     * Later slots shift up one place, which keeps the filled slots together at the front.
     */
    public void removeItem(AmbatanaImage item) {
        int location = getItemPosition(item);
        // remove it from the data
        data.remove(item);
        // inform the view of removing
        notifyItemRemoved(location);
        // Appending keeps the slot count fixed. Example: with 5 slots, removing index 2 leaves 4,
        // then an image built with 5 is added and reported as inserted at index 4.
        data.add(new AmbatanaImage(data.size() + 1));
        notifyItemInserted(data.size() - 1);
    }

    public AmbatanaImage getItem(int pos) {
        if (pos < 0 || pos >= data.size()) {
            throw new IllegalArgumentException("The position index must be a valid value between 0 and size-1");
        }
        return data.get(pos);
    }

    /**
     * Counts every slot with a non-null path, which is every SET slot.
     */
    public int getNumberOfAddedImages() {
        int result = 0;
        for (AmbatanaImage photo : data) {
            if (photo.getPath() != null) {
                result++;
            }
        }
        return result;
    }

    public int getNumberOfAddedImagesToBeUplaoded() {
        int result = 0;
        for (AmbatanaImage photo : data) {
            if (photo.getPath() != null) {
                result++;
            }
        }
        return result;
    }

    public List<AmbatanaImage> getImagesToUpload() {
        final List<AmbatanaImage> imagesToUpload = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            // A slot is SET exactly when its path is non-null, so this keeps the filled slots in
            // list order.
            if (getItemViewType(i) == TYPE_SET) {
                final AmbatanaImage photo = getItem(i);
                imagesToUpload.add(photo);
            }
        }
        return imagesToUpload;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        /* package */ final ImageView imageView;
        /* package */ final View container;
        /* package */ final ImageView ivEditLabel;

        public ViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.iv_new_product_image);
            ivEditLabel = (ImageView) view.findViewById(R.id.iv_new_product_label);
            container = view;
        }
    }

}
