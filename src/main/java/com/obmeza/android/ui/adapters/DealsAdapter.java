/*
 * RecyclerView adapter that shows a list of Purchase objects as deal rows. The buyerInfo flag
 * decides whether a row shows the buyer or the seller: their name and circular avatar, fetched by
 * user id. It also decides the origin label passed to ProductActivity2 when the product image is
 * tapped. The product image goes through StringsUtil.proxyImageURL at height 280, and its progress
 * bar is hidden once Picasso succeeds. Status text, time and message come directly from Purchase
 * fields.
 */
package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Buyer;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.PurchaseStatus;
import com.obmeza.android.models.api.Seller;
import com.obmeza.android.ui.activities.ProductActivity2;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.DealsHolder> {

    public static final class DealsHolder extends RecyclerView.ViewHolder {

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
            status = (TextView) view.findViewById(R.id.conversation_user_lastmessage_date);
            imageLoading = (ProgressBar) view.findViewById(R.id.imageLoading);

            root = view;
        }
    }

    public DealsAdapter(List<Purchase> list) {
        purchases = list;
    }

    /**
     * Only sets the flag; rows that are already bound keep their old content until they are bound
     * again.
     */
    public void showBuyerInfo(boolean b) {
        buyerInfo = b;
    }

    private List<Purchase> purchases = new ArrayList<Purchase>();

    /**
     * Starts false, so seller details are shown until showBuyerInfo(true) is called.
     */
    private boolean buyerInfo;

    @Override
    public DealsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_deals_view, parent, false);
        DealsHolder dealsHolder = new DealsHolder(listItemView);
        return dealsHolder;
    }

    @Override
    public void onBindViewHolder(DealsHolder centerViewHolder, final int position) {
        // Picasso is given the application context, so image loads are not tied to the hosting
        // activity.
        Context ctx = centerViewHolder.root.getContext().getApplicationContext();
        final Purchase purchase = purchases.get(position);
        ImageView image = centerViewHolder.imageView;
        if (buyerInfo) {
            // The chosen side must be non-null here, because its name and user id are read at
            // once.
            Buyer buyer = purchase.buyer;
            centerViewHolder.userName.setText(buyer.getName());
            String sellerUrlImage = String.format(
                    "http://users.marketplace.example/fenix/api/user/%s/avatar",
                    buyer.getUserId());
            Picasso.with(ctx).load(sellerUrlImage).transform(new CircleTransform()).into(image);
        } else {
            Seller seller = purchase.seller;
            centerViewHolder.userName.setText(seller.getName());
            String sellerUrlImage = String.format(
                    "http://users.marketplace.example/fenix/api/user/%s/avatar",
                    seller.getUserId());
            Picasso.with(ctx).load(sellerUrlImage).transform(new CircleTransform()).into(image);
        }
        // buyerInfo is read when the tap happens, not when the row was bound, so the label is
        // "sale-list" in buyer mode and "purchase-list" in seller mode at that moment.
        centerViewHolder.productImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Products product = Products.toProductsModel(purchase.product);
                Intent intent = ProductActivity2.getStartIntent(
                        v.getContext(), product, buyerInfo ? "sale-list" : "purchase-list");
                image.getContext().startActivity(intent);
            }
        });
        PurchaseStatus status = purchase.purchaseStatus;
        String urlImage = StringsUtil
                .proxyImageURL(
                        "http://api.marketplace.example/v1/api/product/"
                                + purchase.getProductId() + "/image",
                        280);

        final ImageView mainProduct = centerViewHolder.productImageView;
        // On error nothing changes, so the progress bar stays visible and the product image keeps
        // its earlier visibility.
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

        // The row's root view carries the PurchaseStatus as its tag, for code that reads the tag.
        centerViewHolder.root.setTag(status);

        centerViewHolder.status.setText(purchase.statusName);
        centerViewHolder.timeAgo.setText(purchase.timeAgo);
        centerViewHolder.description.setText(purchase.statusMessage);

        // A statusColor that Color.parseColor cannot read, including a null one, is swallowed, and
        // the status text keeps its current colour.
        try {
            centerViewHolder.status.setTextColor(Color.parseColor(purchase.statusColor));
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        return purchases.size();
    }
}
