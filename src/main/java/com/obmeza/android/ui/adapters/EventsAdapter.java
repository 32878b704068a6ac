/*
 * RecyclerView adapter for an activity feed of TypeEvent items, each holding a type string and an
 * attached object. "PURCHASE" events show the buyer's name and avatar, the event message, the
 * value with an " R$ " prefix and the product image loaded through the proxy at height 120.
 * "CHECKOUT" events show fixed text, the withdrawn amount in red, the current user's avatar and a
 * fixed pig drawable in the product slot. Any other type gets only its timeAgo text. Each image
 * has its own progress view, hidden when the load succeeds.
 */
package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.models.TypeEvent;
import com.obmeza.android.models.api.Checkout;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.DealsHolder> {

    public class DealsHolder extends RecyclerView.ViewHolder {

        public TextView userName;
        public TextView timeAgo;
        public ImageView imageView;
        public TextView description;
        public ImageView productImageView;
        public TextView status;
        public ProgressBar imageLoading;
        public View pLoad;
        public View root;

        public DealsHolder(View view) {
            super(view);

            userName = (TextView) view.findViewById(R.id.userName);
            timeAgo = (TextView) view.findViewById(R.id.timeAgo);
            imageView = (ImageView) view.findViewById(R.id.userImage);
            description = (TextView) view.findViewById(R.id.descText);
            productImageView = (ImageView) view.findViewById(R.id.main_product_image);
            status = (TextView) view.findViewById(R.id.valor);
            imageLoading = (ProgressBar) view.findViewById(R.id.progressLoading);
            // Declared as a View but found as a ProgressBar; only its visibility is used.
            pLoad = (ProgressBar) view.findViewById(R.id.imageLoadingProduct);

            root = view;
        }
    }

    public EventsAdapter(Context ctx, List<TypeEvent> list) {
        events = list;
        this.ctx=ctx;
    }

    private List<TypeEvent> events = new ArrayList<TypeEvent>();
    private Context ctx;
    @Override
    public DealsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItemView = LayoutInflater.from(ctx).inflate(R.layout.list_deals_events, parent,
                false);
        DealsHolder dealsHolder = new DealsHolder(listItemView);
        return dealsHolder;
    }

    @Override
    public void onBindViewHolder(DealsHolder centerViewHolder, int position) {

        TypeEvent obj = events.get(position);
        // For this type, myObject must be a Purchase with a non-null buyer, or the cast and the
        // reads below throw.
        if(obj.type.equals("PURCHASE")) {
            Purchase p = (Purchase) obj.myObject;
                centerViewHolder.userName.setText(p.buyer.getName());
                centerViewHolder.description.setText(obj.message);
                // The raw value is appended, so a value of 25 shows as " R$ 25".
                centerViewHolder.status.setText(" R$ " + obj.value);
            try {
                // A colour string that Color.parseColor cannot read, including a null one, leaves
                // the status text colour as it was.
                centerViewHolder.status.setTextColor(Color.parseColor(obj.color));
            }catch(Exception nE){


        }

            String url = "http://users.marketplace.example/fenix/api/user/%s/avatar";
            Log.d("LOGD", url);
            String sellerUrlImage = String.format(url, p.buyer.getUserId());

        final ImageView image = centerViewHolder.imageView;
        final ProgressBar imageLoading = centerViewHolder.imageLoading;
            // The avatar's progress bar is hidden only on success; after a failed load it keeps
            // showing.
            Picasso.with(ctx).load(sellerUrlImage).transform(new CircleTransform()).into(image, new Callback() {
                @Override
                public void onSuccess() {
                    imageLoading.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {

                }
            });
            final ImageView mainProduct = centerViewHolder.productImageView;
            String urlImage = StringsUtil.proxyImageURL("http://api.marketplace.example/v1/api/product/get/"+
                    p.getProductId()+
                    "/image",120);
            Log.d("LOGURL",urlImage);
            Picasso.with(ctx).load(urlImage).into(mainProduct,new Callback() {
                @Override
                public void onSuccess() {

                    centerViewHolder.pLoad.setVisibility(View.GONE);
                    mainProduct.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {

                }
            });

        }

        // Checked separately rather than with else, so an event's type string is tested against
        // both values.
        if(obj.type.equals("CHECKOUT")){
                centerViewHolder.userName.setText("Voc\u00ea");
                centerViewHolder.description.setText("Sacou sua grana");
                // myObject must be a Checkout here; an amount of 50 shows as " - R$ 50".
                centerViewHolder.status.setText(" - R$ "+((Checkout)obj.myObject).getAmount());
                centerViewHolder.status.setTextColor(ctx.getResources().getColor(R.color.ambatana_red));

            String url = "http://users.marketplace.example/fenix/api/user/%s/avatar";
            Log.d("LOGD", url);
            // Requires a logged-in Parse user, since the avatar URL uses the current user's object
            // id.
            String sellerUrlImage = String.format(url, ParseUser.getCurrentUser().getObjectId());

            final ImageView image = centerViewHolder.imageView;
            final ProgressBar imageLoading = centerViewHolder.imageLoading;
            Picasso.with(ctx).load(sellerUrlImage).transform(new CircleTransform()).into(image, new Callback() {
                @Override
                public void onSuccess() {
                    imageLoading.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {

                }
            });
            ImageView mainProduct = centerViewHolder.productImageView;

            // Checkout rows load no product image, so the pig drawable is shown and the product
            // spinner is hidden right away.
            mainProduct.setImageResource(R.drawable.pig);
            mainProduct.setVisibility(View.VISIBLE);
                centerViewHolder.pLoad.setVisibility(View.GONE);

        }

        // Set for every event, including types that match neither branch.
        centerViewHolder.timeAgo.setText(obj.timeAgo);

    }

    @Override
    public int getItemCount() {
        return events.size();
    }
}
