package com.obmeza.android.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.ParseMaster;
import com.google.gson.Gson;
import com.obmeza.android.R;
import com.obmeza.android.dialog.ReviewDialog;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.ui.activities.pagamentos.InHandsPurchaseActivity;
import butterknife.internal.DebouncingOnClickListener;

import com.parse.Parse;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obmeza.android.utils.Utils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the notification tests share: a registered user of their own (the current user), the other
 * side of the deals, rows the servers would have written (through Parse with the master key), and
 * the inbox opened from the drawer of the listing.
 */
final class Inbox {

    private static boolean queueRebuilt;

    final long run = System.nanoTime();
    final ParseUser me;
    final String otherId;
    final String otherName = "Outro " + run;

    Inbox() throws Exception {
        grantNetworkState();
        // ButterKnife takes one click per frame through a static flag that a post to the main
        // looper turns on again; a test that ended right after such a click leaves it off.
        Field oneClick = DebouncingOnClickListener.class.getDeclaredField("enabled");
        oneClick.setAccessible(true);
        oneClick.set(null, true);
        NewDevice.start();
        ParseUser user = new ParseUser();
        user.setUsername("notificacoes-" + run);
        user.setPassword("segredo-123");
        user.setEmail("notificacoes-" + run + "@exemplo.com.br");
        user.put("username_public", "Eu " + run);
        user.signUp();
        me = user;
        otherId = user("outro", otherName);
    }

