/*
 * Binds a list of Parse review objects to RecyclerView rows, each showing the reviewer's avatar,
 * the product's first image, the product and reviewer names, the rating, how long ago the review
 * was made and the comment. onCreateViewHolder inflates item_review, and ViewHolder looks up the
 * child views once per row. onBindViewHolder follows the review's "reviewer" and "product"
 * pointers and fills those views on every bind. Images load asynchronously through Picasso, and
 * ProductImageCallback hides the loading indicator when the product image finishes, whether it
 * succeeded or failed.
 */
package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.obmeza.android.R;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReviewRecyclerAdapter extends RecyclerView.Adapter<ReviewRecyclerAdapter.ViewHolder> {

    /**
     * Backing list read by position. The adapter keeps the caller's list reference, so the caller
     * must notify the adapter after changing the list.
     */
    private final List<ParseObject> items;

    public ReviewRecyclerAdapter(List<ParseObject> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View repositoryItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_review, parent, false);

        return new ViewHolder(repositoryItemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Context itemContext = holder.itemView.getContext();
        // The "reviewer" pointer is dereferenced below without a check, so each review needs one;
        // "product" may be absent.
        final ParseObject review = items.get(position);
        final ParseObject reviewer = review.getParseObject("reviewer");
        final ParseObject product = review.getParseObject("product");

        //setar a foto do usuário que fez a review
        String reviewerImageUrl = String.format("http://api.marketplace.example/v1/api/user/%s/avatar",
                reviewer.getObjectId());
        Log.d("LOGD", reviewerImageUrl);
        // The avatar URL is built from the reviewer's objectId and drawn round by CircleTransform.
        // Calling into() on the same ImageView replaces any load still pending from an earlier
        // binding of this holder.
        Picasso.with(itemContext)
                .load(reviewerImageUrl)
                .transform(new CircleTransform())
                .into(holder.reviewerImageView);

        //setar a imagem do produto em questão
        final ParseFile parseFile = product != null ? product.getParseFile("image_0") : null;
        // With no product image any pending load is cancelled, the view is cleared and the
        // loading indicator is hidden.
        if (parseFile != null) {
            // The callback gets the holder so it can hide imageLoading and show productImageView
            // once Picasso reports a result.
            Picasso.with(itemContext)
                    .load(parseFile.getUrl())
                    .into(holder.productImageView, new ProductImageCallback(holder));
        } else {
            Picasso.with(itemContext).cancelRequest(holder.productImageView);
            holder.productImageView.setImageDrawable(null);
            holder.imageLoading.setVisibility(View.GONE);
        }

        final Object productName = product != null ? product.get("name") : null;
        // Name, reviewer name and comment are cleared when missing, so a recycled holder does not
        // keep the previous row's text.
        if (productName != null) {
            holder.productNameView.setText(productName.toString());
        } else {
            holder.productNameView.setText(null);
        }

        final Object reviewerName = reviewer.get("username_public");
        if (reviewerName != null) {
            holder.reviewerNameView.setText(reviewerName.toString());
        } else {
            holder.reviewerNameView.setText(null);
        }

        // Each review needs a numeric "rating"; its float value goes straight to the RatingBar.
        holder.ratingBar.setRating(review.getNumber("rating").floatValue());

        // getDateDifference can return null, which the TextView shows as empty text.
        holder.dateView.setText(getDateDifference(review.getCreatedAt()));

        final Object reviewText = review.get("comment");
        if (reviewText != null) {
            holder.reviewTextView.setText(reviewText.toString());
        } else {
            holder.reviewTextView.setText(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Converts the time elapsed since oldDate into whole days, because TimeUnit.convert truncates.
     * For example, 3 days and 5 hours gives 3 and "3 dias atrás", while 20 hours gives 0 and is
     * shown as "1 dia atrás". A count of exactly 1, or below zero for a future date, takes the
     * singular branch. A null date throws inside the try, and the catch then returns null.
     */
    @Nullable
    private static String getDateDifference(Date oldDate) {
        String result;
        try {
            final Date today = new Date();
            final long differenceInMills = today.getTime() - oldDate.getTime();
            //dias completos que passaram
            final long differenceInDays = TimeUnit.DAYS.convert(differenceInMills, TimeUnit.MILLISECONDS);
            if (differenceInDays > 1) {
                result = differenceInDays + " dias atrás";
            } else if (differenceInDays == 0) {
                result = "1 dia atrás";
            } else {
                result = differenceInDays + " dia atrás";
            }
        } catch (final Exception exception) {
            result = null;
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Holds the row only through a weak reference, so a pending Picasso request does not keep a
     * detached row alive. The reference is cleared after a result, so the holder is touched at
     * most once.
     */
    private final static class ProductImageCallback implements com.squareup.picasso.Callback {

        private final WeakReference<ViewHolder> holderReference;

        private ProductImageCallback(ViewHolder holder) {
            this.holderReference = new WeakReference<ViewHolder>(holder);
        }

        @Override
        public void onSuccess() {
            final ViewHolder viewHolder = holderReference.get();
            Log.d("LOGD", "Review: imagem do produto obtida com sucesso");
            if (viewHolder != null) {
                viewHolder.imageLoading.setVisibility(View.GONE);
                viewHolder.productImageView.setVisibility(View.VISIBLE);
                Log.d("LOGD", "Review: imagem do produto está sendo exibida");
                holderReference.clear();
            }
        }

        @Override
        public void onError() {
            final ViewHolder viewHolder = holderReference.get();
            if (viewHolder != null) {
                // On failure only the spinner is hidden; the image view keeps whatever it last
                // showed.
                viewHolder.imageLoading.setVisibility(View.GONE);
            }
            holderReference.clear();
        }

    }

    /**
     * Child views are looked up once when the row is created, so binding does no repeated
     * findViewById calls.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView reviewerImageView;
        final TextView reviewerNameView;
        final RatingBar ratingBar;
        final TextView productNameView;
        final ImageView productImageView;
        final ProgressBar imageLoading;
        final TextView dateView;
        final TextView reviewTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            reviewerImageView = (ImageView) itemView.findViewById(R.id.userImage);
            reviewerNameView = (TextView) itemView.findViewById(R.id.userName);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            productNameView = (TextView) itemView.findViewById(R.id.productName);
            productImageView = (ImageView) itemView.findViewById(R.id.main_product_image);
            imageLoading = (ProgressBar) itemView.findViewById(R.id.imageLoading);
            dateView = (TextView) itemView.findViewById(R.id.reviewDate);
            reviewTextView = (TextView) itemView.findViewById(R.id.reviewDescription);
        }
    }


}
