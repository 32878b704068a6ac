/*
 * Shows a chat conversation in a RecyclerView, with a different row layout for the current user's
 * messages and for messages addressed to them. getItemViewType picks a layout resource id, and
 * onCreateViewHolder inflates that id directly. onBindViewHolder fills in the text, a status line
 * and the avatar, and plays a sound the first time a message is bound. A failed own message
 * becomes clickable and opens a retry-or-delete dialog. The dialog's buttons call back into this
 * adapter, which either edits the shared list or hands the message to the TryAgainCallback.
 */
package com.obmeza.android.ui.adapters.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.models.chat.Message;
import com.obmeza.android.models.chat.User;
import com.obmeza.android.ui.activities.UserDetailsActivity;
import com.obmeza.android.utils.CircleTransform;
import com.obmeza.android.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The adapter is its own dialog click listener, so both buttons of the retry dialog land in
 * onClick below.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder>
        implements DialogInterface.OnClickListener {

    /**
     * This list is shared with the owner. The adapter reads it on every bind and removes entries
     * from it on delete.
     */
    private List<Message> messageList;
    /**
     * This is a scratch value that each bind sets to the id whose avatar is loaded. It only ever
     * holds the id of the row bound last.
     */
    String userId;
    /**
     * Holds the position of the failed message whose dialog is open. The row click handler writes
     * it and onClick reads it.
     */
    private int actionPosition;
    private Activity activity;
    /**
     * This is optional. While it is null, the retry button only dismisses the dialog.
     */
    private TryAgainCallback tryAgainCallback;


    public MessageAdapter(List<Message> msgList) {
        this.messageList = msgList;
    }

    @Override
    public MessageHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // viewType is a layout resource id returned by getItemViewType, so it can be inflated as
        // is.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        MessageHolder msgHolder = new MessageHolder(itemView, itemView.getContext());
        return msgHolder;
    }

    /**
     * Makes the avatar open the user details screen for userId and loads that user's avatar
     * cropped to a circle. Does nothing when the row layout has no avatar view.
     */
    void loadImageIfNotMe(ImageView img, final String userId, String productId) {
        if (img != null) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same id is sent under both extra keys.
                    Intent user_activity = new Intent(img.getContext(), UserDetailsActivity.class);
                    user_activity.putExtra("user_object_id", userId);
                    user_activity.putExtra("user", userId);
                    img.getContext().startActivity(user_activity);
                }
            });
            // Picasso is given the image view's context. The format
            // string keeps its trailing space.
            Picasso.with(img.getContext()).load(String.format("http://avatars.example/fenix/api/user/%s/avatar ",
                    userId))
                    .transform(new CircleTransform())
                    .fit()
                    .centerCrop()
                    .into(img);
        }
    }

    @Override
    public void onBindViewHolder(final MessageHolder holder, final int position) {
        Message msg = messageList.get(position);
        holder.message.setText(msg.getMessage());
        // Clears any listener left over from a recycled row. Only a failed own message sets one
        // again below.
        holder.itemView.setOnClickListener(null);

        // Assumes a logged-in user. ParseUser.getCurrentUser() returns null when there is none.
        final String userObjectId = ParseUser.getCurrentUser().getObjectId();
        User userFrom = messageList.get(position).getUser_from();
        if (userFrom != null && userObjectId != null && userObjectId.equals(userFrom.getObjectId())) {
            // Status line for the current user's own message. A non-blank timeAgo wins. Otherwise
            // sent chooses the sending text when null, the sent text when true, or the red failure
            // text when false.
            if (msg.timeAgo != null && !msg.timeAgo.trim().isEmpty()) {
                holder.message_content_time_ago
                        .setText(Html.fromHtml("<b>" + msg.getUser_from().getPublic_username() + ", </b>"
                                + msg.timeAgo));
            } else if (msg.sent == null) {
                holder.message_content_time_ago.setText(Html.fromHtml("<b>Enviando...</b>"));
            } else if (msg.sent) {
                holder.message_content_time_ago.setText(Html.fromHtml("<b>Mensagem enviada</b>"));
            } else {
                holder.message_content_time_ago.setText(Html.fromHtml("<b><font color='#CC0000'>Falha no envio</font></b>"));
                // Only failed messages get a click handler, and it opens the retry-or-delete
                // dialog.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Save the current adapter position for the dialog, so it stays correct
                        // if the list changed before the click.
                        actionPosition = holder.getAdapterPosition();
                        if (actionPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        showMessageDialog(v.getContext());
                    }
                });
            }

            // userId is a field that every bind overwrites. For an incoming message with no sender
            // it is cleared, and that value is passed on below.
            userId = msg.getUser_to() != null ? msg.getUser_to().getObjectId() : "";
        } else {
            if (msg.getUser_from() != null) {
                holder.message_content_time_ago
                        .setText(
                                Html.fromHtml("<b>&nbsp;&nbsp;&nbsp;&nbsp;" + msg.getUser_from().getPublic_username() + ",</b> "
                                        + msg.timeAgo));
                userId = msg.getUser_from().getObjectId();
            } else {
                userId = "";
            }
        }
        final ImageView imageView = holder.imageView;
        // The avatar shows the other party: the recipient for the user's own messages, the sender
        // otherwise.
        loadImageIfNotMe(imageView, userId, null);

        // Plays the send sound once per new message. Clearing the flag keeps a later rebind of the
        // same item from playing it again.
        if (msg.isnew) {

            new LongOperation().execute(holder);

            msg.isnew = false;

        }

    }

    /**
     * Both buttons use this adapter as their listener. The negative button deletes the message and
     * the positive button retries it.
     */
    private void showMessageDialog(Context context) {
        new AlertDialog.Builder(context).setTitle(R.string.chat_send_failure).setMessage(R.string.chat_try_again)
                .setNegativeButton(R.string.chat_delete_message, this)
                .setPositiveButton(R.string.yes, this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // Locks on the list itself, so other code that synchronizes on the same list never
                // sees it in the middle of a removal.
                synchronized (messageList) {
                    messageList.remove(actionPosition);
                }
                notifyItemRemoved(actionPosition);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                if (tryAgainCallback != null) {
                    // Setting sent back to null and rebinding shows the sending text before the
                    // callback resends the message.
                    Message message = messageList.get(actionPosition);
                    //update object to initial state: awaiting
                    message.sent = null;
                    notifyItemChanged(actionPosition);

                    tryAgainCallback.onTryAgainAction(message);
                }
                break;
        }
        // The dialog is dismissed whichever button was pressed.
        dialog.dismiss();

    }


    /**
     * Looks up the row views once. Any of them is null when the inflated layout lacks that id, and
     * loadImageIfNotMe checks the avatar for this.
     */
    public class MessageHolder extends RecyclerView.ViewHolder {

        public final TextView message;
        public final TextView message_content_time_ago;
        public final TextView username;
        public ImageView imageView;
        Context ctx;

        public MessageHolder(View view, Context context) {
            super(view);
            message = (TextView) view.findViewById(R.id.message_content);
            message_content_time_ago = (TextView) view.findViewById(R.id.message_content_time_ago);
            username = (TextView) view.findViewById(R.id.message_username);
            imageView = (ImageView) view.findViewById(R.id.user_to_image);
            // Kept so the send sound can be created after the bind has returned.
            ctx = context;
        }
    }


    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Returns a layout id, not an index. The current user's own messages get the from layout. A
     * message to a recipient with no id, or to the current user, gets the to layout, and anything
     * else gets the default layout. For example, a sender id equal to the current user's id picks
     * list_messages_from_view before the recipient is checked.
     */
    @Override
    public int getItemViewType(int position) {

        int viewType = R.layout.list_messages_default;
        String currentUserId = ParseUser.getCurrentUser().getObjectId();
        User userFrom = messageList.get(position).getUser_from();

        if (userFrom != null && userFrom.getObjectId() != null && userFrom.getObjectId().equals(currentUserId)) {
            viewType = R.layout.list_messages_from_view;
            Log.d("LOGTIPO", "TIPO 1");
        } else if (messageList.get(position).getUser_to() != null && messageList.get(position).getUser_to().getObjectId() == null) {
            viewType = R.layout.list_messages_to_view;
            Log.d("LOGTIPO", "TIPO 2");
        } else if (messageList.get(position).getUser_to() != null && messageList.get(position).getUser_to().getObjectId() != null && messageList.get(position).getUser_to().getObjectId().equals(currentUserId)) {
            viewType = R.layout.list_messages_to_view;
            Log.d("LOGTIPO", "TIPO 2");
        }

        return viewType;

    }

    public void setTryAgainCallback(TryAgainCallback callback) {
        tryAgainCallback = callback;
    }

    public interface TryAgainCallback {

        void onTryAgainAction(Message item);
    }

    /**
     * doInBackground only passes the holder through. The sound is played in onPostExecute, on the
     * main thread.
     */
    private class LongOperation extends AsyncTask<MessageHolder, Void, MessageHolder> {

        @Override
        protected MessageHolder doInBackground(MessageHolder... params) {
            MessageHolder result = params[0];
            return result;
        }

        @Override
        protected void onPostExecute(MessageHolder result) {
            // Uses the holder's context, and attaches the shared listener from Utils to run when
            // playback completes.
            MediaPlayer mpintro = MediaPlayer.create(result.ctx, R.raw.send_message);
            // MediaPlayer volume is a scalar from 0.0 to 1.0; play at full volume.
            mpintro.setVolume(1.0f, 1.0f);
            mpintro.setOnCompletionListener(Utils.RELEASE_WHEN_PLAYED);
            mpintro.start();

            Log.d("LOG", "Chamado ok");
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }


}
