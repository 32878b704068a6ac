/*
 * Runs one chat screen for a product conversation: it reads the conversation and product details
 * from the launching intent, loads the message history, sends new messages and polls the server
 * for replies. Both onCreate and onResume start work. onCreate tracks the screen, marks the
 * conversation read, draws the product header and starts the history load in init. onResume
 * creates a fresh Timer whose task fetches newer messages every five seconds, and every pause,
 * stop, destroy, back or menu action cancels that timer. Sent messages go through
 * HttpRequestManager, and onHttpResponse maps each reply back to its list item by request id. The
 * message list is shared with the polling thread and guarded by locking on the list object.
 */
package com.obmeza.android.ui.activities.chat;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.Product;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.models.User;
import com.obmeza.android.models.chat.Conversation;
import com.obmeza.android.models.chat.Message;
import com.obmeza.android.models.chat.MessagesStock;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.network.HttpRequest;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.Event;
import com.obmeza.android.tracking.EventTrackingService;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.ProductActivity2;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.ui.adapters.chat.MessageAdapter;
import com.obmeza.android.utils.HTTPHelper;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import static com.obmeza.android.tracking.TrackingEvent.APP_CLICK_HOME_CHAT;
import static com.obmeza.android.tracking.TrackingEvent.USER_SENT_MESSAGE;
import static com.obmeza.android.tracking.TrackingEventParamKey.CATEGORY_ID;
import static com.obmeza.android.tracking.TrackingEventParamKey.CONVERSATION_ID;
import static com.obmeza.android.tracking.TrackingEventParamKey.ERROR_CODE;
import static com.obmeza.android.tracking.TrackingEventParamKey.PRODUCT_ID;
import static com.obmeza.android.tracking.TrackingEventParamKey.PRODUCT_OWNER;
import static com.obmeza.android.tracking.TrackingEventParamKey.USER_ID;
import static com.obmeza.android.tracking.TrackingEventParamKey.USER_TO_ID;

/**
 * Receives raw HTTP results for message-creation requests and retry taps from the message adapter,
 * so both paths end in requestChatMessageCreation and onHttpResponse.
 */