    /**
     * A device grants ACCESS_NETWORK_STATE (in the manifest) at install; here the test grants it,
     * after Parse built its saveEventually queue in the first test's Application without it, a queue
     * that then never sends. Dropped once per JVM, so that Parse builds it again with the grant.
     */
    static synchronized void grantNetworkState() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        if (!queueRebuilt) {
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            queueRebuilt = true;
        }
    }

    String user(String prefix, String publicName) throws Exception {
        return ParseMaster.create("_User", new JSONObject().put("username", prefix + "-" + run + "-" + System.nanoTime())
                .put("password", "segredo-123").put("username_public", publicName));
    }

    String product(String ownerId, String name) throws Exception {
        return ParseMaster.create("Products", new JSONObject().put("name", name).put("description", "Em ótimo estado")
                .put("price", 150.0).put("currency", "BRL").put("category_id", 3).put("status", 1)
                .put("user", ParseMaster.pointer("_User", ownerId)).put("user_id", ownerId)
                .put("gpscoords", ParseMaster.geoPoint(-23.55, -46.63)));
    }

    /** An unread notification of the given type for me, from the other user unless fields say otherwise. */
    String notification(int type, JSONObject fields) throws Exception {
        // One millisecond apart at least, so that their order by creation is certain.
        Thread.sleep(5);
        JSONObject row = new JSONObject().put("type", type).put("read", false)
                .put("receiver", ParseMaster.pointer("_User", me.getObjectId()))
                .put("sender", ParseMaster.pointer("_User", otherId));
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (fields.isNull(key)) {
                row.remove(key);
            } else {
                row.put(key, fields.get(key));
            }
        }
        return ParseMaster.create("Notification", row);
    }

    /** Type 1: the other side of a deal reviewed me (Review type 1) about a product of theirs. */
    String reviewNotification(String productId) throws Exception {
        String reviewId = ParseMaster.create("Review", new JSONObject().put("type", 1).put("rating", 5)
                .put("comment", "Comprador pontual").put("platform", "android")
                .put("reviewer", ParseMaster.pointer("_User", otherId))
                .put("target", ParseMaster.pointer("_User", me.getObjectId()))
                .put("product", ParseMaster.pointer("Products", productId)));
        return notification(1, new JSONObject().put("review", ParseMaster.pointer("Review", reviewId))
                .put("text", "Avalie o vendedor da sua compra"));
    }

    /** Type 3: my ad past its expiry days, with its retirement row. */
    String expiryNotification(String productId) throws Exception {
        String retirementId = ParseMaster.create("Retirement", new JSONObject().put("productObjectId", productId)
                .put("product", ParseMaster.pointer("Products", productId)).put("status", 0));
        return notification(3, new JSONObject().put("retirement", ParseMaster.pointer("Retirement", retirementId))
                .put("sender", JSONObject.NULL).put("text", "Seu anúncio expirou"));
    }

    /** Type 45: the NPS campaign of the seed, sent by the app to me (sender = receiver). */
    String npsNotification(String npsId) throws Exception {
        return notification(45, new JSONObject().put("sender", ParseMaster.pointer("_User", me.getObjectId()))
                .put("nps_id", npsId).put("nps_date", "2026-12-01").put("user_profile", "vendedor")
                .put("title", "Sua opinião sobre o Obmeza").put("text", "Responda nossa pesquisa"));
    }

    /** The listing, then its drawer's "Notificações" item, as a user opens the inbox. */
    NotificationTabActivity open() throws Exception {
        ProductListingActivity home = Robolectric.buildActivity(ProductListingActivity.class).setup().get();
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the listing itself opened
        }
        // The drawer's list is the root of the drawer fragment, which takes the fragment's id.
        RecyclerView drawer = (RecyclerView) home.findViewById(R.id.fragment_drawer);
        View item = null;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (hasText(drawer.getChildAt(i), home.getString(R.string.drawer_menu_notifications))) {
                item = drawer.getChildAt(i);
            }
        }
        item.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationTabActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationTabActivity.class, next).setup().get();
    }

    static ListView rows(final NotificationTabActivity inbox, final int count) throws Exception {
        final ListView list = (ListView) inbox.findViewById(R.id.listNotifications);
        assertTrue("rows: " + count, MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count
                        && (count == 0 || list.getChildCount() > 0);
            }
        }));
        return list;
    }

    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static JSONObject row(String className, String objectId) throws Exception {
        return ParseMaster.get(className, objectId);
    }

    /** Waits until the row of className holds value under key. */
    static void waitFor(final String className, final String objectId, final String key, final Object value) throws Exception {
        assertTrue(className + "." + key + " = " + value, MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject row = ParseMaster.get(className, objectId);
                return row.has(key) && String.valueOf(value).equals(String.valueOf(row.get(key)));
            }
        }));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static Activity started(Class<? extends Activity> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** A conversation of a buyer with me about a product (as the chat creates it). */
    String conversation(String productId, String buyerId) throws Exception {
        return ParseMaster.create("Conversations", new JSONObject().put("product", ParseMaster.pointer("Products", productId))
                .put("user_from", ParseMaster.pointer("_User", buyerId)).put("user_to", ParseMaster.pointer("_User", me.getObjectId()))
                .put("status_from", 1).put("status_to", 1));
    }

    /** A shipping deal in which I buy the product from the other user. */
    String shippingDeal(String productId) throws Exception {
        Thread.sleep(5);
        return ParseMaster.create("ShippingDeals", new JSONObject().put("product", ParseMaster.pointer("Products", productId))
                .put("buyer", ParseMaster.pointer("_User", me.getObjectId())).put("seller", ParseMaster.pointer("_User", otherId)));
    }

    /** The in-hands purchase screen of my purchase of the other user's product, as the buyer. */
    InHandsPurchaseActivity inHandsPurchase(String productId) throws Exception {
        Purchase purchase = new Gson().fromJson(new JSONObject().put("objectId", "compra-" + run).put("productId", productId)
                .put("buyerId", me.getObjectId()).put("status", "WAITING_SELLER_ACCEPT").put("amount", 150.0).put("globalFee", 10)
                .put("seller", new JSONObject().put("userId", otherId).put("name", otherName))
                .put("buyer", new JSONObject().put("userId", me.getObjectId()).put("name", "Eu " + run))
                .put("product", new JSONObject().put("objectId", productId).put("name", "Produto " + run).put("price", 150.0)
                        .put("categoryId", 3)).toString(), Purchase.class);
        Products product = Utils.productFromParseToExtra(ParseQuery.getQuery("Products").get(productId));
        product.setImages(Collections.singletonList("http://img.app-backend.example/" + productId + ".jpg"));
        return Robolectric.buildActivity(InHandsPurchaseActivity.class,
                InHandsPurchaseActivity.getStartIntent(RuntimeEnvironment.getApplication(), purchase, product, false)).setup().get();
    }

    /** ReviewDialog as InHandsPurchaseActivity opens it once the buyer confirmed the receipt. */
    static ReviewDialog showReviewDialog(InHandsPurchaseActivity screen) {
        Purchase purchase = (Purchase) screen.getIntent().getSerializableExtra("purchase");
        ReviewDialog dialog = ReviewDialog.newInstance(purchase, true);
        dialog.setCancelable(false);
        dialog.setDialogDismissCallback(screen);
        dialog.show(screen.getFragmentManager(), ReviewDialog.TAG);
        idle();
        return dialog;
    }

    /** The first row of className matching where, once there is one. */
    static JSONObject first(final String className, final JSONObject where) throws Exception {
        assertTrue(className + " " + where, MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ParseMaster.find(className, where).length() > 0;
            }
        }));
        return ParseMaster.find(className, where).getJSONObject(0);
    }

    /** A finger's tap on a child of a list (down and up where it is). */
    static void touch(ViewGroup list, View child) {
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** On the NPS screen: waits for the scale, picks the score and sends it. */
    static void npsScore(final NpsActivity survey, int score) throws Exception {
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return survey.findViewById(R.id.radiogroup_nps_score) != null;
            }
        }));
        checkText(survey.findViewById(R.id.radiogroup_nps_score), String.valueOf(score));
        survey.findViewById(R.id.action_send).performClick();
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return survey.findViewById(R.id.radiogroup_nps_reason) != null;
            }
        }));
    }

    /** The reasons the NPS screen offers, in order. */
    static List<String> reasonOptions(NpsActivity survey) {
        RadioGroup group = (RadioGroup) survey.findViewById(R.id.radiogroup_nps_reason);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    static void checkText(View group, String text) {
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            View button = ((ViewGroup) group).getChildAt(i);
            if (text.equals(((RadioButton) button).getText().toString())) {
                button.performClick();
            }
        }
        idle();
    }
}
