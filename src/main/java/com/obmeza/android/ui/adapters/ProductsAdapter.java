/*
 * Binds a list of Products to recycled rows, each showing a density-sized image, a shortened name,
 * a price and status labels, and attaches that row's click handling. A tap on the image opens the
 * product screen. The chat icon posts a conversation JSON to a chat service and then opens the
 * messages screen. The favorite icon toggles membership in the favorited-id string shared through
 * ProductListAbstractFragment, then posts an add request or deletes the matching Parse rows. Chat
 * and favorite send unregistered users to login, and a UserDetailsActivity host gets a visits
 * counter instead of those two controls.
 */
package com.obmeza.android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.IntRange;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.imagedisplayers.AbstractListImageDisplayer;
import com.obmeza.android.models.Product;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.User;
import com.obmeza.android.models.chat.Conversation;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.ProductActivity2;
import com.obmeza.android.ui.activities.UserDetailsActivity;
import com.obmeza.android.ui.activities.chat.MessagesActivity;
import com.obmeza.android.ui.activities.login.GetStartedActivity;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.ui.fragments.ProductListAbstractFragment;
import com.obmeza.android.utils.HTTPHelper;
import com.obmeza.android.utils.UserHelper;
import com.obmeza.android.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Rows keep their Products in view tags, so each click listener is a single instance shared by all
 * rows and reads the tapped product from the view.
 */
