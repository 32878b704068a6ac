/*
 * Lists the current user's conversations that the chat service returns for status=2, and lets the
 * user open, swipe away or long-press to remove each one. onCreate starts a single GET, and its
 * success handler parses the JSON into a ConversationStock. It then sets each conversation's
 * own-side status with checkMyConversationsStatus and wires the ListView's adapter and its click,
 * long-click and swipe listeners. All those listeners work on listConversations, which is the very
 * list object parsed from the response, so removing a row shifts the positions every listener
 * sees. A swipe POSTs status 1 and a confirmed long-press POSTs status 3, each for the side (from
 * or to) the current user holds.
 */
package com.obmeza.android.ui.activities.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.models.Conversations;
import com.obmeza.android.models.ConversationsStatus;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.models.chat.Conversation;
import com.obmeza.android.models.chat.ConversationStock;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.DrawableBase;
import com.obmeza.android.utils.HTTPHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class UserArchiviedMessagesListActivity extends DrawableBase {

    /**
     * While true, the next onResume skips startTask; onResume sets it back to false every time.
     */
    private boolean justBeenCreated;
    ConversationsAdapter conversationsAdapter;

    ArrayList<Conversations> conversations_list = new ArrayList<>();
    private List<ParseObject> conversations;
    /**
     * Backs conversationsAdapter; after the first response it is the same object as that
     * response's conversationList, so removals here also change what onItemClick reads by
     * position.
     */
    List<Conversation> listConversations = new ArrayList<>();
    /**
     * Holds the last dialog built by showDialogRemove, replaced on every long press.
     */
    AlertDialog dialog;


    /**
     * Picks status_from when the current user is user_from, otherwise status_to, and maps it
     * through ConversationsStatus.getFromValue. Example: current user is user_to with status_to 2,
     * so the value for 2 is stored. A logged-in ParseUser and a non-null user_from on each
     * conversation are needed, or the loop throws a NullPointerException.
     */
    public void checkMyConversationsStatus(ConversationStock conversationStock) {


        for (Conversation conversation : conversationStock.conversationList) {

            int status;

            if (conversation.getUser_from().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {

                status = conversation.getStatus_from();

            } else {

                status = conversation.getStatus_to();
            }


            conversation.myConversationStatus = ConversationsStatus.getFromValue(status);

            Log.d("LOGSTATUSCONVERSA", " status ->" + conversation.myConversationStatus.name());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean hasFinished) {

        // When hasFinished is true, no tracking, views or request are set up.
        if (hasFinished) {

            return;
        }


        // An opened push notification arrives as the push-notification extra, and its click is
        // tracked before the list loads.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            PushNotification push = (PushNotification) extras.get("push-notification");

            if (push != null) {
                TrackerHelper.trackPushClicked(this, push, null);
            }
        }


        final TrackerHelper helper = new TrackerHelper();

        final Map<TrackingEventParamKey, String> values = new HashMap<>();

        values.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());

        // The chat-list event is tracked on every creation, independent of whether the request
        // succeeds.
        helper.trackEvent(getApplicationContext(), TrackingEvent.CHAT_LIST);

        final AsyncHttpClient clientgetUsers = new AsyncHttpClient();


        // status=2 limits the server query to conversations in that status; reload() builds the
        // identical URL.
        String urlChat = "http://chat.example/v1/api/chat/user/any/" + ParseUser.getCurrentUser().getObjectId() + "/conversations?status=2";

        Log.d("URLCHAT", urlChat);

        // The loader stays visible until the success handler hides it.
        findViewById(R.id.loader).setVisibility(View.VISIBLE);

        clientgetUsers.get(getApplicationContext(), urlChat, new RetainedResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                try {

                    // The loader is hidden first, so a parse error below, which is caught and only
                    // printed, does not leave it showing.
                    findViewById(R.id.loader).setVisibility(View.GONE);

                    String result = new String(responseBody);
                    Log.d("LOGRESULT", result);

                    Gson gson = new Gson();
                    final ConversationStock conversationStock = gson.fromJson(result, ConversationStock.class);

                    Log.d("LOGRESULT", "--size--" + conversationStock.conversationList.size() + "");

                    // An empty list shows the empty layout in place of the ListView; otherwise the
                    // ListView is shown and the empty layout hidden.
                    if (conversationStock.conversationList.size() == 0) {

                        findViewById(R.id.empty_layout_for_conversations_list).setVisibility(View.VISIBLE);
                        findViewById(R.id.container_conversations).setVisibility(View.GONE);

                    } else {

                        findViewById(R.id.empty_layout_for_conversations_list).setVisibility(View.GONE);
                        findViewById(R.id.container_conversations).setVisibility(View.VISIBLE);

                    }

                    // This runs before the adapter is created, so each conversation already
                    // carries myConversationStatus.
                    checkMyConversationsStatus(conversationStock);

                    // The parsed list is shared rather than copied, so listConversations and
                    // conversationStock.conversationList stay one object.
                    listConversations = conversationStock.conversationList;

                    conversationsAdapter = new ConversationsAdapter(getApplicationContext(), listConversations, true);

                    final ListView listView = (ListView) findViewById(R.id.container_conversations);


                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                            // Builds the remove URL for the current user's side and asks for
                            // confirmation. Example: current user is user_to, so the path ends in
                            // /to/status/3. Returning true consumes the long press.
                            final Conversation conversation = listConversations.get(position);

                            String from = "";
                            if (ParseUser.getCurrentUser().getObjectId().equals(conversation.getUser_from().getObjectId())) {
                                from = "from";
                            } else {
                                from = "to";
                            }

                            showDialogRemove(UserArchiviedMessagesListActivity.this, "http://chat.example/v1/api/chat/conversation/" + conversation.getObjectId() + "/" + from + "/status/3", position);


                            return true;
                        }
                    });


                    // Every row may be swiped; once dismissed, the row is dropped from
                    // listConversations and status 1 is POSTed for the user's side.
                    SwipeToDismissTouchListener<com.hudomju.swipe.adapter.ListViewAdapter> touchListener =
                            new SwipeToDismissTouchListener<>(
                                    new com.hudomju.swipe.adapter.ListViewAdapter(listView),
                                    new SwipeToDismissTouchListener.DismissCallbacks<com.hudomju.swipe.adapter.ListViewAdapter>() {
                                        @Override
                                        public boolean canDismiss(int position) {
                                            return true;
                                        }

                                        @Override
                                        public void onPendingDismiss(com.hudomju.swipe.adapter.ListViewAdapter recyclerView, int position) {
                                            // The result is set to RESULT_OK as soon as a swipe is
                                            // pending, before the dismiss completes.
                                            setResult(Activity.RESULT_OK);
                                        }

                                        @Override
                                        public void onDismiss(com.hudomju.swipe.adapter.ListViewAdapter view, final int position) {

                                            final Conversation conversation = listConversations.get(position);


                                            // The row is removed before the asynchronous POST, so
                                            // it disappears locally whether or not the request
                                            // succeeds.
                                            listConversations.remove(position);

                                            String from = "";
                                            if (ParseUser.getCurrentUser().getObjectId().equals(conversation.getUser_from().getObjectId())) {
                                                from = "from";
                                            } else {
                                                from = "to";
                                            }

                                            HTTPHelper.AsyncPOST("http://chat.example/v1/api/chat/conversation/" + conversation.getObjectId() + "/" + from + "/status/1", "");

                                            Log.d("LOGURL", "http://203.0.113.10:8080/chat/api/chat/conversation/" + conversation.getObjectId() + "/" + from + "/status/1");

                                            // The adapter refresh is posted on a Handler bound to
                                            // the calling thread and runs 32 ms later, after this
                                            // callback returns.
                                            Runnable run = new Runnable() {
                                                @Override
                                                public void run() {


                                                    conversationsAdapter.notifyDataSetChanged();

                                                }
                                            };


                                            Handler handler = new Handler();

                                            handler.postDelayed(run, 32);
                                        }
                                    });


                    // A swiped row stays pending for 1000 ms before onDismiss runs.
                    touchListener.setDismissDelay(1000);


                    listView.setOnTouchListener(touchListener);

                    listView.setAdapter(conversationsAdapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                            // Opens MessagesActivity for the tapped conversation, passing the
                            // conversation, its product details, the other participant's id and
                            // which side the current user is on.
                            Intent msg = new Intent(getApplicationContext(), MessagesActivity.class);
                            msg.putExtra("conversation", conversationStock.conversationList.get(position));
                            msg.putExtra("conversationId", conversationStock.conversationList.get(position).getObjectId());
                            msg.putExtra("productName", conversationStock.conversationList.get(position).getProduct().getName());
                            msg.putExtra("productId", conversationStock.conversationList.get(position).getProduct().getObjectId());
                            msg.putExtra("productPrice", conversationStock.conversationList.get(position).getProduct().getPrice());
                            msg.putExtra(TrackingEventParamKey.CATEGORY_ID.toString(), conversationStock.conversationList.get(position).getProduct().getCategoryId());

                            String toId = "";

                            try {

                                // Hides the unread badge on the tapped row; if the row lacks that
                                // view, the resulting exception is swallowed.
                                view.findViewById(R.id.conversations_messages_to_read).setVisibility(View.GONE);
                            } catch (Exception e) {

                            }


                            // toId defaults to the current user's own id and is replaced by the
                            // other participant's id in whichever branch matches. Example: current
                            // user is user_from, so toId becomes user_to's id, userFrom is true
                            // and the to-side unread count is reset to 0.
                            toId = ParseUser.getCurrentUser().getObjectId();

                            if (conversationStock.conversationList.get(position).getUser_from().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {

                                toId = conversationStock.conversationList.get(position).getUser_to().getObjectId();

                                msg.putExtra("userFrom", true);

                                conversationStock.conversationList.get(position).setNumberOfMessagesToReadTo(0);
                            }


                            // This check is independent of the one above, so if the current user
                            // were both user_from and user_to, this branch's toId would win.
                            if (conversationStock.conversationList.get(position).getUser_to().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {

                                toId = conversationStock.conversationList.get(position).getUser_from().getObjectId();

                                msg.putExtra("userTo", true);

                                conversationStock.conversationList.get(position).setNumberOfMessagesToReadFrom(0);
                            }

                            msg.putExtra("toId", toId);


                            startActivity(msg);


                        }
                    });


                } catch (Exception e) {

                    // Any failure while parsing or wiring the list is only printed; the screen
                    // keeps whatever state it had reached.
                    e.printStackTrace();

                }


                // The base handler's onSuccess runs after setup, even when setup threw.
                super.onSuccess(statusCode, headers, responseBody);
            }
        });

        // The home button shown here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Chat's Arquivados");

        getSupportActionBar().setDisplayUseLogoEnabled(false);

        // The toolbar lookup is guarded so a layout without toolbar_actionbar does not abort
        // creation; a tap anywhere on the toolbar finishes the activity.
        try {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

            toolbar.setNavigationIcon(R.mipmap.ic_back_pink);

            toolbar.setTitle("Chat's Arquivados");
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();
                }
            });

        } catch (Exception e) {

        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_user_messages_list_archivied);
    }

    @Override
    protected void onResume() {

        // startTask runs on each resume except the one right after justBeenCreated was set.
        if (!justBeenCreated) {

            startTask();
        }

        justBeenCreated = false;

        super.onResume();


    }


    /**
     * Refetches the same status=2 list and refills listConversations in place, so the adapter and
     * onItemClick, which hold that same list object, see the new rows by position.
     * conversationsAdapter must already exist from the first response; otherwise the exception is
     * swallowed and nothing refreshes.
     */
    void reload() {

        String urlChat = "http://chat.example/v1/api/chat/user/any/" + ParseUser.getCurrentUser().getObjectId() + "/conversations?status=2";

        Log.d("URLCHAT", urlChat);

        final AsyncHttpClient clientgetUsers = new AsyncHttpClient();
        clientgetUsers.get(getApplicationContext(), urlChat, new RetainedResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    String result = new String(responseBody);
                    Log.d("LOGRESULT", result);

                    Gson gson = new Gson();
                    ConversationStock conversationStock = gson.fromJson(result, ConversationStock.class);

                    // The list is cleared and refilled rather than reassigned, which keeps the
                    // reference the adapter holds.
                    listConversations.clear();
                    listConversations.addAll(conversationStock.conversationList);

                    conversationsAdapter.notifyDataSetChanged();

                } catch (Exception e) {

                }
                super.onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    @Override
    public void onBackPressed() {

        // overridePendingTransition is called after finish so the slide animation applies to this
        // activity's exit.
        finish();

        overridePendingTransition(R.anim.slide_in_up1, R.anim.slide_out_up);

        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is enabled but empty.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow behaves like the back button, including its slide animation.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    private void startTask() {
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Yes POSTs urlToCall with an empty body and removes the row at position; no just closes the
     * dialog. position is captured at long-press time, so it must still refer to the same row when
     * yes is tapped.
     */
    public void showDialogRemove(Context context, final String urlToCall, final int position) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked

                        HTTPHelper.AsyncPOST(urlToCall, "");

                        listConversations.remove(position);

                        conversationsAdapter.notifyDataSetChanged();

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.dismiss();
                        break;
                }
            }
        };
        // The shown dialog is kept in the dialog field, overwriting any earlier one.
        dialog = new AlertDialog.Builder(context).setMessage("Deseja remover essa conversa ?").setPositiveButton("Sim", dialogClickListener)
                .setNegativeButton("Não", dialogClickListener).show();

    }

    @Override
    public void onStop() {
        super.onStop();


    }
}
