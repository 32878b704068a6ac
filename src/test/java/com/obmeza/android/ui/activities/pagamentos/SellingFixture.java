package com.obmeza.android.ui.activities.pagamentos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.ui.activities.MyDealsActivity;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static com.obmeza.android.ui.activities.pagamentos.Buying.frame;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Data of the selling tests as the app and the buying leave it: users signed up through
 * Parse, a product with a photo, Purchase and Wallet rows written with the master key (the card
 * processor never approves: a paid purchase is made here only), and the small moves of a user on
 * the screens (rows, dialogs).
 */
final class SellingFixture {

    static final String PASSWORD = "segredo123";

    /** The session of each user signed up here: a user object loses its token once another logs in. */
    private static final java.util.Map<String, String> SESSIONS = new java.util.HashMap<String, String>();

    private SellingFixture() {
    }

    /** The buyer's only purchase opened from "Minhas Compras": the hand-over screen. */
    static InHandsPurchaseActivity handOverFromMyPurchases() throws Exception {
        MyDealsActivity deals = Robolectric.buildActivity(MyDealsActivity.class).setup().get();
        rows(deals, R.id.recycler_sales_deals, 1);
        return Robolectric.buildActivity(InHandsPurchaseActivity.class, tapRow(deals, R.id.recycler_sales_deals, 0)).setup().get();
    }

    /** A registered user with a public name; he is the current user afterwards. */
    static ParseUser signUp(String role) throws Exception {
        ParseUser user = new ParseUser();
        String name = role + System.nanoTime();
        user.setUsername(name);
        user.setPassword(PASSWORD);
        user.setEmail(name + "@example.com");
        user.put("username_public", role.substring(0, 1).toUpperCase() + role.substring(1) + " " + name.substring(name.length() - 4));
        user.signUp();
        SESSIONS.put(user.getObjectId(), user.getSessionToken());
        return user;
    }

    static void actAs(ParseUser user) throws Exception {
        ParseUser.become(SESSIONS.get(user.getObjectId()));
    }

    /** A product of the current user with one photo, shipped by Correios and/or handed over in person. */
    static ParseObject product(String name, double price, boolean shipment, boolean inHands) throws Exception {
        ParseUser seller = ParseUser.getCurrentUser();
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        ParseFile photo = new ParseFile("foto.png", bytes.toByteArray());
        photo.save();
        ParseObject product = new ParseObject("Products");
        product.put("name", name);
        product.put("description", "Em ótimo estado");
        product.put("category_id", 1);
        product.put("price", price);
        product.put("currency", "BRL");
        product.put("status", 1);
        product.put("user", seller);
        product.put("user_id", seller.getObjectId());
        product.put("shipment", shipment);
        product.put("paymentWithoutShipment", inHands);
        product.put("image_0", photo);
        product.save();
        return product;
    }

    /**
     * A purchase as the buying leaves it, in the given status (WAITING_SELLER_ACCEPT = paid, which
     * only a test may set), 15 % fee.
     */
    static String purchase(ParseUser buyer, ParseUser seller, ParseObject product, String status, boolean delivery,
                           JSONObject extra) throws Exception {
        double amount = product.getDouble("price");
        JSONObject fields = new JSONObject()
                .put("buyerId", buyer.getObjectId()).put("sellerId", seller.getObjectId())
                .put("productId", product.getObjectId()).put("amount", amount).put("status", status)
                .put("useDelivery", delivery).put("useBoleto", false).put("installments", 1)
                .put("sellerFee", 15).put("globalFee", 0).put("amountForSeller", amount * 0.85)
                .put("buyerName", buyer.getString("username_public"))
                .put("sellerName", seller.getString("username_public"));
        if (delivery) {
            fields.put("address", new JSONObject().put("name", buyer.getString("username_public"))
                    .put("street", "Rua do Ouvidor").put("streetNumber", "50").put("complement", "sala 3")
                    .put("postalCode", "20040030").put("city", "Rio de Janeiro"));
        }
        if (extra != null) {
            for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, extra.get(key));
            }
        }
        return ParseMaster.create("Purchase", fields);
    }

    /** The seller's wallet as ShippingInfo leaves it, with a balance. */
    static void wallet(ParseUser seller, double amount) throws Exception {
        ParseMaster.create("Wallet", new JSONObject().put("userId", seller.getObjectId()).put("status", "DONE")
                .put("amount", amount).put("taxDocumentNumber", "52998224725").put("email", seller.getEmail())
                .put("sellerName", "Loja " + seller.getString("username_public")).put("postalCode", "01310100")
                .put("street", "Avenida Paulista").put("streetNumber", "1000").put("city", "São Paulo").put("state", "SP"));
    }

    static JSONObject row(String className, String objectId) throws Exception {
        return ParseMaster.get(className, objectId);
    }

    static double balance(ParseUser seller) throws Exception {
        return ParseMaster.find("Wallet", new JSONObject().put("userId", seller.getObjectId()))
                .getJSONObject(0).getDouble("amount");
    }

    /** A call of the REST stand-in as the user's app would make it: status and body. */
    static String[] post(String path, ParseUser as, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("SessionToken", SESSIONS.get(as.getObjectId()));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write((json == null ? "" : json).getBytes("UTF-8"));
        out.close();
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        connection.disconnect();
        return new String[] {String.valueOf(status), body};
    }

    /**
     * Lays the screen out as the device would draw it (frames are paused), so tall that every row
     * of a list is on it.
     */
    static void layOut(Activity activity) {
        frame();
        View root = activity.getWindow().getDecorView();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        int height = display.heightPixels * 40;
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, height);
    }

    static int rows(final Activity activity, final int listId, final int count) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(listId);
        waitFor(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                layOut(activity);
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
        layOut(activity);
        return list.getChildCount();
    }

    /** Taps the row at position (the lists are newest first); the screen it starts, or null. */
    static Intent tapRow(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        layOut(activity);
        list.getChildAt(position).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static String rowText(Activity activity, int listId, int position, int textId) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
    }

    /** Waits for the seller dialog (DialogSucess / DialogError) with the title and answers it. */
    static Dialog waitForDialog(final String title) throws Exception {
        final Dialog[] found = new Dialog[1];
        waitFor("the dialog " + title, new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView titleView = dialog == null ? null : (TextView) dialog.findViewById(R.id.title);
                if (dialog != null && dialog.isShowing() && titleView != null && title.equals(titleView.getText().toString())) {
                    found[0] = dialog;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
