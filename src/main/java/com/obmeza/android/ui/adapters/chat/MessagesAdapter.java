/*
 * Backs a ListView of chat messages, showing the current user's own messages in one layout and
 * everyone else's in another. getView picks the layout by comparing the sender id with the
 * logged-in user's id. It then fills in the text, a username label and a relative time measured
 * from the moment the adapter was built. Rows from other users also load the sender's avatar
 * through Picasso with a circle crop.
 */
package com.obmeza.android.ui.adapters.chat;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.models.chat.Message;
import com.obmeza.android.models.chat.User;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

public class MessagesAdapter extends BaseAdapter implements ListAdapter {

    private List<Message> messages;
    private Context context;
    /**
     * Set once when the adapter is built. Every relative time is measured against it, not against
     * the moment a row is drawn.
     */
    private Date now;

    public MessagesAdapter(Context context, List<Message> messages) {
        this.messages = messages;
        this.context = context;
        this.now = new Date();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id, so ids change whenever the list shifts.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call, and convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;


        Message message = messages.get(position);
        String message_content = message.getMessage();
        User userFrom = message.getUser_from();
        message.getUser_to();

        final TextView message_content_view;

        // A message whose sender or sender id is null is shown as not sent by the current user.
        if (userFrom != null && userFrom.getObjectId() != null
                && userFrom.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {

            view = inflater.inflate(R.layout.list_messages_from_view, parent, false);
            view.setTag("isOnwer");

            message_content_view = (TextView) view.findViewById(R.id.message_content);
            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.container_messages_layout);
            final TextView message_content_time_ago = (TextView) view.findViewById(R.id.message_content_time_ago);

            // An own message with no creation time is treated as created now, so it shows the
            // seconds label.
            final Date createdAt;
            if (message.getCreatedAt() != null) {
                createdAt = message.getCreatedAt();
            } else {
                createdAt = new Date();
            }

            final TextView message_username = (TextView) view.findViewById(R.id.message_username);
            message_username.setText(context.getString(R.string.me_textview_tag));

            CharSequence timeAgo;
            // A message under one minute old gets the fixed seconds text, anything older a
            // relative span rounded to minutes. For example, a message created 150000 ms before
            // now fails the check (150000 is not under 60000), so it gets a span of about two
            // minutes ago.
            if (now.getTime() < createdAt.getTime() + 60000L) {
                timeAgo = context.getString(R.string.time_ago_seconds);
            } else {
                timeAgo = DateUtils.getRelativeTimeSpanString(createdAt.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS, 0);
            }
            message_content_time_ago.setText(timeAgo);

        } else {
            view = inflater.inflate(R.layout.list_messages_to_view, parent, false);
            view.setTag("isNotOnwer");


            message_content_view = (TextView) view.findViewById(R.id.message_content);
            final LinearLayout layout = (LinearLayout) view.findViewById(R.id.container_messages_layout);

            final ImageView user_to_image = (ImageView) view.findViewById(R.id.user_to_image);
            // With no sender, the id formatted into the URL is null.
            Picasso.with(context).load(String.format("http://avatars.example/fenix/api/user/%s/avatar ",
                    userFrom != null ? userFrom.getObjectId() : null))
                    .transform(new CircleTransform())
                    .fit()
                    .centerCrop()
                    .into(user_to_image);

            final TextView message_content_time_ago = (TextView) view.findViewById(R.id.message_content_time_ago);
            final TextView message_username = (TextView) view.findViewById(R.id.message_username);
            message_username.setText(userFrom != null ? userFrom.getPublic_username() : null);

            // This branch has no fallback, so getCreatedAt is expected to be set for other users'
            // messages.
            final Date createdAt = message.getCreatedAt();

            CharSequence timeAgo;
            if (now.getTime() < createdAt.getTime() + 60000L) {
                timeAgo = context.getString(R.string.time_ago_seconds);
            } else {
                timeAgo = DateUtils.getRelativeTimeSpanString(createdAt.getTime(),
                        now.getTime(), DateUtils.MINUTE_IN_MILLIS, 0);
            }
            message_content_time_ago.setText(timeAgo);


        }

        // The message text is set the same way for both layouts.
        message_content_view.setText(message_content);

        return view;
    }

}
