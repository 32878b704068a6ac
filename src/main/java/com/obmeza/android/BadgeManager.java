package com.obmeza.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.utils.UserHelper;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Keeps the number of chat messages the current user has not read yet. The last known number is
 * answered at once; each request for it also asks the chat server for the current number, which
 * is then saved and announced with the {@link BroadcastAction#UNREAD_MESSAGES_COUNT} broadcast
 * (extra {@link BroadcastUnreadMsgCountExtras#UNREAD_MESSAGES_COUNT}), so the open screen updates
 * its menu badge and drawer.
 */
public final class BadgeManager {

    /**
     * Broadcast actions sent by the badge manager.
     */
    public enum BroadcastAction {
        UNREAD_MESSAGES_COUNT;

        @Override
        public String toString() {
            return BadgeManager.class.getName() + "." + name();
        }
    }

    /**
     * Extras of the {@link BroadcastAction#UNREAD_MESSAGES_COUNT} broadcast.
     */
    public enum BroadcastUnreadMsgCountExtras {
        /** int: messages not read yet. */
        UNREAD_MESSAGES_COUNT
    }

    private static final String CONVERSATIONS_URL =
            "http://chat.service.example/v1/api/chat/user/any/%s/conversations?status=1";
    private static final String PREFS_NAME = "badge";
    private static final String PREF_UNREAD_MESSAGES = "unread-messages";

    private static BadgeManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final AsyncHttpClient httpClient = new AsyncHttpClient();
    private boolean refreshing;

    private BadgeManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public static synchronized BadgeManager getInstance(@NonNull Context context) {
        // One manager per application: its preferences and requests belong to that application.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BadgeManager(context);
        }
        return instance;
    }

    /**
     * The last known number of unread messages (0 for users who are not registered), and starts
     * fetching the current one.
     */
    public int getUnreadMessageCount() {
        ParseUser user = ParseUser.getCurrentUser();
        if (!UserHelper.isRegistered(user) || user.getObjectId() == null) {
            saveCount(0);
            return 0;
        }
        refreshUnreadMessageCount(user.getObjectId());
        return preferences.getInt(PREF_UNREAD_MESSAGES, 0);
    }

    private synchronized void refreshUnreadMessageCount(final String userId) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        httpClient.get(context, String.format(CONVERSATIONS_URL, userId), new RetainedResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    int count = countUnreadMessages(new String(responseBody, "UTF-8"), userId);
                    saveCount(count);
                    Intent intent = new Intent(BroadcastAction.UNREAD_MESSAGES_COUNT.toString());
                    intent.setPackage(context.getPackageName());
                    intent.putExtra(BroadcastUnreadMsgCountExtras.UNREAD_MESSAGES_COUNT.toString(), count);
                    context.sendBroadcast(intent);
                } catch (Exception e) {
                    Timber.e(e, "refreshUnreadMessageCount : unreadable conversations");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Timber.w(error, "refreshUnreadMessageCount : status %d", statusCode);
            }

            @Override
            public void onFinish() {
                synchronized (BadgeManager.this) {
                    refreshing = false;
                }
            }
        });
    }

    /**
     * Adds up, over the user's conversations, the unread counter of the user's own side: the
     * "from" counter where the user started the conversation, the "to" counter otherwise.
     */
    private static int countUnreadMessages(String conversationsJson, String userId) throws JSONException {
        JSONArray conversations = new JSONObject(conversationsJson).optJSONArray("data");
        int count = 0;
        if (conversations != null) {
            for (int i = 0; i < conversations.length(); i++) {
                JSONObject conversation = conversations.getJSONObject(i);
                JSONObject userFrom = conversation.optJSONObject("user_from");
                boolean startedByUser = userFrom != null && userId.equals(userFrom.optString("objectId"));
                count += conversation.optInt(startedByUser ? "nr_msg_to_read_from" : "nr_msg_to_read_to", 0);
            }
        }
        return count;
    }

    private void saveCount(int count) {
        preferences.edit().putInt(PREF_UNREAD_MESSAGES, count).apply();
    }
}