public class MessagesActivity extends AppCompatActivity implements HttpRequestManager.HttpRawResponseCallback,
        MessageAdapter.TryAgainCallback {
    public static final int MESSAGE_TYPE_DEFAULT = 0;
    public static final int MESSAGE_TYPE_OFFER = 1;
    public static final int MESSAGE_TYPE_QUESTION = 2;

    private static final String SCREEN_NAME = "chat-screen";
    /**
     * Message type from the intent extra "message_type", MESSAGE_TYPE_DEFAULT when absent.
     */
    int type;
    /**
     * Filled with bundle.getInt, so it holds 0 rather than null when the "price" extra is missing
     * but a bundle exists.
     */
    Integer price;
    /**
     * Built as "" plus the extra, so a missing "productPrice" becomes the four-character text
     * "null", which drawHeader uses to hide the price view.
     */
    String priceString;

    public static final String EXTRA_OFFER = "product-offer";

    private static final String TAG = MessagesActivity.class.getSimpleName();
    int lastCountMessage = 0;
    String userFromId = "";
    /**
     * Set only by loadMe, which copies the current Parse user's object id.
     */
    String userToId = "";
    /**
     * Fallback recipient id, used when toId is null or empty.
     */
    String userToObjectId;
    String productName = "";
    String productId = "";
    boolean userTo;
    boolean userFrom;
    EditText message;
    String valueOffer;
    RecyclerView recyclerView;
    // um RecyclerView.Adapter vinculado ao RecyclerView
    MessageAdapter messagesAdapter;
    // Os layout managers oferecem diferentes estilos de exibição para
    // itens RecyclerView
    RecyclerView.LayoutManager mLayoutManager;
    // Conversa
    Conversation conversation;
    /**
     * Static, so every instance of this activity shares one timer reference; onCreate and onResume
     * replace it because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private static Timer myTimer = new Timer();
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Preferred recipient id, read from the raw "toId" extra; sendMessage and closeIfNeed fall
     * back to userToObjectId when it is null or empty.
     */
    String toId;
    int sizeCounter = 0;
    String typeTrack;
    Bus bus;

    /**
     * Used by init to fetch the message history; the product click handler in drawHeader builds
     * its own client with the required headers.
     */
    final AsyncHttpClient client = new AsyncHttpClient();
    View send;
    /**
     * Replaced wholesale by the list parsed in init, so code that locks on it must read the field
     * at lock time; sendMessage and the polling task both synchronize on the current object.
     */
    List<Message> messageList = new ArrayList<>();
    /**
     * Kept across polling ticks and holds the last list entry that had a server object id, which
     * becomes the lastId query parameter.
     */
    Message lastMessageSentMessage;
    TrackerHelper helper = new TrackerHelper();

    /**
     * Conversation id taken from the "conversationId" string extra; it is part of every read,
     * history, poll and send URL.
     */
    String conversationId2;
    /**
     * Process-wide request manager that runs send requests and calls back onHttpResponse with the
     * request id.
     */
    private final HttpRequestManager mHttpManager = HttpRequestManager.getInstance();

    @NonNull
    public static String getConversation(String userToId, String productId, @Nullable String userFromId) {



        User user_from = new User();
        user_from.setObjectId(userFromId == null ? ParseUser.getCurrentUser().getObjectId() : userFromId);

        User user_to = new User();
        user_to.setObjectId(userToId);

        Product product = new Product();
        product.setObjectId(productId);

        Conversation conversation = new Conversation();
        conversation.setProduct(product);
        conversation.setUser_from(user_from);
        conversation.setUser_to(user_to);

        String chat = new Gson().toJson(conversation);


        return chat;

    }

    /**
     * Copies the launch extras into fields. Nothing changes when the intent or its bundle is null,
     * so the fields keep their initial values: empty strings for productName and productId, and
     * null for the rest.
     */
    void getData() {
        Intent data = getIntent();
        if (data != null) {
            Bundle bundle = data.getExtras();

            if (bundle != null) {
                conversation = (Conversation) bundle.getSerializable("conversation");
                productName = bundle.getString("productName");
                productId = bundle.getString("productId");
                userTo = bundle.getBoolean("userTo");
                userFrom = bundle.getBoolean("userFrom");
                type = bundle.getInt("message_type", MESSAGE_TYPE_DEFAULT);
                price = bundle.getInt("price");
                userToObjectId = bundle.getString("user_to_objectId");
                valueOffer = bundle.getString("action_defined_value");
                toId = (String) getIntent().getExtras().get("toId");

                // Reads the optional "track" marker and the price text inside a catch-all, so a
                // failure here leaves typeTrack or priceString unset without stopping the load.
                try {
                    if (getIntent().getExtras().containsKey("track")) {
                        typeTrack = getIntent().getExtras().getString("track");
                    }
                    priceString = "" + bundle.getString("productPrice");
                } catch (Exception ex) {
                }

                // A push-notification extra means the screen was opened from a notification, so
                // the click is tracked against this product before the screen is shown.
                final PushNotification push = (PushNotification)bundle.get("push-notification");
                if(push != null) {
                    TrackerHelper.trackPushClicked(this, push, productId);
                }
            }
        }

    }

    /**
     * Closes the screen when productId is null or no recipient id is available. For example, toId
     * "" with userToObjectId null triggers the toast and finish. finish() does not return from
     * onCreate, so the remaining setup steps in onCreate still run.
     */
    void closeIfNeed() {
        if (productId == null || ((toId == null || toId.isEmpty()) && userToObjectId == null)) {
            Toast.makeText(getApplicationContext(), "Problemas ao carregar conversa", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    void loadMe() {
        userFromId = ParseUser.getCurrentUser().getObjectId();
    }

    void loadConversationIfNeed() {


    }

    /**
     * Tells the chat service that this side has read the conversation by posting an empty body.
     * The "to" or "from" endpoint is chosen by the userTo and userFrom flags, and both are posted
     * when both flags are true.
     */
    void readMessages(){

            if (userTo){
                String url = "http://chat.marketplace.example/v1/api/chat/conversation/" + conversationId2 + "/to/read";
                HTTPHelper.AsyncPOST(url, "");
                Log.d("LOGREADER", url);
            }
            if (userFrom){
                String url = "http://chat.marketplace.example/v1/api/chat/conversation/" + conversationId2 + "/from/read";
                HTTPHelper.AsyncPOST(url, "");
                Log.d("LOGREADER", url);

            }



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages2);
        // A new Timer is made here, and onResume replaces it again before polling starts.
        myTimer = new Timer();

        // Read before getData, which does not set this id.
        conversationId2 = getIntent().getStringExtra("conversationId");

        final String URL_CHAT4 = "http://chat-write.marketplace.example:8080/chat/api/chat/";

        final String URL_CHAT2 = URL_CHAT4 + conversationId2;

        getData();
        // Only a "track" extra equal to "HOME" adds the home-chat click event; any exception while
        // building it is ignored, so tracking cannot block the screen.
        if (typeTrack != null) {
            if (typeTrack.equals("HOME")) {
                try {

                    Map<TrackingEventParamKey, String> params = new HashMap<>();
                    params.put(USER_ID, ParseUser.getCurrentUser().getObjectId());
                    params.put(CONVERSATION_ID, conversationId2);
                    params.put(PRODUCT_ID, productId);
                    helper.trackEvent(this, APP_CLICK_HOME_CHAT, CONVERSATION_ID, conversationId2, params);
                } catch (Exception e) {

                }
            }
        }
        // Screen-view event; the category id comes from an int extra keyed by the CATEGORY_ID name
        // and defaults to 0.
        EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);
        eventProperties.put(USER_ID, ParseUser.getCurrentUser().getObjectId());
        eventProperties.put(PRODUCT_ID, productId);
        int categoryId = getIntent().getIntExtra(CATEGORY_ID.toString(), 0);
        eventProperties.put(CATEGORY_ID, String.valueOf(categoryId));
        eventProperties.put(USER_TO_ID, toId);
        eventProperties.put(PRODUCT_OWNER, String.valueOf(userTo));
        TrackerHelper.trackEvent(this, TrackingEvent.CHAT_SCREEN, eventProperties);
        // The order matters here. userFromId must be loaded and the intent checked before the
        // read-marking and header calls use productId and conversationId2.
        loadMe();
        closeIfNeed();

        readMessages();
        setHeader();

        // Starts the asynchronous history load; the adapter and RecyclerView fields stay unset
        // until its callback runs.
        init(conversationId2);

        bus = new Bus();


        message = (EditText) findViewById(R.id.message_content);
        send = findViewById(R.id.chat_tv_send_message);
        // A plain tap sends the typed text, so the offer argument is null.
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(null);
            }
        });

    }

    /**
     * Adds a message to the list right away as new and unsent, then posts it to the chat write
     * service. When offer is non-null, the text is the chat_offer_message string formatted with
     * the offer, and the typed text is ignored but still cleared. localObjectId is the current
     * time in milliseconds and later becomes part of the request id. Every exception, including
     * one from a missing adapter before init finishes, is caught and printed.
     */
    private void sendMessage(@Nullable String offer) {


        try {

            /***
             * Enviar Mensagem
             * */
            Message msg = new Message();
            com.obmeza.android.models.chat.User user_from = new com.obmeza.android.models.chat.User();
            com.obmeza.android.models.chat.User user_to = new com.obmeza.android.models.chat.User();

            user_from.setObjectId(ParseUser.getCurrentUser().getObjectId());

            // The recipient is toId when it is present, otherwise userToObjectId.
            if (toId != null && !toId.isEmpty()) {
                user_to.setObjectId(toId);
            } else {
                user_to.setObjectId(userToObjectId);
            }

            // && binds tighter than ||, so an offer is always sent, while a plain send needs
            // non-empty text; an empty box with offer null sends nothing.
            if (offer != null || message.getText() != null && !message.getText().toString().isEmpty()) {
                msg.setUser_from(user_from);
                msg.setUser_to(user_to);
                String value = new String(message.getText().toString().getBytes(), "UTF-8");


                msg.setMessage(offer != null ? getString(R.string.chat_offer_message, offer): value);
                msg.isnew = true;
                msg.localObjectId = String.valueOf(Calendar.getInstance().getTimeInMillis());
                // Locked because the polling task reads and appends to the same list on other
                // threads.
                synchronized (messageList) {
                    messageList.add(msg);
                }
                messagesAdapter.notifyItemInserted(messageList.indexOf(msg));
                message.setText("");

                // Tracking and the scroll to the new last item are wrapped separately, so a
                // failure there does not stop the network send below.
                try {
                    Event event = new Event(USER_SENT_MESSAGE.getEventName());
                    event.putProperty(USER_ID.toString(), ParseUser.getCurrentUser().getObjectId());
                    event.putProperty(USER_TO_ID.toString(), user_to.getObjectId());
                    event.putProperty(PRODUCT_ID.toString(), productId);
                    int categoryId = getIntent().getIntExtra(CATEGORY_ID.toString(), 0);
                    event.putProperty(CATEGORY_ID.toString(), String.valueOf(categoryId));

                    EventTrackingService.EventScheduler.getInstance(this).addEvent(event);
                    recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, messagesAdapter.getItemCount() - 1);
                } catch (Exception e) {
                }


                final String json = new Gson().toJson(msg);

                final View view = getCurrentFocus();
                requestChatMessageCreation(msg, json);

            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Posts the message JSON to the conversation on the chat write service. The request id is TAG
     * plus localObjectId, and onHttpResponse uses that id to find the message again. For example,
     * a message with localObjectId "1700" gets the id "MessagesActivity1700".
     */
    private void requestChatMessageCreation(Message msg, String json) {
        String URL_CHAT4 = "http://chat-write.marketplace.example:8080/chat/api/chat/";
        String URL_CHAT2 = URL_CHAT4 + conversationId2;
        HttpRequest request = new HttpRequest("POST", URL_CHAT2, TAG + msg.localObjectId);
        request.setBody(json);
        request.setTag("message/" + msg.localObjectId);
        mHttpManager.executeRequest(this, request, this);
    }

    @Override
    public void onHttpResponse(int statusCode, @Nullable byte[] responseBody, @NonNull HttpRequest request) {
        for (Message msg : messageList) {
            if (request.getRequestId().equals(TAG + msg.localObjectId)) {
                mHttpManager.unregisterCallback(request.getRequestId());
                if (HttpRequestManager.isSuccessStatus(statusCode)) {
                    msg.sent = true;
                } else {
                    msg.sent = false;
                    Event event = new Event("user-sent-message-fail");
                    event.putProperty(USER_ID.toString(), ParseUser.getCurrentUser().getObjectId());
                    event.putProperty(PRODUCT_ID.toString(), productId);
                    int categoryId = getIntent().getIntExtra(CATEGORY_ID.toString(), 0);
                    event.putProperty(CATEGORY_ID.toString(), String.valueOf(categoryId));
                    event.putProperty(USER_TO_ID.toString(), toId);
                    event.putProperty(ERROR_CODE.toString(), String.valueOf(statusCode));
                    EventTrackingService.EventScheduler.getInstance(this).addEvent(event);
                }

                messagesAdapter.notifyItemChanged(messageList.indexOf(msg));
                break;
            }
        }
    }

    @Override
    public void onTryAgainAction(Message message) {
        Event event = new Event(USER_SENT_MESSAGE.getEventName());
        event.putProperty(USER_ID.toString(), ParseUser.getCurrentUser().getObjectId());
        event.putProperty(USER_TO_ID.toString(), toId);
        event.putProperty(PRODUCT_ID.toString(), productId);
        int categoryId = getIntent().getIntExtra(CATEGORY_ID.toString(), 0);
        event.putProperty(CATEGORY_ID.toString(), String.valueOf(categoryId));
        EventTrackingService.EventScheduler.getInstance(this).addEvent(event);
        String body = new Gson().toJson(message);
        requestChatMessageCreation(message, body);

    }

    /**
     * Shows a loading dialog and fetches up to 900 messages from offset 0. On success, the parsed
     * list is reversed and becomes messageList, and the adapter and RecyclerView are built on it.
     * On failure, they are built on the existing, empty list so sending still has an adapter. Both
     * callbacks dismiss the dialog first.
     */
    void init(String conversationId) {
                final DialogLoading loading = new DialogLoading(this, R.style.MyDialogLoader);
        loading.show();
        String URL_CHAT3 = "http://chat.marketplace.example/v1/api/chat/";
        String URL_CHAT5 = "?rows=";
        String URL_CHAT6 = "&offset=0";


        final String URL_CHAT2 = URL_CHAT3 + conversationId + URL_CHAT5 + 900 + URL_CHAT6;
        Log.d("LOGURL", URL_CHAT2);
        client.get(URL_CHAT2, new RetainedResponseHandler() {

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                try {

                    loading.dismiss();
                    String result = new String(responseBody);
                    Log.d("CHAT", "INIT CALLED AND SUCESS");
                    MessagesStock msgStock = new Gson().fromJson(result, MessagesStock.class);
                    // Replaces the list object; later locks and the adapter use this new instance.
                    messageList = msgStock.listMessages;
                    Collections.reverse(messageList);

                    messagesAdapter = new MessageAdapter(messageList);
                    messagesAdapter.setTryAgainCallback(MessagesActivity.this);
                    recyclerView = (RecyclerView) findViewById(R.id.container_messages);

                    mLayoutManager = new LinearLayoutManager(getApplicationContext());
                    // Positions the view at the end of the list so the newest messages show first.
                    mLayoutManager.scrollToPosition(messageList.size());
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(messagesAdapter);

                    // A pending offer from the launching screen is sent only after the adapter
                    // exists, and it is removed from the intent so it is sent only once.
                    if (getIntent().hasExtra(EXTRA_OFFER)) {
                        Log.d("LOGD", "OFERTA RECEBIDA");
                        MessagesActivity.this.sendMessage(new String(getIntent().getStringExtra(EXTRA_OFFER)));
                        getIntent().removeExtra(EXTRA_OFFER);

                    }

                    if (type == MESSAGE_TYPE_OFFER) {
                    }

                    scrollToBottom();

                    super.onSuccess(statusCode, headers, responseBody);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    loading.dismiss();
                    messagesAdapter = new MessageAdapter(messageList);
                    messagesAdapter.setTryAgainCallback(MessagesActivity.this);
                    recyclerView = (RecyclerView) findViewById(R.id.container_messages);
                    mLayoutManager = new LinearLayoutManager(getApplicationContext());
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setAdapter(messagesAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });


    }

    /**
     * Tints the send button, draws the product header, sets the chat background and sets up the
     * toolbar with an up arrow that onOptionsItemSelected handles.
     */
    void setHeader() {
        ImageView iv = (ImageView) findViewById(R.id.chat_tv_send_message);
        int lineColorCode = 0xFFFFFFFF;
        iv.setColorFilter(lineColorCode);
        drawHeader();
        Resources res = getResources();
        Drawable bg = res.getDrawable(R.drawable.chat_bg);
        getWindow().setBackgroundDrawable(bg);


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_chat);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    /**
     * Fills the header with the truncated product name, a resized product image and the price. It
     * wires the back button and product tap, and swallows any error so a header problem does not
     * close the chat.
     */
    private void drawHeader() {
        try {

            TextView name = (TextView) findViewById(R.id.info_product_header_name);
            name.setText(StringsUtil.truncaTexto(productName));
            ImageView product = (ImageView) findViewById(R.id.productView);
            TextView info_product_header_price = (TextView) findViewById(R.id.info_product_header_price);
            final String img = "http://api.marketplace.example/v1/api/product/" + productId + "/image";

            Picasso.with(this.getApplicationContext()).load(StringsUtil.proxyImageURL(img,200)).into(product);

            // Cancels polling before leaving; onBackPressed cancels it again, which has no effect
            // on a timer already cancelled.
            findViewById(R.id.back_home).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (myTimer!=null) {
                        myTimer.cancel();
                    }
                    onBackPressed();
                }
            });
            // Fetches the full product by id and opens ProductActivity2 for it, passing the
            // conversation id and reordering an existing instance to the front. Polling is
            // cancelled first and only starts again when onResume runs.
            findViewById(R.id.productContainer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (myTimer!=null) {
                        myTimer.cancel();
                    }

                    final String URL_CHAT4 = "http://api.marketplace.example/v1/api/product/";
                    final String URL_CHAT2 = URL_CHAT4 +  productId;
                    try {
                        Log.d("LOGURL", URL_CHAT2);
                        AsyncHttpClient client = new AsyncHttpClient();
                        CustomHttpHeaders.addRequiredHeaders(client, ((ObmezaApplication)getApplication()).getVersionName());
                        client
                                .get(getApplicationContext(), URL_CHAT2, new RetainedResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
                                        try {
                                            String result = new String(responseBody);
                                            Log.d("LOG", result);
                                            JSONObject json = new JSONObject(result);
                                            Products product = Products.createProduct(json, null, null, getApplicationContext());

                                            Log.d("LOGUSER", product.getNameUser());
                                            Log.d("LOGUSER", product.getAvatar());


                                            Intent intent = ProductActivity2.getStartIntent(MessagesActivity.this, product, SCREEN_NAME);
                                            intent.putExtra("conversation-id", conversationId2);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.enter, R.anim.exit);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        super.onSuccess(statusCode, headers, responseBody);
                                    }

                                });

                    } catch (Exception e) {
                    }
                }
            });




            Log.d("LOGIMG", img);
            Log.d("LogingChat",priceString +"--"+ price);
            // priceString wins over price because it is set second. If "productPrice" was missing,
            // the text ends up as "R$null", so the check below hides the view.
            if(price !=null){
                info_product_header_price.setText("R$" + price);
            }
            if(priceString != null && !priceString.isEmpty()){
                info_product_header_price.setText("R$" + priceString);
            }

            if (info_product_header_price.getText().toString().contains("null")){
                info_product_header_price.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Schedules a task at a fixed rate, starting at once and repeating every 5000 ms. Each tick
     * starts an AsyncTask that asks for messages after the last one with a server id. A tick whose
     * list has no such message sends no request, returns null and leaves the list unchanged once
     * onPostExecute's catch block takes the failure. Exceptions while scheduling, such as on a
     * cancelled timer, are ignored.
     */
    void pooling() {
        try {


            myTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    Log.d("LOGASCY", "Rodando Conversa lista");
                    new AsyncTask<String, String, MessagesStock>() {


                        @Override
                        protected MessagesStock doInBackground(String... params) {
                            try {
                                String lastId = "";



                                // The current list is captured once so the lock and the loop use
                                // the same object even if init swaps the field.
                                final List<Message> currentList = messageList;
                                synchronized (currentList) {
                                if (currentList.size() > 0) {

                                    // After the loop, lastMessageSentMessage is the last entry
                                    // with a non-null object id. For ids [a, b, null], lastId
                                    // becomes b.
                                    for (Message msg : currentList) {
                                        if (msg.getObjectId() != null) {
                                            lastMessageSentMessage = msg;
                                        }
                                    }
                                    if (lastMessageSentMessage != null) {
                                        lastId = lastMessageSentMessage.getObjectId();
                                    }

                                }
                                }

                                if (lastId != null) {
                                    if (!lastId.isEmpty()) {

                                        final String URL_CHAT1 = "http://chat.marketplace.example/v1/api/chat/";
                                        // Asks for up to 900 messages newer than lastId for the
                                        // current user in this conversation.
                                        final String URL_CHAT2 = URL_CHAT1 + conversationId2 + "?userId=" + ParseUser.getCurrentUser().getObjectId() + "&rows=" + 900 + "&offset=0" + "&lastId=" + lastId;
                                        Log.d("LOG", URL_CHAT2);


                                        HttpClient httpclient = new DefaultHttpClient();
                                        try {
                                            HttpGet httpPost = new HttpGet(URL_CHAT2);
                                            String json = "";

                                            StringEntity se = new StringEntity(json);
                                            httpPost.setHeader("Content-type", "application/json");

                                            HttpResponse httpResponse = httpclient.execute(httpPost);
                                            InputStream inputStream = httpResponse.getEntity().getContent();


                                            String result = "";


                                            // A null stream gives text that Gson cannot parse as
                                            // MessagesStock, so the outer catch prints the error
                                            // and the task returns null.
                                            if (inputStream != null)
                                                result = convertInputStreamToString(inputStream);
                                            else
                                                result = "Did not work!";


                                            return new Gson().fromJson(result, MessagesStock.class);


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // Each tick uses its own DefaultHttpClient, so its
                                            // connections are shut down whether or not the request
                                            // worked.
                                            httpclient.getConnectionManager().shutdown();
                                        }

                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }


                        @Override
                        protected void onPostExecute(MessagesStock msgStock) {
                            try {

                                if (!msgStock.listMessages.isEmpty()) {
                                    EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);
                                    eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                                    eventProperties.put(TrackingEventParamKey.USER_TO_ID, toId);
                                    eventProperties.put(TrackingEventParamKey.PRODUCT_ID, productId);
                                    int categoryId = getIntent().getIntExtra(CATEGORY_ID.toString(), 0);
                                    eventProperties.put(CATEGORY_ID, String.valueOf(categoryId));
                                    eventProperties.put(PRODUCT_OWNER, String.valueOf(userTo));

                                    TrackerHelper.trackEvent(MessagesActivity.this, TrackingEvent.CHAT_MESSAGE_REFRESH, eventProperties);
                                    scrollToBottom();
                                }
                                Collections.reverse(msgStock.listMessages);
                                synchronized (messageList) {
                                    messageList.addAll(msgStock.listMessages);
                                }
                                messagesAdapter.notifyDataSetChanged();
                                sizeCounter = 0;

                            } catch (Exception ex) {

                            }
                            super.onPostExecute(msgStock);
                        }

                    }.execute("");
                }
            }, 0, 5000);
        } catch (Exception ex) {

        }
    }

    /**
     * Scrolls to the last item after one second, giving the adapter time to lay out new rows. Any
     * error, such as a missing adapter, is ignored.
     */
    private void scrollToBottom() {
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, null, messagesAdapter.getItemCount() - 1);
                } catch (Exception ex) {
                }
            }
        }, 1000);
    }

    /**
     * Joins all lines without their line breaks, which is enough for a single JSON document, then
     * closes the stream and logs the text.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();


        Log.d("LOG", result);
        return result;


    }

    @Override
    public void onBackPressed() {
        // Polling stops before the screen closes, so the timer thread does not keep fetching after
        // this activity is gone.
        if (myTimer != null){
            myTimer.cancel();
        }

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Pause cancels polling; onResume creates a new Timer and schedules again.
        if (myTimer != null) {
            myTimer.cancel();
        }


        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (myTimer != null) {
            myTimer.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        if (myTimer != null) {
            myTimer.cancel();
        }
        super.onStop();

    }
    @Override
    protected void onResume() {

        try {
            // A new Timer is needed because the one cancelled in onPause or onStop cannot take new
            // tasks.
            myTimer = new Timer();
            pooling();
        }catch (Exception ex) {

        }
        super.onResume();
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isBack = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                isBack = true;
                finish();
                break;

            default:

                break;
        }

        Log.d("LOGID", "" + item.getItemId());
        if (myTimer != null) {
            myTimer.cancel();
        }
        return isBack;
    }

}