public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> {

    /**
     * Universal Image Loader settings: a transparent placeholder while loading and on failure, an
     * empty-URI drawable, corners rounded with radius 50, and disk caching.
     */
    public DisplayImageOptions options;
    public ImageLoader imageLoader;

    /**
     * Held by reference, not copied: addAll and replace change the caller's list, and getProducts
     * hands back this same object.
     */
    private List<Products> products;

    private AbstractListImageDisplayer imageDisplayer = AbstractListImageDisplayer.newInstance(0, null);
    private AbstractListImageDisplayer imageDisplayerUIL = AbstractListImageDisplayer.newInstance(1, null);

    private final Context context;
    /**
     * Set only by the three-argument constructor and null otherwise, so addVisits writes nothing
     * when the two-argument constructor was used.
     */
    private Activity myActivityOrigin;
    private LayoutInflater inflater;
    private final Random random;
    private final int viewWidth;

    /**
     * Forwarded to ProductActivity2.getStartIntent on each image tap, so set it before the user
     * can tap a row.
     */
    private String screenName;

    private int mPageOffset;
    private int mMaxRowsPerPage;
    private String mCurrentScreen;

    /**
     * Same setup as the three-argument constructor, but with no origin activity.
     */
    public ProductsAdapter(Context context, List<Products> products) {
        this.products = products;
        this.context = context;

        inflater = LayoutInflater.from(context);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .displayer(new RoundedBitmapDisplayer(50))
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(android.R.color.transparent)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        imageLoader = ImageLoader.getInstance();

        random = new Random();

        viewWidth = Utils.getViewWidthForAdapter(context);


    }

    public ProductsAdapter(Context context, List<Products> products, Activity activity) {
        this.products = products;
        this.context = context;
        this.myActivityOrigin = activity;

        inflater = LayoutInflater.from(context);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .displayer(new RoundedBitmapDisplayer(50))
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(android.R.color.transparent)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        imageLoader = ImageLoader.getInstance();

        random = new Random();

        viewWidth = Utils.getViewWidthForAdapter(context);


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_products_view_new, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    /**
     * Cuts names longer than 11 characters, measured after trimming, to their first 11 characters
     * plus "..."; a null name is returned unchanged.
     */
    String truncateString(String productName) {
        if (productName == null || productName.trim().length() <= 11) {
            return productName;
        }
        String aux = productName.substring(0, 11);
        aux += "...";
        return aux;
    }

    /**
     * Parses the price string as a Double and allows only 6 characters above 9999. For example,
     * price "12000" with name "Smartphone novo" gives "Smartp..."; price "-1" keeps the
     * 11-character limit. A price that does not parse throws NumberFormatException, which the
     * catch in onBindViewHolder swallows.
     */
    String truncateString(String productName, Products p) {
        int caractersToCut = 11;
        if (new Double(p.getPrice()) > 9999) {
            caractersToCut = 6;
        }
        if (productName == null || productName.trim().length() <= caractersToCut) {
            return productName;
        }
        String aux = productName.substring(0, caractersToCut);
        aux += "...";
        return aux;
    }


    /**
     * Maps the screen density bucket to a multiplier for image sizes: low 0, medium 1, high 2,
     * xhigh and 560 both 3, xxhigh 4, xxxhigh 5. Any other bucket falls back to 3.
     */
    public static int getDensity(Context c){
        int density = c.getResources().getDisplayMetrics().densityDpi;
        switch (density){
            case DisplayMetrics.DENSITY_LOW:
                return 0;
            case DisplayMetrics.DENSITY_MEDIUM:
                return 1;
            case DisplayMetrics.DENSITY_HIGH:
                return 2;
            case DisplayMetrics.DENSITY_XHIGH:
                return 3;
            case DisplayMetrics.DENSITY_560:
                return 3;
            case DisplayMetrics.DENSITY_XXHIGH:
                return 4;
            case DisplayMetrics.DENSITY_XXXHIGH:
                return 5;

            default:
                return 3; //Didn't find the correct density, but not going to decrease the quality.

        }
    }



    /**
     * Fills the visits text only when the origin activity is a UserDetailsActivity. The
     * container's visibility is decided separately, in addListeners, from context.
     */
    void addVisits(Products p, TextView visitsText) {
        if (myActivityOrigin != null && myActivityOrigin instanceof UserDetailsActivity) {
            Log.d("LogVisitas", "---" + p.visits);
            visitsText.setText(String.valueOf(p.visits));
            visitsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The steps run in order inside one try. An exception in any step skips the rest, so the
     * recycled holder keeps what an earlier product set on the views it did not reach.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        try {
            final Products product = products.get(position);

            final ImageView imageView = holder.imageView;

            loadImageProduct(imageView, product);

            setFonts(holder);

            setPrice(holder, product);

            addListeners(holder, product, imageView, position);

            chooseLabels(holder, product);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPrice(ViewHolder holder, Products product){
        // Truncation already adds "..." here; the END ellipsize only applies if the text still
        // overflows the view's width.
        String productName = truncateString(product.getName(), product);
        holder.nameView.setText(productName);
        holder.nameView.setEllipsize(TextUtils.TruncateAt.END);

        // The price string is shown as stored, with the prefix; a donation price of "-1" gives
        // "R$-1", which chooseLabels then hides.
        String priceProduct = "R$"+product.getPrice();
        holder.productPrice.setText(priceProduct);
        holder.productPrice.setTextSize(14);
    }

    private void loadImageProduct(final ImageView imageView, Products product){
        // Only the first image URL is used; an empty image list gives null, and a null URL is
        // replaced by an empty string before proxyImageURL is called.
        String urlImageProduct = product.getImages().isEmpty() ? null : product.getImages().get(0);

        // set image dimentions dinamically
        int widthCalculeted = getDensity(context) * 140;
        int heigthCalculeted = getDensity(context) * 140;

        if(urlImageProduct== null) {

            urlImageProduct= "";
        }

        // A holder for a flag that the Picasso callback can read and that is changed after into()
        // returns.
        final AtomicBoolean playAnimation = new AtomicBoolean(true);

        Picasso.with(context).load(StringsUtil
                .proxyImageURL(urlImageProduct, widthCalculeted, heigthCalculeted)).into(imageView, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // Because the flag is cleared right after into() returns, the fade runs only when
                // onSuccess fires inside into() itself; a success delivered later finds the flag
                // false and shows the image without animation.
                if (playAnimation.get()) {
                    Animation fadeOut = new AlphaAnimation(0, 1);
                    fadeOut.setInterpolator(new AccelerateInterpolator());
                    fadeOut.setDuration(400);

                    imageView.startAnimation(fadeOut);

                }
            }

            @Override
            public void onError() {
                // A failed load shows the broken-image drawable in place of the transparent
                // failure placeholder from the options.
                imageView.setImageResource(R.drawable.broken_image);
            }
        });

        // Must come after into(): it limits the fade to successes reported synchronously during
        // that call.
        playAnimation.set(false);
    }

    /**
     * Every label's visibility is set on each bind because holders are reused and keep the
     * previous product's state. Sold wins over donation: a sold product shows the sold label and
     * price and hides the donate and excellent labels, even at price "-1".
     */
    private void chooseLabels(ViewHolder holder, Products product){
        if(product.getPrice().equals("-1")){
            holder.donate.setVisibility(View.VISIBLE);
            holder.soldLabel.setVisibility(View.GONE);
            holder.productPrice.setVisibility(View.GONE);
        }else{
            holder.donate.setVisibility(View.GONE);
            holder.soldLabel.setVisibility(View.GONE);
            holder.productPrice.setVisibility(View.VISIBLE);
        }

        // Second pass: it settles the excellent label, and for unsold items it re-hides the sold
        // label and keeps donate visible only for the "-1" price.
        if(product.isSold()){
            holder.donate.setVisibility(View.GONE);
            holder.soldLabel.setVisibility(View.VISIBLE);
            holder.productPrice.setVisibility(View.VISIBLE);
            holder.eLabel.setVisibility(View.GONE);
        }else {
            if(product.isExcelent()){
                holder.eLabel.setVisibility(View.VISIBLE);
            }else {
                holder.eLabel.setVisibility(View.GONE);
            }

            holder.soldLabel.setVisibility(View.GONE);

            if(product.getPrice().equals("-1")){
                holder.soldLabel.setVisibility(View.GONE);
                holder.productPrice.setVisibility(View.GONE);
            } else {
                holder.donate.setVisibility(View.GONE);
            }

        }

        // Free shipping is shown exactly when shipment is true.
        if(product.shipment){
            holder.freeShippingLabel.setVisibility(View.VISIBLE);
        }else {
            holder.freeShippingLabel.setVisibility(View.GONE);
        }

        // The in-hands label also shows when paymentWithoutShipment is true. A null value counts
        // as false.
        if(product.shipment || (product.paymentWithoutShipment != null && product.paymentWithoutShipment)){
            holder.inHandsShipping.setVisibility(View.VISIBLE);
        }else {
            holder.inHandsShipping.setVisibility(View.GONE);
        }

        //Ajustando labels da home
        if(holder.freeShippingLabel.getVisibility() == View.VISIBLE && holder.inHandsShipping.getVisibility() == View.GONE){
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.freeShippingLabel.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.freeShippingLabel.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        }

    }

    private void addListeners(ViewHolder holder, final Products product, ImageView imageView, final int position){
        // Reset to the default row before the host check, because recycled holders may still show
        // the visits layout.
        holder.visitsContainer.setVisibility(View.GONE);
        holder.chat.setVisibility(View.VISIBLE);

        // Requires the context to be an Activity; any other context throws ClassCastException,
        // which onBindViewHolder catches, and the listeners are then never attached.
        Activity originActivity =  ((Activity)context);
        if (originActivity instanceof UserDetailsActivity) {
            holder.visitsContainer.setVisibility(View.VISIBLE);
            holder.chat.setVisibility(View.GONE);
            holder.favoriteCounter.setVisibility(View.GONE);
            addVisits(product, holder.visitsCounter);

        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = ProductActivity2
                        .getStartIntent(view.getContext(), product, screenName);
                // The position is fixed when the row is bound; addAll only appends, so earlier
                // rows keep their index, which matches what replace(position, p) expects.
                intent.putExtra("adapter-position", position);
                ((Activity) view.getContext()).startActivityForResult(intent, 619);
                ((Activity)context).overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });


        // In UserDetailsActivity these shared listeners are not attached; the chat and favorite
        // views are hidden there.
        if(!(originActivity instanceof UserDetailsActivity)){
            holder.favoriteCounter.setOnClickListener(onFavoriteClick);
            holder.chat.setOnClickListener(onChatIconClick);
        }

        // The tags carry the row's product to the shared listeners, which read it with getTag.
        holder.containerPriceAndTitle.setTag(product);
        holder.favoriteCounter.setTag(product);
        holder.chat.setTag(product);
        imageView.setTag(product);

        holder.favoriteCounterText.setText("");
        // Favorite state is a substring test on the shared id string, not a lookup of a whole
        // entry.
        if(ProductListAbstractFragment.favoritedIds.contains(product.getObjectId())){
            ImageView tv = (ImageView) holder.favoriteCounter.findViewById(R.id.favoriteAction);
            tv.setImageResource(R.drawable.ic_bookmark_filled_pink);
        }else{

            ImageView tv = (ImageView) holder.favoriteCounter.findViewById(R.id.favoriteAction);
            tv.setImageResource(R.drawable.ic_bookmark_pink);
        }
    }

    private void setFonts(ViewHolder holder){
        try{
            // The font asset is loaded on each bind; a missing or unreadable asset is caught here,
            // and the name and price keep their current typeface.
            Typeface tf = Typeface.createFromAsset(holder.nameView.getContext().getAssets(), "fonts/robotol.ttf");
            holder.nameView.setTypeface(tf);
            holder.nameView.setTextSize(14);
            holder.productPrice.setTypeface(tf);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a Conversation that holds only object ids: the current Parse user as sender, the
     * product owner as recipient, and the product. Gson serializes it into the request body. This
     * needs a logged-in user, because getCurrentUser() is dereferenced.
     */
    private String createJsonConversation(String userToId, String productId){
        User userFrom = new User();
        userFrom.setObjectId(ParseUser.getCurrentUser().getObjectId());
        final User userTo = new User();
        userTo.setObjectId(userToId);
        final Product productConversa = new Product();
        productConversa.setObjectId(productId);
        final Conversation conversation = new Conversation();
        conversation.setProduct(productConversa);
        conversation.setUser_from(userFrom);
        conversation.setUser_to(userTo);

        Gson gson = new Gson();
        String conversationString = gson.toJson(conversation);
        return conversationString;
    }

    /**
     * Registered users get a server-side conversation created before navigation, and everyone else
     * is sent to the login flow.
     */
    private View.OnClickListener onChatIconClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if( UserHelper.isRegistered(ParseUser.getCurrentUser()) ){
                Intent intent = new Intent(view.getContext(), MessagesActivity.class);
                Products products = (Products) view.getTag();
                String conversationString = createJsonConversation(products.getUserId(), products.getObjectId());
                Log.d("conversation", conversationString);
                goToMessagesScreenAsync(conversationString, products);
            } else {
                goToLogin();
            }
        }
    };

    /**
     * The loading dialog is shown before the POST and is dismissed on success, on a parse or extra
     * error inside onSuccess, and on failure. An exception while building the entity happens
     * before show(), and it is swallowed.
     */
    void goToMessagesScreenAsync(String conversationJson, final Products p){
        try{
            StringEntity se = new StringEntity(conversationJson);
            Log.d("LOG", conversationJson);
            AsyncHttpClient client = new AsyncHttpClient();
            Log.d("LOGD", ParseUser.getCurrentUser().isAuthenticated() + "  -  " + ParseUser.getCurrentUser().getObjectId());
            final DialogLoading loading = new DialogLoading(context, R.style.MyDialogLoader);
            loading.show();
            client.post(context, "https://chat.shop.example/v1/api/chat/create", se, "application/json", new RetainedResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try{
                        // The conversation id comes from the objectId field of the JSON response
                        // body; a missing field throws and only dismisses the dialog, with no
                        // navigation.
                        JSONObject jo = new JSONObject(new String(responseBody));

                        Intent m = new Intent(context, MessagesActivity.class);
                        m.putExtra("conversationId", jo.getString("objectId"));
                        m.putExtra("productName", p.getName());
                        m.putExtra("productId", p.getObjectId());
                        m.putExtra("userFrom", true);
                        m.putExtra("user_to_objectId", p.getUserId());
                        m.putExtra("toId", p.getUserId());
                        m.putExtra("userTo", false);
                        m.putExtra("track", "HOME");
                        m.putExtra("price", p.price+"");
                        m.putExtra("productPrice", p.price+"");
                        // p.getCategory() must be non-null here, or the throw lands in the catch
                        // below and the messages screen is not opened.
                        m.putExtra(TrackingEventParamKey.CATEGORY_ID.toString(), p.getCategory().getId());
                        Log.d("LOGPRICE", p.price);
                        loading.dismiss();
                        ((Activity)context).startActivity(m);
                    } catch (Exception e){
                        loading.dismiss();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    loading.dismiss();
                }
            });
        } catch (Exception e){
        }
    }

    /**
     * Starts the login flow from the adapter's context, with no extras and no result expected.
     */
    void goToLogin(){
        Intent i = new Intent(context, GetStartedActivity.class);
        context.startActivity(i);
    }

    /**
     * The view v is the favoriteCounter row view, so its tag is the bound product and the icon is
     * looked up inside it.
     */
    private View.OnClickListener onFavoriteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UserHelper.isRegistered(ParseUser.getCurrentUser())) {
                ImageView iv = (ImageView) v.findViewById(R.id.favoriteAction);
                Products p = (Products) v.getTag();
                String productsFavorited = "";


                // Tracking failures, such as a null category, are swallowed so they cannot stop
                // the toggle below.
                try {
                    Map<TrackingEventParamKey, String> params = new HashMap<TrackingEventParamKey, String>();
                    params.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                    params.put(TrackingEventParamKey.PRODUCT_ID, p.getObjectId());
                    params.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(p.getCategory().getId()));

                    TrackerHelper tracker = new TrackerHelper();
                    tracker.trackEvent(context, TrackingEvent.APP_CLICK_HOME_FAV,
                            TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId(), params);
                } catch (Exception e) {
                }

                try {
                    productsFavorited = ProductListAbstractFragment.favoritedIds;
                } catch (Exception e) {
                }

                // The id is matched as a substring of the shared string; an id that is part of
                // another stored id also counts as present.
                if (!productsFavorited.contains(p.getObjectId())) {

                    // adicionar
                    iv.setImageResource(R.drawable.ic_bookmark_filled_pink);
                    String userId = ParseUser.getCurrentUser().getObjectId();
                    String userJson = " { \"userId\": \"" + userId + "\", \"productId\": \"" + p.getObjectId() + "\" }";
                    ProductListAbstractFragment.favoritedIds += " - " + p.getObjectId();
                    // Adding is a background POST with a JSON body of userId and productId; its
                    // outcome is not checked here.
                    HTTPHelper.AsyncPOST("https://api.shop.example/v1/api/user/" + userId + "/favorite/add", userJson);

                    // Marks the icon view as favorited through its tag.
                    iv.setTag(true);
                    try {
                        ProductListAbstractFragment.favoritedIds = ProductListAbstractFragment.favoritedIds + "-" + p.getObjectId();

                    } catch (Exception e) {
                    }


                    Animation animFadeIn = AnimationUtils.loadAnimation(context,
                            R.anim.pulse2);
                    iv.startAnimation(animFadeIn);
                } else {
                    // Removing takes two background Parse steps: first fetch the Products object
                    // by its objectId, then find this user's UserFavoriteProducts rows pointing to
                    // it and delete each one. An error in either step silently ends the chain,
                    // while the icon and the shared string have already been updated.
                    iv.setImageResource(R.drawable.ic_bookmark_pink);
                    // Deletes every occurrence of the id from the string, leaving its separators
                    // behind.
                    ProductListAbstractFragment.favoritedIds = ProductListAbstractFragment.favoritedIds.replace(p.getObjectId(), "");

                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Products");
                    query.whereEqualTo("objectId", p.getObjectId());
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject object, ParseException e) {
                            if (e == null) {
                                ParseQuery<ParseObject> favorites = ParseQuery.getQuery("UserFavoriteProducts");
                                favorites.include("product");
                                favorites.include("user");
                                favorites.whereEqualTo("user", ParseUser.getCurrentUser());
                                favorites.whereEqualTo("product", object);
                                favorites.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> list, ParseException e) {
                                        if (e == null) {
                                            for (ParseObject po : list) {
                                                po.deleteInBackground();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });

                    try {
                        ProductListAbstractFragment.favoritedIds = ProductListAbstractFragment.favoritedIds.replace(p.getObjectId(), "");
                    } catch (Exception e) {
                    }
                    // The pulse3 animation marks removal, and the add branch uses pulse2.
                    Animation animFadeIn = AnimationUtils.loadAnimation(context,
                            R.anim.pulse3);
                    iv.startAnimation(animFadeIn);
                }
            } else {
                goToLogin();
            }
        }
    };

    private void setImageViewBackgroundColor(ViewHolder holder) {
        int id_image = getRandomColor();
        holder.imageView.setBackgroundColor(id_image);
    }

    /**
     * Returns the same fixed value on each call; the random field is not used.
     */
    private int getRandomColor() {
        return android.R.color.transparent;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return products == null ? 0 : products.size();
    }

    public void addAll(ArrayList<Products> list) {
        // The start index is read before the append, so the insert notice covers the new items
        // exactly. With 20 items and 10 added, it reports positions 20 to 29.
        int start = getItemCount();
        products.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * The position must be within the current list, or List.set throws IndexOutOfBoundsException;
     * only that row is redrawn.
     */
    public void replace(int position, Products p) {
        products.set(position, p);
        notifyItemChanged(position);
    }

    /**
     * Caches each child view once per inflated row, so binding does no repeated findViewById
     * calls. The ids must exist in list_products_view_new with these view types, or the casts
     * fail.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final ImageView imageView;
        final TextView productPrice;
        final TextView soldLabel;
        final TextView donate;
        final TextView eLabel;
        final TextView freeShippingLabel;
        final TextView inHandsShipping;
        final TextView product_distance;
        final LinearLayout containerPriceAndTitle;
        final LinearLayout chat;
        final LinearLayout favoriteCounter;
        final TextView favoriteCounterText;
        final LinearLayout visitsContainer;
        final TextView visitsCounter;

        public ViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            imageView = (ImageView) view.findViewById(R.id.main_product_image);
            productPrice = (TextView) view.findViewById(R.id.product_price);
            soldLabel = (TextView) view.findViewById(R.id.sold_label);
            donate = (TextView) view.findViewById(R.id.sold_donate);
            eLabel = (TextView) view.findViewById(R.id.excelent_label);
            freeShippingLabel = (TextView) view.findViewById(R.id.free_shipping_label);
            inHandsShipping = (TextView) view.findViewById(R.id.text_label_in_hands);
            product_distance = (TextView) view.findViewById(R.id.product_distance);
            containerPriceAndTitle = (LinearLayout) view.findViewById(R.id.containerPriceAndTitle);
            chat = (LinearLayout) view.findViewById(R.id.chat);
            favoriteCounter = (LinearLayout) view.findViewById(R.id.favoriteCounter);
            favoriteCounterText = (TextView) view.findViewById(R.id.favoriteCount);
            visitsContainer = (LinearLayout) view.findViewById(R.id.visitsContainer);
            visitsCounter = (TextView) view.findViewById(R.id.visitsCounter);
        }
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setCurrentScreen(String currentScreen) {
        mCurrentScreen = currentScreen;
    }

    /**
     * The annotation states that the rows-per-page value is at least 1; both values are only
     * stored here.
     */
    public void setCurrentPage(int pageOffset, @IntRange(from=1) int maxRowsPerPage) {
        mPageOffset = pageOffset;
        mMaxRowsPerPage = maxRowsPerPage;
    }

    /**
     * Both ends are inclusive. For min 2 and max 5, nextInt(4) gives 0 to 3, and adding 2 gives 2
     * to 5. If max is less than min, nextInt gets a bound of 0 or less and throws
     * IllegalArgumentException.
     */
    public int randInt(int min, int max) {
        int randomNum = random.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Returns the live backing list, so any change made through it must be followed by a notify
     * call on this adapter.
     */
    public List<Products> getProducts() {
        return this.products;
    }

}
