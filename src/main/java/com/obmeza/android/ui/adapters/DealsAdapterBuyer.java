/*
 * RecyclerView adapter that always shows the buyer side of each Purchase. It shows the buyer's
 * name and circular avatar, the product image through the proxy at height 280, and status, time
 * and message text. The status colour is a colour resource chosen by PurchaseStatus.getColor from
 * the status string. The context from the constructor is used for inflating, for Picasso and for
 * resource lookups.
 */
package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.PurchaseStatus;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DealsAdapterBuyer extends
        RecyclerView.Adapter<DealsAdapterBuyer.DealsHolder> {

    private Context ctx;

    public class DealsHolder extends RecyclerView.ViewHolder {

        public TextView userName;
        public TextView timeAgo;
        public ImageView imageView;
        public TextView description;
        public ImageView productImageView;
        public TextView status;
        public ProgressBar imageLoading;
        public View root;

        public DealsHolder(View view) {
            super(view);

            userName = (TextView) view.findViewById(R.id.userName);
            timeAgo = (TextView) view.findViewById(R.id.timeAgo);
            imageView = (ImageView) view.findViewById(R.id.userImage);
            description = (TextView) view.findViewById(R.id.descText);
            productImageView = (ImageView) view.findViewById(R.id.main_product_image);
            // Status text goes to the view with id valor, unlike DealsAdapter, which uses a
            // different id for the same layout.
            status = (TextView) view.findViewById(R.id.valor);
            imageLoading = (ProgressBar) view.findViewById(R.id.imageLoading);

            root = view;
        }
    }

    public DealsAdapterBuyer(Context ctx, List<Purchase> list) {
        purchases = list;
        this.ctx=ctx;
    }

    /**
     * The constructor replaces this with the caller's list.
     */
    private List<Purchase> purchases = new ArrayList<Purchase>();

    @Override
    public DealsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItemView = LayoutInflater.from(ctx).inflate(R.layout.list_deals_view, parent,
                false);
        DealsHolder dealsHolder = new DealsHolder(listItemView);
        return dealsHolder;
    }

    @Override
    public void onBindViewHolder(DealsHolder centerViewHolder, int position) {

        // Each purchase must have a non-null buyer, seller and purchaseStatus, since all three are
        // dereferenced below.
        Purchase purchase = purchases.get(position);
        centerViewHolder.userName.setText(purchase.buyer.getName());
        ImageView image = centerViewHolder.imageView;
        String url = "http://users.marketplace.example/fenix/api/user/%s/avatar";
        Log.d("LOGD", url);
        // The %s placeholder takes the buyer's user id, giving that user's avatar endpoint.
        String sellerUrlImage = String.format(url, purchase.buyer.getUserId());
        Picasso.with(ctx).load(sellerUrlImage).transform(new CircleTransform()).into(image);
        PurchaseStatus status = purchase.purchaseStatus;
        String urlImage = StringsUtil.proxyImageURL("http://api.marketplace.example/v1/api/product/"
                +  purchase.getProductId()
                + "/image", 280);

        final ImageView mainProduct = centerViewHolder.productImageView;
        Log.d("URLIMAGEADPT",urlImage);
        Log.d("URLOG ",urlImage);
        // The loading spinner is hidden only on success; after a failed load it stays up.
        Picasso.with(ctx).load(urlImage).into(mainProduct, new Callback() {
            @Override
            public void onSuccess() {
                centerViewHolder.imageLoading.setVisibility(View.GONE);
                mainProduct.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
            }
        });

        // The PurchaseStatus is stored as the root view's tag.
        centerViewHolder.root.setTag(status);
        Log.d("LOGD", status.name());
        Log.d("LOGD", status.toString());
        Log.d("LOGDSTATYSRESULT", PurchaseStatus.getStatus(status.toString()));
        Log.d("LOGD", sellerUrlImage+purchase.seller.getUserId());
        centerViewHolder.status.setText(purchase.statusName);
        centerViewHolder.timeAgo.setText(purchase.timeAgo);
        centerViewHolder.description.setText(purchase.statusMessage);
        // PurchaseStatus.getColor returns a colour resource id, not a colour value, so it is
        // resolved through the context's resources.
        centerViewHolder.status.setTextColor(ctx.getResources().getColor(PurchaseStatus.getColor(status.toString())));
    }

    @Override
    public int getItemCount() {
        return purchases.size();
    }
}
