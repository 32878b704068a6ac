package com.obmeza.android.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.models.Products;
import com.obmeza.android.ui.adapters.ProductsAdapter;
import com.obmeza.android.ui.fragments.ProductListFragment;
import com.nineoldandroids.animation.ValueAnimator;
import com.parse.ParseFile;

import butterknife.internal.DebouncingOnClickListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product detail's test data and its way in, as a user goes: sellers and products seeded on
 * Parse at a place of their own where the device is, and the detail opened by a tap on the
 * product in the home grid ("POR PERTO" tab).
 */
final class ProductDetailFixture {

    final String tag = "detail" + System.nanoTime();
    final double latitude;
    final double longitude;
    ProductListingActivity home;
    Intent gridTap;
    /** Username of the last seller made (password "segredo"). */
    String sellerUsername;

    ProductDetailFixture() throws Exception {
        // ButterKnife's click debounce is a static flag turned on again by a runnable posted to the
        // main looper; a test that ended right after a click leaves it off for the next test in
        // this JVM, where a new app process would start with it on.
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        // The same for the running animations of nineoldandroids, listed per thread: one that an
        // earlier test left has lost its next frame with that test's messages, and while one is
        // listed a new animation gets no frames (the dialog's rotation then never ends).
        ValueAnimator.clearAllAnimations();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = NewDevice.somewhereNew(false);
        latitude = here.getLatitude();
        longitude = here.getLongitude();
    }

    /** A one-colour PNG saved as a Parse file, as the field JSON of a row. */
    static JSONObject picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseFile file = new ParseFile(name + ".png", png.toByteArray());
        file.save();
        return new JSONObject().put("__type", "File").put("name", file.getName()).put("url", file.getUrl());
    }

    /** A seller with an avatar; rating is the average of one buyer's review (type 2). */
    String seller(String name, int rating) throws Exception {
        sellerUsername = tag + name.replace(" ", "") + "@seller.example";
        String id = ParseMaster.create("_User", new JSONObject().put("username", sellerUsername)
                .put("password", "segredo").put("username_public", name).put("avatar", picture("avatar", 0xff3366cc)));
        ParseMaster.create("Review", new JSONObject().put("target", ParseMaster.pointer("_User", id))
                .put("type", 2).put("rating", rating).put("comment", "Ótimo vendedor"));
        return id;
    }

    /** A product of the seller right where the device is, with photos of the given colours. */
    String product(String sellerId, String name, double price, boolean shipment, int... colors) throws Exception {
        JSONObject fields = new JSONObject()
                .put("name", name).put("name_dirify", name).put("description", "Pouco uso, na caixa")
                .put("category_id", 13).put("price", price).put("currency", "BRL")
                .put("status", 1).put("processed", false)
                .put("user", ParseMaster.pointer("_User", sellerId)).put("user_id", sellerId)
                .put("language_code", "pt").put("gpscoords", ParseMaster.geoPoint(latitude + 0.01, longitude))
                .put("city", "Campinas").put("country_code", "BR").put("platform", "android")
                .put("shipment", shipment).put("paymentWithoutShipment", false);
        for (int i = 0; i < colors.length; i++) {
            fields.put("image_" + i, picture("foto" + i, colors[i]));
        }
        return ParseMaster.create("Products", fields);
    }

    /** A vote of another user on the product. */
    void vote(String productId, boolean like) throws Exception {
        String voter = ParseMaster.create("_User", new JSONObject().put("username", "voter" + System.nanoTime() + "@x.example")
                .put("password", "segredo"));
        ParseMaster.create("ProductVotes", new JSONObject().put("user", ParseMaster.pointer("_User", voter))
                .put("product", ParseMaster.pointer("Products", productId)).put("like", like));
    }

    /** Opens the app at the listing, taps the product in the near-me grid and opens the detail it starts. */
    ProductActivity2 openFromHome(final String productId) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ui.activities.SplashFullscreenActivity", Context.MODE_PRIVATE)
                .edit().putString("firstTime", "yes").commit();
        Robolectric.buildActivity(SplashFullscreenActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        home = Robolectric.buildActivity(ProductListingActivity.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ProductListingActivity.mTabsLinearLayout.getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ProductListFragment near = home.homeAdapter.getRegisteredFragment(1);
        final int[] position = {-1};
        assertTrue("the product is not in the grid", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<Products> shown = products(near);
                for (int i = 0; i < shown.size(); i++) {
                    if (productId.equals(shown.get(i).getObjectId())) {
                        position[0] = i;
                    }
                }
                return position[0] >= 0;
            }
        }));
        near.recyclerView.scrollToPosition(position[0]);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder cell = near.recyclerView.findViewHolderForAdapterPosition(position[0]);
        assertNotNull(cell);
        cell.itemView.findViewById(R.id.main_product_image).performClick();
        ShadowActivity.IntentForResult started = started(home, ProductActivity2.class.getName());
        assertEquals(619, started.requestCode);
        assertEquals(position[0], started.intent.getIntExtra("adapter-position", -1));
        gridTap = started.intent;
        return Robolectric.buildActivity(ProductActivity2.class, gridTap).setup().get();
    }

    /**
     * The next screen started (for a result or not) whose class or action is the given name; waits
     * for it while the main looper runs.
     */
    static ShadowActivity.IntentForResult started(final Activity from, final String name) throws Exception {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        final StringBuilder seen = new StringBuilder();
        MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowActivity.IntentForResult next;
                while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                    Intent intent = next.intent;
                    seen.append(' ').append(intent);
                    if (name.equals(intent.getAction())
                            || (intent.getComponent() != null && name.equals(intent.getComponent().getClassName()))) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        if (found[0] == null) {
            throw new AssertionError(name + " was not started; started:" + seen);
        }
        return found[0];
    }

    /** A tap as a user gives it: the main looper runs on after it (ButterKnife's debounce ends). */
    static void tap(View view) {
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static List<Products> products(ProductListFragment fragment) throws Exception {
        Field field = ProductsAdapter.class.getDeclaredField("products");
        field.setAccessible(true);
        return (List<Products>) field.get(fragment.adapter);
    }
}
