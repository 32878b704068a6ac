/*
 * Runs the chat screens against the Parse server and chat service the app is configured for: each
 * test signs up a new seller and buyer, creates products and conversations, then drives
 * MessagesActivity and the two conversation lists and checks both the screens and the server rows.
 * The current Parse user is switched with ParseUser.become using tokens saved at setup, so every
 * helper acts as whoever was made current last; createProduct switches to the seller itself, so
 * tests must become the buyer after calling it. Replies come back on other threads and reach the
 * screens through the main looper, so checks wait with waitUntil, which advances the looper in 100
 * ms steps, up to 60 s. Activities registered in controllers are torn down after each test.
 */
package com.obmeza.android.ui.activities.chat;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obmeza.android.BadgeManager;
import com.obmeza.android.MainLooperWait;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.chat.Message;
import com.obmeza.android.models.chat.User;
import com.obmeza.android.ui.activities.ProductActivity2;
import com.obmeza.android.ui.activities.pagamentos.SellingTest;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.utils.HTTPHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat jobs with two users made in the test (a buyer and the seller of a product): starting a
 * conversation, reading and sending messages, the conversation list and the archived list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Both users share this password, so ParseUser.logIn can start a new session after
     * revokeSession ends the old one.
     */
    private static final String PASSWORD = "segredo-123";
    /**
     * Posted with the body from MessagesActivity.getConversation; the reply JSON carries the new
     * conversation's objectId.
     */
    private static final String CREATE_URL = "http://chat.marketplace.example/v1/api/chat/create";
    /**
     * The conversation id is appended; the body is a Message serialized by Gson, which writes a
     * message without going through the app.
     */
    private static final String WRITE_URL = "http://chat-write.marketplace.example:8080/chat/api/chat/";
    /**
     * Completed as id + "/from/status/N" or "/to/status/N" to set one side's status; the tests
     * read 1 as listed, 2 as archived and 3 as deleted.
     */
    private static final String STATUS_URL = "http://chat.service.example/v1/api/chat/conversation/";

    private Application app;
    /**
     * Set from System.nanoTime at setup and appended to usernames and product names, so runs
     * against the same server do not collide and name checks match only this run's rows.
     */
    private long run;
    private ParseUser seller;
    private ParseUser buyer;
    private String sellerName;
    private String buyerName;
    // Switching the current user clears the token of the previous one's object: kept apart.
    private String sellerToken;
    private String buyerToken;
    /**
     * Every controller added here is paused, stopped and destroyed in tearDown.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Same binding block as in the start tests.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // DialogLoading restarts its animations forever; with frames drawn as soon as they are
        // asked for, the clock would run on without end. Frames then wait for idleFor.
        ShadowChoreographer.setPaused(true);
        // The arrival sound of a message (raw resource) plays on a shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every data source reports a duration of 500 ms and no preparation delay, so the
                // arrival sound finishes on the shadow clock.
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
        run = System.nanoTime();
        sellerName = "Vendedor " + run;
        buyerName = "Comprador " + run;
        // signUp leaves the new user current, so each token is read right after its own sign-up.
        seller = signUp("chat-vendedor-" + run, sellerName);
        sellerToken = seller.getSessionToken();
        // From here the buyer is the current user until a test switches.
        buyer = signUp("chat-comprador-" + run, buyerName);
        buyerToken = buyer.getSessionToken();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            try {
                // A RuntimeException from one controller is swallowed so the remaining controllers
                // are still closed.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    // The detail's chat button creates the conversation, or opens the existing one.
    @Test
    public void theDetailChatButtonCreatesTheConversationOnceAndOpensIt() throws Exception {
        ParseObject product = createProduct("Bicicleta");
        // createProduct left the seller current; the buyer is the one pressing the chat button.
        ParseUser.become(buyerToken);

        // Counts the server's log entries before the press, so the wait below needs one new create
        // call rather than any earlier one.
        int created = SellingTest.serverLoggedTimes("POST https://chat.shop.example/v1/api/chat/create");
        Intent first = pressChatOnDetail(product);
        assertTrue(MainLooperWait.until(SellingTest.serverLoggedMoreThan("POST https://chat.shop.example/v1/api/chat/create", created)));
        String conversationId = first.getStringExtra("conversationId");
        assertNotNull(conversationId);
        assertEquals(product.getObjectId(), first.getStringExtra("productId"));
        // The name extra is trimmed before the check, so whitespace padding around it does not
        // matter.
        assertEquals("Bicicleta " + run, first.getStringExtra("productName").trim());
        assertEquals(seller.getObjectId(), first.getStringExtra("toId"));
        // userFrom true and userTo false mark the buyer's side of the conversation.
        assertTrue(first.getBooleanExtra("userFrom", false));
        assertFalse(first.getBooleanExtra("userTo", true));

        // The app's Parse query for the buyers of a product (DialogPink, NotificationTabActivity),
        // as the seller: the buyer is user_from, the seller user_to, both sides visible.
        ParseUser.become(sellerToken);
        // Run as the seller to show the seller can read the row and its included users.
        List<ParseObject> rows = ParseQuery.getQuery("Conversations").whereEqualTo("product", product)
                .include("user_from").include("user_to").find();
        assertEquals(1, rows.size());
        assertEquals(buyer.getObjectId(), rows.get(0).getParseUser("user_from").getObjectId());
        assertEquals(buyerName, rows.get(0).getParseUser("user_from").getString("username_public"));
        assertEquals(seller.getObjectId(), rows.get(0).getParseUser("user_to").getObjectId());
        // Both statuses start at 1, listed on each side.
        assertEquals(1, rows.get(0).getInt("status_from"));
        assertEquals(1, rows.get(0).getInt("status_to"));

        // Pressing it again opens the same conversation.
        ParseUser.become(buyerToken);
        // A second press returns the same id, and the count below proves no second row was made.
        assertEquals(conversationId, pressChatOnDetail(product).getStringExtra("conversationId"));
        assertEquals(1, ParseQuery.getQuery("Conversations").whereEqualTo("product", product).count());

        // The chat screen opens with those extras: header and (empty) history.
        final MessagesActivity chat = open(MessagesActivity.class, first);
        // The adapter is assigned only once the history load finishes, so its presence means the
        // load is done.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chat.messagesAdapter != null;
            }
        });
        assertEquals(StringsUtil.truncaTexto("Bicicleta " + run), ((TextView) chat.findViewById(R.id.info_product_header_name)).getText().toString());
        assertEquals(0, chat.messagesAdapter.getItemCount());
    }

    // History, sending (offer text, typed text, a failed send retried), the poll and the
    // unread counts of both sides.
    @Test
    public void messagesGoBothWaysWithPollReadMarksAndRetry() throws Exception {
        final ParseObject product = createProduct("Violão");
        ParseUser.become(buyerToken);
        final String conversationId = createConversation(product);

        // The buyer opens the conversation with an offer: it is sent as the offer text.
        Intent buyerIntent = buyerIntent(product, conversationId);
        // With an offer extra the screen sends the offer text by itself on opening, which is why
        // one sent message appears without typing.
        buyerIntent.putExtra(MessagesActivity.EXTRA_OFFER, "120");
        ActivityController<MessagesActivity> buyerController = Robolectric.buildActivity(MessagesActivity.class, buyerIntent).setup();
        final MessagesActivity buyerChat = buyerController.get();
        waitForSent(buyerChat, 1);
        String offer = app.getString(R.string.chat_offer_message, "120");
        assertEquals(offer, buyerChat.messageList.get(0).getMessage());
        // A sent row shows this text in its time slot; a failed one shows "Falha no envio".
        assertEquals("Mensagem enviada", timeAgoText(buyerChat, 0));

        typeAndSend(buyerChat, "Ainda está disponível?");
        waitForSent(buyerChat, 2);
        ParseObject conversation = fetchConversation(conversationId);
        // nr_msg_to_read_to counts what the receiving side (the seller, user_to) has not read; the
        // sender's counter stays 0.
        assertEquals(2, conversation.getInt("nr_messages"));
        assertEquals(2, conversation.getInt("nr_msg_to_read_to"));
        assertEquals(0, conversation.getInt("nr_msg_to_read_from"));
        // Closed here by hand before the user switch, and so never added to controllers.
        buyerController.pause().stop().destroy();

        // The seller's badge counts the two unread messages.
        ParseUser.become(sellerToken);
        // The badge is read as the seller, the current user after become.
        waitForBadge(2);

        // The seller opens it from his side: history in order, and his side is marked read.
        ActivityController<MessagesActivity> sellerController = Robolectric.buildActivity(MessagesActivity.class,
                sellerIntent(product, conversationId)).setup();
        controllers.add(sellerController);
        final MessagesActivity sellerChat = sellerController.get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sellerChat.messagesAdapter != null && sellerChat.messagesAdapter.getItemCount() == 2;
            }
        });
        assertEquals(offer, sellerChat.messageList.get(0).getMessage());
        assertEquals("Ainda está disponível?", sellerChat.messageList.get(1).getMessage());
        assertEquals(buyer.getObjectId(), sellerChat.messageList.get(1).getUser_from().getObjectId());
        // Opening the seller's side must clear his unread counter on the server, which then brings
        // the badge to 0.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fetchConversation(conversationId).getInt("nr_msg_to_read_to") == 0;
            }
        });
        waitForBadge(0);

        // The seller answers; the buyer's side gets one unread message.
        typeAndSend(sellerChat, "Sim, está!");
        waitForSent(sellerChat, 3);
        // The seller's answer is unread on the buyer's side (user_from).
        assertEquals(1, fetchConversation(conversationId).getInt("nr_msg_to_read_from"));

        // A new message of the buyer reaches the open screen on the next poll, once, after the
        // last one it has; the seller's own answer is not delivered again.
        Message fromBuyer = new Message();
        fromBuyer.setUser_from(chatUser(buyer));
        fromBuyer.setUser_to(chatUser(seller));
        fromBuyer.setMessage("Fechado, passo aí amanhã");
        assertNotNull(HTTPHelper.POST(WRITE_URL + conversationId, new Gson().toJson(fromBuyer)));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return sellerChat.messageList.size() >= 4;
            }
        });
        // Further polls run for 3 s of app time; the count of exactly 4 below shows none of them
        // added the message again or resent the seller's own answer.
        idle(3000);
        assertEquals(4, sellerChat.messageList.size());
        assertEquals("Sim, está!", sellerChat.messageList.get(2).getMessage());
        assertEquals("Fechado, passo aí amanhã", sellerChat.messageList.get(3).getMessage());
        // The objectId is filled in from the server's copy.
        assertNotNull(sellerChat.messageList.get(3).getObjectId());

        // A send with a revoked session fails; after logging in again, the retry goes through.
        revokeSession(ParseUser.getCurrentUser().getSessionToken());
        typeAndSend(sellerChat, "Combinado");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // sent is a Boolean; Boolean.FALSE.equals also returns false while it is still
                // null.
                return sellerChat.messageList.size() == 5 && Boolean.FALSE.equals(sellerChat.messageList.get(4).sent);
            }
        });
        assertEquals("Falha no envio", timeAgoText(sellerChat, 4));
        // A fresh login gives the retry a valid session.
        ParseUser.logIn(seller.getUsername(), PASSWORD);
        // Tapping a failed row opens a dialog; its positive button retries and its negative one
        // deletes.
        rowView(sellerChat, 4).performClick();
        // Gives the dialog time to show before it is fetched as the latest one.
        idle(200);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSent(sellerChat, 5);
        // Exactly one server row with this text: the failed attempt left none behind.
        assertEquals(1, ParseQuery.getQuery("Messages").whereEqualTo("conversation", ParseObject.createWithoutData("Conversations", conversationId))
                .whereEqualTo("message", "Combinado").count());
        assertEquals(5, fetchConversation(conversationId).getInt("nr_messages"));
    }

    // Two sends fail; the first is deleted from its dialog, then the one now in its place is
    // retried: that one is sent, the deleted one never is.
    @Test
    public void afterDeletingAFailedMessageTheRetryOfTheNextSendsThatOne() throws Exception {
        ParseObject product = createProduct("Mesa");
        ParseUser.become(buyerToken);
        final String conversationId = createConversation(product);
        final MessagesActivity chat = open(MessagesActivity.class, buyerIntent(product, conversationId));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chat.messagesAdapter != null;
            }
        });
        // Both sends below fail while the session is revoked.
        revokeSession(ParseUser.getCurrentUser().getSessionToken());
        typeAndSend(chat, "Primeira");
        waitForFailed(chat, 1);
        typeAndSend(chat, "Segunda");
        waitForFailed(chat, 2);
        // Logging in again before the retry lets it reach the server.
        ParseUser.logIn(buyer.getUsername(), PASSWORD);

        // Row 0 is "Primeira"; the negative button deletes it.
        rowView(chat, 0).performClick();
        idle(200);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        // The deleted message is gone from the list, so row 0 now holds "Segunda".
        assertEquals(1, chat.messageList.size());
        rowView(chat, 0).performClick();
        idle(200);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitForSent with 1 needs the list to hold exactly the retried message, now sent.
        waitForSent(chat, 1);
        assertEquals("Segunda", chat.messageList.get(0).getMessage());
        ParseObject conversation = ParseObject.createWithoutData("Conversations", conversationId);
        assertEquals(1, ParseQuery.getQuery("Messages").whereEqualTo("conversation", conversation).whereEqualTo("message", "Segunda").count());
        // The deleted message was never written to the server.
        assertEquals(0, ParseQuery.getQuery("Messages").whereEqualTo("conversation", conversation).whereEqualTo("message", "Primeira").count());
    }

    // A conversation whose history cannot be loaded (the chat server has no such conversation):
    // the loading closes and a typed message is listed and its send answered.
    @Test
    public void whenTheHistoryFailsToLoadTheLoadingClosesAndATypedMessageIsListed() throws Exception {
        ParseObject product = createProduct("Estante");
        ParseUser.become(buyerToken);
        // An id the chat service does not know makes the history load fail.
        final MessagesActivity chat = open(MessagesActivity.class, buyerIntent(product, "conversa-inexistente-" + run));
        // Taken right after setup, the latest dialog is the loading one the screen showed.
        final android.app.Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof DialogLoading);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        typeAndSend(chat, "Ainda está disponível?");
        // The send also fails for this id, but the message still appears as a row.
        waitForFailed(chat, 1);
        assertEquals("Ainda está disponível?", text(rowView(chat, 0), R.id.message_content));
    }

    // The drawer's conversation list: rows, tap, swipe to archive with undo, long-press to
    // delete; each touches only the user's own side.
    @Test
    public void conversationListOpensArchivesWithUndoAndDeletes() throws Exception {
        ParseObject bike = createProduct("Bicicleta");
        ParseObject lamp = createProduct("Luminária");
        ParseUser.become(buyerToken);
        final String bikeConversation = createConversation(bike);
        final String lampConversation = createConversation(lamp);
        // Posting as the seller makes the bicycle conversation the latest, with one message unread
        // for the buyer.
        postAs(seller, buyer, bikeConversation, "Olá! Ainda tenho a bicicleta.");

        // The lists need no extras; a null intent is passed as is.
        final UserMessagesListActivity list = open(UserMessagesListActivity.class, null);
        final ListView listView = (ListView) list.findViewById(R.id.container_conversations);
        // Waits for both the adapter and the laid-out rows, since rowOf reads children.
        waitForRows(listView, 2);
        // Latest message first: the bicycle, with the seller's name, the product and 1 unread.
        View row = rowOf(listView, 0);
        assertEquals(sellerName, text(row, R.id.conversation_user_username));
        assertEquals(StringsUtil.truncaTexto("Bicicleta " + run), text(row, R.id.conversation_user_product));
        // The price shown here comes from the product's 150.0 as "R$150".
        assertEquals("R$150", text(row, R.id.conversation_user_product_price));
        assertEquals("1", text(row, R.id.conversations_messages_to_read));
        assertEquals(View.VISIBLE, row.findViewById(R.id.conversations_messages_to_read).getVisibility());
        // A message just posted shows as "agora".
        assertEquals("agora", text(row, R.id.conversation_user_lastmessage_date));

        // Tap opens the conversation from the buyer's side.
        listView.performItemClick(row, 0, 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(bikeConversation, opened.getStringExtra("conversationId"));
        assertTrue(opened.getBooleanExtra("userFrom", false));
        assertEquals(seller.getObjectId(), opened.getStringExtra("toId"));

        // Swipe, then tap the row while it waits: undone, nothing changes.
        swipe(listView, 0);
        // Lets the swipe settle, so the tap below lands while the row waits to be archived.
        idle(400);
        tap(listView, 0);
        // Waits past the pending archive; since the tap undid it, both rows remain and the server
        // status stays 1.
        idle(2500);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals(1, fetchConversation(bikeConversation).getInt("status_from"));

        // Swipe and let it go: archived on the buyer's side only.
        swipe(listView, 0);
        // Without the tap the archive reaches the server as status 2 on the buyer's side.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fetchConversation(bikeConversation).getInt("status_from") == 2;
            }
        });
        assertEquals(1, listView.getAdapter().getCount());
        // The seller's side stays listed.
        assertEquals(1, fetchConversation(bikeConversation).getInt("status_to"));

        // Long-press, "Sim": deleted on the buyer's side only.
        listView.getOnItemLongClickListener().onItemLongClick(listView, rowOf(listView, 0), 0, 0);
        // The lists use the platform AlertDialog, while the chat screen uses the support one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deseja remover essa conversa ?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fetchConversation(lampConversation).getInt("status_from") == 3;
            }
        });
        // Deletion sets 3 on the buyer's side only; the seller's side stays listed.
        assertEquals(1, fetchConversation(lampConversation).getInt("status_to"));

        // Opened again, the buyer's list is empty and says so; the seller still has both.
        final UserMessagesListActivity again = open(UserMessagesListActivity.class, null);
        // With nothing left the empty layout shows and the list is hidden.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return again.findViewById(R.id.empty_layout_for_conversations_list).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, again.findViewById(R.id.container_conversations).getVisibility());
        ParseUser.become(sellerToken);
        final UserMessagesListActivity sellers = open(UserMessagesListActivity.class, null);
        ListView sellerList = (ListView) sellers.findViewById(R.id.container_conversations);
        // The seller's list still has both, each showing the buyer's public name.
        waitForRows(sellerList, 2);
        assertEquals(buyerName, text(rowOf(sellerList, 0), R.id.conversation_user_username));
    }

    // The archived list: swipe unarchives, long-press deletes.
    @Test
    public void archivedListUnarchivesAndDeletes() throws Exception {
        ParseObject bike = createProduct("Bicicleta");
        ParseObject lamp = createProduct("Luminária");
        ParseUser.become(buyerToken);
        final String bikeConversation = createConversation(bike);
        final String lampConversation = createConversation(lamp);
        // The seller archives the lamp conversation on his side (user_to): the buyer's side stays.
        HTTPHelper.POST(STATUS_URL + lampConversation + "/to/status/2", "");
        assertEquals(1, fetchConversation(lampConversation).getInt("status_from"));
        // The buyer archives both, so his archived list holds two rows.
        HTTPHelper.POST(STATUS_URL + bikeConversation + "/from/status/2", "");
        HTTPHelper.POST(STATUS_URL + lampConversation + "/from/status/2", "");
        // The new message puts the bicycle first in the archived list.
        postAs(seller, buyer, bikeConversation, "Ainda quer a bicicleta?");

        final UserArchiviedMessagesListActivity archived = open(UserArchiviedMessagesListActivity.class, null);
        final ListView listView = (ListView) archived.findViewById(R.id.container_conversations);
        waitForRows(listView, 2);
        assertEquals(StringsUtil.truncaTexto("Bicicleta " + run), text(rowOf(listView, 0), R.id.conversation_user_product));

        // In the archived list a swipe sets the buyer's side back to 1.
        swipe(listView, 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fetchConversation(bikeConversation).getInt("status_from") == 1;
            }
        });
        assertEquals(1, listView.getAdapter().getCount());

        listView.getOnItemLongClickListener().onItemLongClick(listView, rowOf(listView, 0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return fetchConversation(lampConversation).getInt("status_from") == 3;
            }
        });
        // Deleting sets 3 on the buyer's side; the seller's side keeps the 2 he set above.
        assertEquals(2, fetchConversation(lampConversation).getInt("status_to"));

        // The unarchived conversation is back in the main list.
        final UserMessagesListActivity list = open(UserMessagesListActivity.class, null);
        ListView main = (ListView) list.findViewById(R.id.container_conversations);
        waitForRows(main, 1);
        assertEquals(StringsUtil.truncaTexto("Bicicleta " + run), text(rowOf(main, 0), R.id.conversation_user_product));
    }

    // android-async-http 1.4.4 holds a response handler only weakly while its reply waits in the
    // main queue: a garbage collection then loses neither the badge count nor the chat history.
    @Test
    public void repliesWaitingInTheMainQueueSurviveAGarbageCollection() throws Exception {
        ParseObject product = createProduct("Cadeira");
        ParseUser.become(buyerToken);
        final String conversationId = createConversation(product);
        postAs(buyer, seller, conversationId, "Ainda tem a cadeira?");
        ParseUser.become(sellerToken);

        // Starts the count request whose reply must still reach the badge after the collection
        // below.
        BadgeManager.getInstance(app).getUnreadMessageCount();
        assertTrue(MainLooperWait.collectWhileAReplyWaits());
        waitForBadge(1);

        final MessagesActivity chat = open(MessagesActivity.class, sellerIntent(product, conversationId));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chat.messagesAdapter != null;
            }
        });
        // Lets the first history load finish before the screen is loaded again.
        idle(1000);
        // The adapter is rebuilt after each load, so a new instance shows the second load was
        // delivered.
        final Object shown = chat.messagesAdapter;
        chat.init(conversationId);
        assertTrue(MainLooperWait.collectWhileAReplyWaits());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chat.messagesAdapter != shown;
            }
        });
        assertEquals("Ainda tem a cadeira?", chat.messageList.get(0).getMessage());
    }

    // --- the app's own ways in ---

    private Intent pressChatOnDetail(ParseObject product) throws Exception {
        // Builds the list item the detail screen takes, owned by the seller, so the chat button
        // addresses him.
        Products item = new Products(product.getObjectId(), product.getString("name"), new Category2(3), "150", "BRL",
                new Date(), null, 1.0, 1, "km", 0, 0, "R$ 150");
        item.setUserId(seller.getObjectId());
        ProductActivity2 detail = open(ProductActivity2.class, ProductActivity2.getStartIntent(app, item, "test"));
        detail.findViewById(R.id.action_chat).performClick();
        // A one-element array carries the intent out of the anonymous callable.
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Other starts on the queue are popped and dropped until one targets
                // MessagesActivity.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && MessagesActivity.class.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** The create call as ProductsAdapter/ProductActivity2 make it, as the current user (buyer). */
    private String createConversation(ParseObject product) throws Exception {
        // Builds the same create body the app sends, addressed to the seller for this product.
        String body = MessagesActivity.getConversation(seller.getObjectId(), product.getObjectId(), null);
        String reply = HTTPHelper.POST(CREATE_URL, body);
        assertNotNull(reply);
        return new JSONObject(reply).getString("objectId");
    }

    /**
     * Buyer-side extras as the detail screen passes them, plus user_to_objectId.
     */
    private Intent buyerIntent(ParseObject product, String conversationId) {
        Intent intent = new Intent(app, MessagesActivity.class);
        intent.putExtra("conversationId", conversationId);
        intent.putExtra("productName", product.getString("name"));
        intent.putExtra("productId", product.getObjectId());
        intent.putExtra("userFrom", true);
        intent.putExtra("user_to_objectId", seller.getObjectId());
        intent.putExtra("toId", seller.getObjectId());
        intent.putExtra("userTo", false);
        intent.putExtra("productPrice", "150");
        return intent;
    }

    /**
     * Seller-side extras: userTo true, toId pointing at the buyer and no userFrom.
     */
    private Intent sellerIntent(ParseObject product, String conversationId) {
        Intent intent = new Intent(app, MessagesActivity.class);
        intent.putExtra("conversationId", conversationId);
        intent.putExtra("productName", product.getString("name"));
        intent.putExtra("productId", product.getObjectId());
        intent.putExtra("productPrice", "150");
        intent.putExtra("userTo", true);
        intent.putExtra("toId", buyer.getObjectId());
        return intent;
    }

    /**
     * Writes through the chat service directly, with only the users' objectIds set, as if sent
     * from another device.
     */
    private void postAs(ParseUser from, ParseUser to, String conversationId, String text) {
        Message message = new Message();
        message.setUser_from(chatUser(from));
        message.setUser_to(chatUser(to));
        message.setMessage(text);
        assertNotNull(HTTPHelper.POST(WRITE_URL + conversationId, new Gson().toJson(message)));
    }

    private static User chatUser(ParseUser user) {
        User chatUser = new User();
        chatUser.setObjectId(user.getObjectId());
        return chatUser;
    }

    private void typeAndSend(MessagesActivity chat, String text) {
        // The activity's own input field (the rows of the list use the same id for their text).
        chat.message.setText(text);
        chat.findViewById(R.id.chat_tv_send_message).performClick();
    }

    /**
     * Holds when the list has exactly count entries and the last is sent; with count 2 and three
     * rows it keeps waiting.
     */
    private void waitForSent(final MessagesActivity chat, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Boolean.TRUE.equals keeps a null sent from passing.
                return chat.messageList.size() == count && Boolean.TRUE.equals(chat.messageList.get(count - 1).sent);
            }
        });
    }

    private void waitForFailed(final MessagesActivity chat, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chat.messageList.size() == count && Boolean.FALSE.equals(chat.messageList.get(count - 1).sent);
            }
        });
    }

    /**
     * Reads the unread count through BadgeManager on every pass of the wait.
     */
    private void waitForBadge(final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BadgeManager.getInstance(app).getUnreadMessageCount() == count;
            }
        });
    }

    private View rowView(MessagesActivity chat, int position) {
        RecyclerView recycler = (RecyclerView) chat.findViewById(R.id.container_messages);
        // Scrolling first makes the recycler bind the row, and the short idle lets layout run, so
        // the holder below exists; a missing holder fails with the row's position.
        recycler.scrollToPosition(position);
        idle(100);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private String timeAgoText(MessagesActivity chat, int position) {
        return text(rowView(chat, position), R.id.message_content_time_ago);
    }

    private void waitForRows(final ListView listView, final int count) throws Exception {
        try {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    // The adapter count alone is not enough: rows must also be laid out as
                    // children for rowOf and the touch helpers.
                    return listView.getAdapter() != null && listView.getAdapter().getCount() == count
                            && listView.getChildCount() == count;
                }
            });
        } catch (AssertionError e) {
            // On timeout the bare assertion is replaced with the counts seen, such as adapter 2
            // and shown 0.
            throw new AssertionError("rows: adapter " + (listView.getAdapter() == null ? "none" : listView.getAdapter().getCount())
                    + ", shown " + listView.getChildCount() + ", expected " + count);
        }
    }

    private View rowOf(ListView listView, int position) {
        // Children are indexed from the first visible row, so position 3 with first visible 1 is
        // child 2; a row off screen gives null.
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void swipe(ListView listView, int position) {
        View row = rowOf(listView, position);
        // Touches are aimed at the vertical middle of the row.
        float y = row.getTop() + row.getHeight() / 2f;
        float width = listView.getWidth();
        long down = SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Eight moves 10 ms apart spread the drag over 80% of the list width; with width 480 the
        // finger goes from 10 to 394 in steps of 48.
        for (int i = 1; i <= 8; i++) {
            listView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    10 + width * 0.8f * i / 8, y, 0));
        }
        // The lift comes 90 ms after the press, at the end of the drag.
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, 10 + width * 0.8f, y, 0));
    }

    private void tap(ListView listView, int position) {
        View row = rowOf(listView, position);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A press and lift 20 ms apart at the same point, with no move between them.
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 20, y, 0));
    }

    // --- setup and waiting ---

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // Each opened activity is registered for teardown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Signs up, which makes the new user current, then saves the avatar before attaching it and
     * saves the user again.
     */
    private static ParseUser signUp(String username, String publicName) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(PASSWORD);
        user.setEmail(username + "@exemplo.com.br");
        user.put("username_public", publicName);
        user.signUp();
        // A profile photo, which the conversation rows show for the other user.
        ParseFile avatar = new ParseFile("avatar.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        avatar.save();
        user.put("avatar", avatar);
        user.save();
        return user;
    }

    /** A product of the seller, with a photo, as the posting screens save it. */
    private ParseObject createProduct(String name) throws Exception {
        // Products are saved as the seller, who stays current afterwards.
        ParseUser.become(sellerToken);
        ParseFile photo = new ParseFile("image_0.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        photo.save();
        ParseObject product = new ParseObject("Products");
        // The run suffix keeps names unique; the tests compare against name + " " + run.
        product.put("name", name + " " + run);
        product.put("description", "Em ótimo estado");
        product.put("price", 150.0);
        product.put("currency", "BRL");
        product.put("category_id", 3);
        product.put("status", 1);
        product.put("user", seller);
        product.put("user_id", seller.getObjectId());
        // A fixed location for the product's coordinates.
        product.put("gpscoords", new ParseGeoPoint(-23.55, -46.63));
        product.put("image_0", photo);
        product.save();
        return product;
    }

    private ParseObject fetchConversation(String id) throws Exception {
        // get fails with an exception when no conversation has this id.
        return ParseQuery.getQuery("Conversations").get(id);
    }

    /** Ends the session on the server (a logout elsewhere), keeping the app's current user. */
    private static void revokeSession(String sessionToken) throws Exception {
        // Calls the Parse server's logout with the given session token, so later calls by the app
        // with that token fail.
        HttpURLConnection connection = (HttpURLConnection) new URL(app().getString(R.string.parse_server_url) + "logout").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Parse-Application-Id", app().getString(R.string.parse_app_id));
        connection.setRequestProperty("X-Parse-Client-Key", app().getString(R.string.parse_client_key));
        connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
        // Opening and closing the output stream sends the POST with an empty body.
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        // Only a 200 reply counts as a revoked session.
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * Static access for the static helpers, which cannot read the app field.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets millis of the app's time pass, with as much real time for the network. */
    private static void idle(long millis) {
        // Runs in 100 ms steps, rounded up: millis 250 runs steps at 0, 100 and 200, so 300 ms
        // pass.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is in real time; the condition is checked before any idling, so one that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 60 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each pass moves the main looper 100 ms but sleeps only 50 ms, so app time runs ahead
            // of real time while replies arrive on their own threads.
            Thread.sleep(50);
        }
    }
}
