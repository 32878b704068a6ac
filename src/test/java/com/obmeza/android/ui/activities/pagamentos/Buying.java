package com.obmeza.android.ui.activities.pagamentos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.dialog.pagamentos.seller.DialogError;
import com.obmeza.android.models.Products;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the buying tests: a seller's product with online payment, the buyer, waits. */
final class Buying {

    static final String CPF = "52998224725";

    private Buying() {
    }

    static ParseUser signUp(String publicName) throws Exception {
        ParseUser user = new ParseUser();
        String name = "buying" + System.nanoTime();
        user.setUsername(name);
        user.setPassword("senha-" + name);
        user.setEmail(name + "@example.com");
        user.put("username_public", publicName);
        user.signUp();
        return user;
    }

    /**
     * A seller posts a product with a photo and online payment (Correios and in hands), then a
     * buyer signs up; answers the product as the home's shipping tab lists it.
     */
    static Products productOfANewSeller(String name, double price) throws Exception {
        ParseUser seller = signUp("Vendedora " + System.nanoTime() % 1000);
        SellingFixture.product(name, price, true, true);
        signUp("Comprador " + System.nanoTime() % 1000);
        JSONArray listed = new JSONObject(get("http://api.marketplace.example/v1/api/list?user_object_id=" + seller.getObjectId()))
                .getJSONArray("data");
        return Products.createProduct(listed.getJSONObject(0), null, null, RuntimeEnvironment.getApplication());
    }

    /** The buyer's wallet, as BuyerPay's creation leaves it. */
    static void walletOfTheBuyer() throws Exception {
        ParseUser buyer = ParseUser.getCurrentUser();
        ParseMaster.create("Wallet", new JSONObject().put("userId", buyer.getObjectId()).put("email", buyer.getEmail())
                .put("name", buyer.getString("username_public")).put("taxDocumentNumber", CPF)
                .put("status", "GOT_BUYER").put("amount", 0));
    }

    /** A card kept in the buyer's wallet, as the card form's POST leaves it. */
    static String savedCard(String lastDigits, String operator) throws Exception {
        return ParseMaster.create("Card", new JSONObject().put("walletUserId", ParseUser.getCurrentUser().getObjectId())
                .put("lastDigits", lastDigits).put("operator", operator).put("provider", "processador-local").put("token", "t" + System.nanoTime()));
    }

    /** ShippingActivity as the product's buy button starts it; picks the option and continues. */
    static Intent chooseDelivery(Products product, boolean correios) {
        ShippingActivity shipping = Robolectric.buildActivity(ShippingActivity.class,
                ShippingActivity.getStartIntent(RuntimeEnvironment.getApplication(), product)).setup().get();
        shipping.findViewById(correios ? R.id.compound_correios : R.id.compound_in_hands).performClick();
        click(shipping.findViewById(R.id.button_shipping_continue));
        Intent next = shadowOf(shipping).getNextStartedActivityForResult().intent;
        assertTrue(next.getComponent().getClassName().endsWith("BuyerPay"));
        return next;
    }

    /**
     * Taps a view. ButterKnife's buttons take the next tap only after a frame ran (the window is
     * attached then): with paused frames, the clock is moved on a frame before and after.
     */
    static void click(View view) {
        frame();
        view.performClick();
        frame();
    }

    static void frame() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Types into a field one character at a time, as the keyboard does. */
    static void type(EditText field, String text) {
        field.requestFocus();
        for (int i = 0; i < text.length(); i++) {
            field.getText().append(text.charAt(i));
        }
    }

    static Intent waitForStarted(final Activity from, final Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits until the screen's loading dialog is gone (its request answered). */
    static void waitForLoading() throws Exception {
        waitFor("the loading dialog to close", new Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog == null || !dialog.isShowing();
            }
        });
    }

    /** Waits for DialogError with the description and answers its text. */
    static void waitForErrorDialog(final String description) throws Exception {
        waitFor("the error dialog: " + description, new Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof DialogError && dialog.isShowing()
                        && ((TextView) dialog.findViewById(R.id.description)).getText().toString().contains(description);
            }
        });
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        assertTrue("timed out waiting for " + what, MainLooperWait.until(condition));
    }

    static JSONObject onlyRow(String className, String field, String value) throws Exception {
        JSONArray rows = ParseMaster.find(className, new JSONObject().put(field, value));
        assertTrue(className + " rows: " + rows, rows.length() == 1);
        return rows.getJSONObject(0);
    }

    static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Saves the screen as a PNG under target/screens, the way StartApp does. */
    static void saveScreen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics display = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", "buying-" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        assertNotNull(file);
    }
}
