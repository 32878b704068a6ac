package com.obmeza.android.ui.activities.chat;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.imagedisplayers.AbstractListImageDisplayer;
import com.obmeza.android.models.chat.Conversation;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Lists conversations, showing the other participant, the product and the unread count for the
 * current user's side.
 */
public class ConversationsAdapter extends BaseAdapter implements ListAdapter {

    ImageView conversation_user_image = null;
    TextView conversation_user_username = null;
    TextView conversation_user_product = null;
    TextView conversation_user_product_price = null;
    TextView titulo_produto = null;
    TextView conversation_user_lastmessage = null;
    TextView conversation_user_lastmessage_date = null;
    ImageView go_to_conversation = null;
    TextView conversations_messages_to_read = null;
    static Map<String, String> KEYS = new HashMap<>();
    private Context context;
    static String[] IMAGE_CACHE = new String[500];
    public ImageLoader imageLoader;
    public DisplayImageOptions options;
    private Date now;

    private List<Conversation> conversations;
    boolean archived = false;

    private AbstractListImageDisplayer imageDisplayerUIL =
        AbstractListImageDisplayer.newInstance(1, null);
    LayoutInflater inflater;

    public ConversationsAdapter(Context ctx, List<Conversation> conversations) {
        this.conversations = conversations;
        this.context = ctx;

        now = new Date();

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.placeholder_image)
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(android.R.color.transparent)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Same setup as the two-argument constructor plus the archived flag, which picks the row
     * layout.
     */
    public ConversationsAdapter(Context ctx, List<Conversation> conversations, boolean archived) {
        this.conversations = conversations;
        this.context = ctx;

        now = new Date();

        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.placeholder_image)
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(android.R.color.transparent)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

        this.archived = archived;

        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public int getCount() {
        return conversations.size();
    }

    /**
     * Returns the conversation's object id rather than the Conversation itself.
     */
    @Override public Object getItem(int position) {
        return conversations.get(position)
            .getObjectId();
    }

    /**
     * Ids are positions, so they do not stay with a conversation when the list changes.
     */
    @Override public long getItemId(int position) {
        return (long) position;
    }

    public static class ViewHolder {

        ImageView conversation_user_image = null;
        TextView conversation_user_username = null;
        TextView conversation_user_product = null;
        TextView conversation_user_product_price = null;
        TextView titulo_produto = null;
        TextView conversation_user_lastmessage = null;
        TextView conversation_user_lastmessage_date = null;
        ImageView go_to_conversation = null;
        TextView conversations_messages_to_read = null;
        String url_image;
        public ImageLoader imageLoader;
        private Date now;
        public DisplayImageOptions options;

        ProgressBar barProduct = null;

        ImageView placeholderProduct = null;
        public ProgressBar imageLoading;

        public ViewHolder(View v) {
            conversation_user_image = (ImageView) v.findViewById(R.id.conversation_user_image);
            conversation_user_username = (TextView) v.findViewById(R.id.conversation_user_username);
            conversation_user_product = (TextView) v.findViewById(R.id.conversation_user_product);
            conversation_user_product_price =
                (TextView) v.findViewById(R.id.conversation_user_product_price);
            conversation_user_lastmessage =
                (TextView) v.findViewById(R.id.conversation_user_lastmessage);
            conversation_user_lastmessage_date =
                (TextView) v.findViewById(R.id.conversation_user_lastmessage_date);
            go_to_conversation = (ImageView) v.findViewById(R.id.go_to_conversation);
            barProduct = (ProgressBar) v.findViewById(R.id.loadConversationBar);
            conversations_messages_to_read =
                (TextView) v.findViewById(R.id.conversations_messages_to_read);
            placeholderProduct = (ImageView) v.findViewById(R.id.main_product_image);
            imageLoading = (ProgressBar) v.findViewById(R.id.imageLoading);
        }
    }

    static List<String> imagesLink = new ArrayList<>();

    String url_image;

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        int pos = position;

