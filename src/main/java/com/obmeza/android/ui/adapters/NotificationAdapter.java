/*
 * Fills a ListView with notification rows that are ParseObjects. For each row, getView clears any
 * earlier image state, then uses the row's numeric "type" to pick a product image from a related
 * object. It then loads the sender's avatar, chooses the display name, and sets the text. The
 * Context passed in must be an Activity, because getView casts it to get the inflater.
 */
package com.obmeza.android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.parse.ParseObject;
import com.obmeza.android.R;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationAdapter extends BaseAdapter {
    /**
     * The constructor replaces this empty list with the caller's list, which is then shared, not
     * copied.
     */
    private List<ParseObject> listReviews = new ArrayList<ParseObject>();
    private Context ctx;


    public NotificationAdapter(List<ParseObject> reviews , Context ctx) {
        this.ctx = ctx;
        this.listReviews = reviews;

    }

    @Override
    public int getCount() {
        return listReviews.size();
    }

    @Override
    public Object getItem(int position) {
        return listReviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public static String getDateDifference(Date d){
        Date today = new Date();
        String str = null;
        try {
            long diff = today.getTime() - d.getTime();
            // Elapsed milliseconds become whole days, with the remainder dropped. 36 hours gives 1
            // and the singular text, 3 days 5 hours gives 3 and the plural text, and less than 24
            // hours gives 0, which is also shown as 1 day. A null date throws inside the try, so
            // the method returns null.
            long diffSecond = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if( diffSecond > 1 ){
                str = new String(diffSecond + " dias atrás");
            }else if( diffSecond == 0 ){
                str = new String("1 dia atrás");
            }else{
                str = new String(diffSecond + " dia atrás");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater =((Activity)ctx).getLayoutInflater();
            convertView = inflater.inflate(R.layout.list_notification_view,  parent, false);

        }
        ParseObject review = listReviews.get(position);
        ImageView view = (ImageView) convertView.findViewById(R.id.userImage);
        TextView reviewDescription = ((TextView)convertView.findViewById(R.id.reviewDescription));
        TextView textUserName= ((TextView)convertView.findViewById(R.id.userName));
        textUserName.setTag(review.getObjectId());
        String name;
        String title;
        ImageView notificationImage = (ImageView) convertView.findViewById(R.id.image_notification);
        // Rows are recycled, so pending Picasso loads are cancelled first. The notification image
        // is cleared and hidden, and the avatar is reset to the placeholder, so an earlier row's
        // image can't show here.
        Picasso.with(convertView.getContext()).cancelRequest(notificationImage);
        notificationImage.setImageDrawable(null);
        notificationImage.setVisibility(View.GONE);
        Picasso.with(convertView.getContext()).cancelRequest(view);
        view.setImageResource(R.drawable.member_photo);


        // Types 3, 9 and 1 each show the product's first image. They reach it through the
        // retirement, directly through the product, or through the review. A missing link anywhere
        // throws inside the try and is ignored, so the notification image stays hidden.
        if (((Integer) review.getNumber("type")).intValue() == 3) {

            try {
                // fetchIfNeeded loads the related object's fields when only a pointer is held, so
                // the nested lookups below can read them.
                review.getParseObject("retirement").fetchIfNeeded();
                if (review.getParseObject("retirement") != null) {
                    ImageView img = (ImageView) convertView.findViewById(R.id.image_notification);

                    Picasso.with(convertView.getContext())
                            .load(StringsUtil.proxyImageURL(review.getParseObject("retirement").getParseObject("product").getParseFile("image_0").getUrl()))
                            .into(img);

                    img.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }

        if (((Integer) review.getNumber("type")).intValue() == 9) {

            try {
                review.getParseObject("product").fetchIfNeeded();
                if (review.getParseObject("product") != null) {

                    ImageView img = (ImageView) convertView.findViewById(R.id.image_notification);
                    String url = review.getParseObject("product").getParseFile("image_0").getUrl();

                    Picasso.with(convertView.getContext())
                            .load(StringsUtil.proxyImageURL(review.getParseObject("product").getParseFile("image_0").getUrl()))
                            .into(img);

                    img.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }

        if (((Integer) review.getNumber("type")).intValue() == 1) {

            try {
                review.getParseObject("review").fetchIfNeeded();
                if (review.getParseObject("review") != null) {


                    ImageView img = (ImageView) convertView.findViewById(R.id.image_notification);


                    Picasso.with(convertView.getContext())
                            .load(StringsUtil.proxyImageURL(review.getParseObject("review").getParseObject("product").getParseFile("image_0").getUrl()))
                            .into(img);

                    img.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }



            // This runs for every type. Type 45 shows the app logo instead of an avatar; other
            // types load the sender's avatar cropped to a circle. Without a sender, the
            // placeholder set earlier stays.
            try {
                review.getParseObject("sender").fetchIfNeeded();
                if (review.getParseObject("sender") != null){

                    ImageView img = (ImageView) convertView.findViewById(R.id.userImage);

                    if (((Integer) review.getNumber("type")).intValue()==45){

                        img.setImageResource(R.drawable.logo_obmeza);
                    }else{
                    Picasso.with(convertView.getContext())
                            .load(StringsUtil.proxyImageURL(review.getParseObject("sender").getParseFile("avatar").getUrl()))
                            .transform(new CircleTransform())
                            .into(img);}

                    img.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }

                // When there is no sender, the product name from the retirement is used; the
                // name is empty if there is no retirement either.
                if (review.getParseObject("sender") !=null){
                    // A sender without username_public gives an empty name.
                    name = (review.getParseObject("sender").get("username_public") != null) ? review.getParseObject("sender").get("username_public").toString() : "";
                }else if (review.getParseObject("retirement") != null)
                    name = review.getParseObject("retirement").getParseObject("product").getString("name");
                else
                    name = "";


            // For type 45, the title replaces the name when the sender and receiver ids match. A
            // missing side becomes an empty string, so a row with neither sender nor receiver also
            // shows the title.
            if (((Integer) review.getNumber("type")).intValue()==45){
                String userId = (review.getParseObject("sender")!=null) ? review.getParseObject("sender").getObjectId():"";
                String receiverId = (review.getParseObject("receiver")!=null) ? review.getParseObject("receiver").getObjectId():"";

                title = (review.get("title") !=null) ? review.get("title").toString():"";
                if (userId.equals(receiverId)){
                    name = title;
                }

            }


        textUserName.setText(name);



        RatingBar bar  = (RatingBar) convertView.findViewById(R.id.ratingBar);

        TextView productN  = (TextView)convertView.findViewById(R.id.productName);
        TextView date  = (TextView)convertView.findViewById(R.id.reviewDate);



        if (review != null) {

            // A row that has no text shows an empty description.
            if (review.get("text") !=null){

                reviewDescription.setText(review.get("text").toString());
            } else {
                reviewDescription.setText("");
            }

        }
        // The same view, possibly recycled, is returned so the ListView can reuse it.
        return convertView;
    }


}
