/*
 * Binds a list of Parse users to RecyclerView rows that show a round avatar and the first word of
 * the public user name. onBindViewHolder picks an avatar URL from the user's "avatar" file or,
 * with priority, the "avatar_f" string. It loads that URL with Picasso and CircleTransform, and
 * falls back to a default photo when there is no URL. The constructor stores the list, the
 * context, a selection array and a set of Universal Image Loader options. transform and
 * getMD5EncryptedString read no adapter fields.
 */
package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.imagedisplayers.AbstractListImageDisplayer;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

public class UsersReviewAdapter extends  RecyclerView.Adapter< UsersReviewAdapter.UsersReviewViewHolder> {


    private List< ParseUser>  userList;
    private Context context ;

    /**
     * Captured once, at construction.
     */
    private Date now ;
    public ImageLoader imageLoader ;

    ImageView conversation_user_image=null;
    TextView conversation_user_username=null;
    TextView conversation_user_product=null;
    TextView conversation_user_product_price=null;
    TextView titulo_produto=null;
    TextView conversation_user_lastmessage=null;
    TextView conversation_user_lastmessage_date=null;
    ImageView go_to_conversation=null;
    TextView conversations_messages_to_read=null;
    private AbstractListImageDisplayer imageDisplayerUIL = AbstractListImageDisplayer.newInstance(1, null);
    public DisplayImageOptions options;
    boolean[] isChecked=new boolean[100];
    /**
     * The caller's selection array, kept by reference.
     */
    private int[] check ;
    boolean haveonetrue=false;
    String url_image;

    public UsersReviewAdapter(Context context, List<ParseUser> user_list,int[] itemSelected) {
        this.userList = user_list;
        this.context = context;
        this.now = new Date();
        this.check=itemSelected;

        // Universal Image Loader options: a placeholder while loading, ic_empty for an empty URI,
        // a transparent image on failure, disk caching and EXIF-based orientation.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder_image) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
                .showImageOnFail(android.R.color.transparent) // resource or drawable
                .cacheOnDisk(true).considerExifParams(true)
                .build();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public UsersReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(this.context).inflate(R.layout.list_users_view_friends, parent, false);

        UsersReviewViewHolder vh = new UsersReviewViewHolder(view);

        return vh;
    }

    @Override
    public void onBindViewHolder(final UsersReviewViewHolder holder,final int position) {

        final ParseUser user = userList.get(position);
        String url="";

        if(user!=null && user.getParseFile("avatar")!=null && user.getParseFile("avatar").getUrl()!=null)
            url=user.getParseFile("avatar").getUrl();
        // When both values are present, avatar_f wins because it is assigned second.
        if(user!=null && user.get("avatar_f")!=null )
            url=user.getString("avatar_f")  ;

        // A URL containing "timthumb" is not loaded directly; it is passed as the src parameter of
        // a thumbnail script.
        if(url.contains("timthumb"))
            url= "http://img.marketplace.example/timthumb/timthumb.php?src="+url;

        // An empty URL skips loading and restores the default photo over a recycled holder's.
        if(holder.userPhoto!=null && !url.trim().isEmpty()) {

            // Calling into() on the same ImageView replaces any load still pending from an earlier
            // binding of this recycled holder.
            Picasso.with(context)
                    .load(url)
                    .transform(new CircleTransform())
                    .into(holder.userPhoto);

        } else if(holder.userPhoto!=null) {
            Picasso.with(context).cancelRequest(holder.userPhoto);
            holder.userPhoto.setImageResource(R.drawable.member_photo);
        }

        // Only the first space-separated word is shown, so "Ana Maria Silva" becomes "Ana". A name
        // with a leading space splits into an empty first element and shows as empty. A missing
        // name clears the text, so a recycled row does not keep the previous name.
        if(user.get("username_public")!=null){
            String[] nome_user = user.get("username_public").toString().split(" ");
            holder.name.setText(nome_user[0]);
        } else {
            holder.name.setText("");
        }

        // The mask overlay is hidden on every bind.
        holder.mask.setVisibility(View.GONE);

    }

    /**
     * Center-crops to a square of the shorter side, then draws it as a circle. A 200x100 source
     * crops at x=50, y=0 to 100x100 with radius 50. The source's config is read before the source
     * is recycled when a new square was cut.
     */
    public Bitmap transform(Bitmap source) {

        if(source == null){
            return null;
        }

        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
        // A source that is already square can come back as the same object. It is recycled here
        // only when a separate square was cut, because otherwise the shader still needs it.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size/2f;
        canvas.drawCircle(r, r, r, paint);

        // Drawing is complete at this point, so the cut square is released and only the new
        // circular bitmap is returned.
        squaredBitmap.recycle();
        return bitmap;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow list slots rather than users.
        return position;
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    public static class UsersReviewViewHolder extends RecyclerView.ViewHolder {
        ImageView userPhoto;
        TextView name ;
        ImageView mask ;

        public UsersReviewViewHolder(View v) {
            super(v);
            userPhoto = (ImageView)v.findViewById(R.id.userImage);
            name = (TextView)v.findViewById(R.id.userName);
            mask = (ImageView) v.findViewById(R.id.photo_mask);
        }


    }

    // MD5 hash of the string as 32 lowercase hex digits
    public static String getMD5EncryptedString(String encTarget){
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        // getBytes uses the platform default charset, so non-ASCII input is hashed in that
        // encoding.
        byte[] targetBytes = encTarget.getBytes();
        mdEnc.update(targetBytes, 0, targetBytes.length);
        // BigInteger with signum 1 reads the 16 digest bytes as a positive number, and
        // toString(16) drops leading zeros. A digest whose first byte is 0x0a therefore gives 31
        // digits, and the loop prepends a single "0".
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while ( md5.length() < 32 ) {
            md5 = "0"+md5;
        }
        return md5;
    }



}