        final ViewHolder holder;
        // The layout is chosen only at inflation; recycled rows keep theirs, which holds since
        // archived is fixed per adapter.
        if (vi == null) {

            if (archived) {
                vi = inflater.inflate(R.layout.list_conversations_view_archieve, parent, false);
            } else {
                vi = inflater.inflate(R.layout.list_conversations_view, parent, false);
            }

            holder = new ViewHolder(vi);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Fill the GUI to show
        final Conversation aux = conversations.get(pos);

        try {

            holder.conversation_user_username.setText(aux.getUser_to()
                .getPublic_username());
            Log.d("NOME", aux.getProduct()
                .getName());

            holder.conversation_user_product_price.setText("R$" + aux.getProduct()
                .getPrice());
            holder.conversation_user_product.setText(
                StringsUtil.truncaTexto(aux.getProduct()
                    .getName()));

            // Throws if the product is null or has no images, skipping the rest of the row into
            // the catch below.
            String s = (String) aux.getProduct()
                .getProduct_images()
                .get(0);

            String image_src;

            // The avatar, name and unread count shown are always those of the participant who is
            // not the current user.
            if (aux.getUser_from()
                .getObjectId()
                .equals(ParseUser.getCurrentUser()
                    .getObjectId())) {

                image_src = aux.getUser_to()
                    .getAvatar();
                holder.conversation_user_username.setText(aux.getUser_to()
                    .getPublic_username());
                // The badge is only ever made visible here, never hidden, so a recycled row can
                // keep a previous row's count when this one has none.
                if (aux.getNumberOfMessagesToReadFrom() > 0) {
                    holder.conversations_messages_to_read.setText(
                        String.valueOf(aux.getNumberOfMessagesToReadFrom()));
                    holder.conversations_messages_to_read.setVisibility(View.VISIBLE);
                }
            } else {
                image_src = aux.getUser_from()
                    .getAvatar();
                holder.conversation_user_username.setText(aux.getUser_from()
                    .getPublic_username());

                if (aux.getNumberOfMessagesToReadTo() > 0) {
                    holder.conversations_messages_to_read.setText(
                        String.valueOf(aux.getNumberOfMessagesToReadTo()));
                    holder.conversations_messages_to_read.setVisibility(View.VISIBLE);
                }
            }
            // Avatar requested through the proxy at 60x60 and cropped to a circle.
            Picasso.with(context)
                .load(StringsUtil.proxyImageURL(image_src, 60, 60))
                .transform(new CircleTransform())
                .fit()
                .centerCrop()
                .into(holder.conversation_user_image);

            // The null check comes after the product was already dereferenced above, so a null
            // product never reaches here.
            String imageProduct = "";
            if (aux.getProduct() != null) {
                imageProduct = (String) aux.getProduct()
                    .getProduct_images()
                    .get(0);
            }
            Log.d("IMAGEPRODUCT", StringsUtil.proxyImageURL(imageProduct, 60, 60));

            final ImageView iimg = holder.placeholderProduct;

            final ViewHolder finalHolder = holder;

            // The product image is loaded by object id at size 280, not from the product_images
            // list read above.
            String imageUrl = StringsUtil.proxyImageURL(String.format(
                "http://images.example/v1/api/product/%s/image",
                aux.getProduct()
                    .getObjectId()), 280);
            Picasso.with(context)
                .load(imageUrl)
                .into(iimg, new Callback() {
                    // The spinner is hidden and the image shown only on success; on error both
                    // keep their current visibility.
                    @Override public void onSuccess() {
                        finalHolder.imageLoading.setVisibility(View.GONE);
                        iimg.setVisibility(View.VISIBLE);
                    }

                    @Override public void onError() {

                    }
                });
            holder.conversation_user_lastmessage_date.setText(aux.timeAgo);

        } catch (Exception e) {
            e.printStackTrace();
            Timber.e("Error in conversation", e);
        }

        return vi;
    }
}
