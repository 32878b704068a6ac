/*
 * Test fixtures for the profile tests. The helpers write users, products, reviews and friend rows
 * straight to the backend through ParseMaster, then log in through the Parse SDK and open a user's
 * profile screen under Robolectric. They read the profile's tabs back out of its fragments and
 * product adapters, and render any activity to a PNG. The tests call them in that order: create
 * the data, log in, open the screen, poll with until or waitForTab, then save.
 */
package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.models.Products;
import com.obmeza.android.ui.adapters.ProductsAdapter;
import com.obmeza.android.ui.fragments.UserDetailProductListFragment;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Users, products and reviews of the profile tests, written through the master key as the app's
 * screens would have left them; screens of the profile tests saved as StartApp saves them.
 */
final class ProfileData {

    /**
     * Every account made by user gets this password, so logIn and the tests can sign in with only
     * the e-mail.
     */
    static final String PASSWORD = "segredo123";

    private ProfileData() {
    }

    /** A registered e-mail user (the e-mail is the username, as SignUpTask does); answers its id. */
    static String user(String email, String name, String city, boolean avatar) throws Exception {
        // The e-mail goes into both username and email, so logIn can pass the e-mail where Parse
        // expects the username.
        JSONObject fields = new JSONObject().put("username", email).put("email", email).put("password", PASSWORD)
                .put("username_public", name).put("city", city).put("zipcode", "01310-100").put("country_code", "BR");
        if (avatar) {
            // The avatar bytes are uploaded first, and the user row then points at that upload by
            // the name and url the files endpoint returned, in the "__type": "File" form.
            JSONObject file = new JSONObject(ParseMaster.request("POST", "/files/avatar.jpg", "{\"avatar\":true}"));
            fields.put("avatar", new JSONObject().put("__type", "File").put("name", file.getString("name"))
                    .put("url", file.getString("url")));
        }
        return ParseMaster.create("_User", fields);
    }

    /** Logs in as LoginManualActivity does. */
    static ParseUser logIn(String email) throws Exception {
        // Dropping the current user first means the session that follows belongs to this e-mail,
        // even when a test has already signed in as someone else.
        ParseUser.logOut();
        return ParseUser.logIn(email, PASSWORD);
    }

    /**
     * The tests pass status 1 for a product on sale and 3 for a sold one. The seller is stored
     * both as a _User pointer and as a plain user_id string.
     */
    static String product(String sellerId, String name, int status, double latitude, double longitude) throws Exception {
        return ParseMaster.create("Products", new JSONObject()
                .put("name", name).put("name_dirify", name).put("description", "Produto de teste " + name)
                .put("category_id", 13).put("price", 40).put("currency", "BRL").put("status", status)
                .put("user", ParseMaster.pointer("_User", sellerId)).put("user_id", sellerId)
                .put("language_code", "pt").put("gpscoords", ParseMaster.geoPoint(latitude, longitude))
                .put("city", "São Paulo").put("country_code", "BR").put("shipment", false));
    }

    /** A buyer's review of a seller (type 2) or a seller's of a buyer (type 1). */
    static void review(String reviewerId, String targetId, String productId, int type, int rating, String comment)
            throws Exception {
        ParseMaster.create("Review", new JSONObject().put("reviewer", ParseMaster.pointer("_User", reviewerId))
                .put("target", ParseMaster.pointer("_User", targetId)).put("product", ParseMaster.pointer("Products", productId))
                .put("type", type).put("rating", rating).put("comment", comment));
    }

    /**
     * Users that share a facebookId count as friends in common. The tests build that overlap by
     * giving two users rows with the same id.
     */
    static void facebookFriend(String userId, String facebookId, String name) throws Exception {
        ParseMaster.create("FacebookFriends", new JSONObject().put("userId", userId).put("facebookId", facebookId)
                .put("name", name).put("picture", "http://graph.facebook.example/" + facebookId + "/picture"));
    }

    /** The profile as a chat avatar opens it (MessageAdapter.loadImageIfNotMe). */
    static UserDetailsActivity openProfile(String userId) {
        // The profile id goes in under both "user_object_id" and "user". setup() then takes the
        // activity through create, start and resume, so its views exist on return.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserDetailsActivity.class)
                .putExtra("user_object_id", userId).putExtra("user", userId);
        return Robolectric.buildActivity(UserDetailsActivity.class, intent).setup().get();
    }

    /**
     * This hands back the boolean of MainLooperWait.until unchanged, and callers assert on it.
     */
    static boolean until(Callable<Boolean> condition) throws Exception {
        return MainLooperWait.until(condition);
    }

    /** The products one tab of the profile shows (0 selling, 1 sold, 2 favourites). */
    static List<Products> tab(UserDetailsActivity profile, int position) throws Exception {
        // Matching on the "tab_number" argument finds a tab wherever the pager placed it. The ==
        // comparison works because enum constants are single instances.
        for (android.support.v4.app.Fragment fragment : profile.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserDetailProductListFragment && fragment.getArguments() != null
                    && fragment.getArguments().getSerializable("tab_number") == UserDetailsActivity.Tabs.values()[position]) {
                return shown(((UserDetailProductListFragment) fragment).adapter);
            }
        }
        // Returning an empty list when the tab fragment does not exist yet lets waitForTab keep
        // polling instead of failing.
        return new ArrayList<Products>();
    }

    @SuppressWarnings("unchecked")
    static List<Products> shown(ProductsAdapter adapter) throws Exception {
        // The adapter's list is private, so it is read by reflection. Copying it into a new list
        // gives the caller a snapshot that later adapter updates do not touch.
        Field field = ProductsAdapter.class.getDeclaredField("products");
        field.setAccessible(true);
        return new ArrayList<Products>((List<Products>) field.get(adapter));
    }

    /**
     * Unlike tab, this returns the fragment itself, or null until the pager has created it.
     * Callers check for null before using its view.
     */
    static UserDetailProductListFragment tabFragment(UserDetailsActivity profile, int position) {
        for (android.support.v4.app.Fragment fragment : profile.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UserDetailProductListFragment
                    && fragment.getArguments().getSerializable("tab_number") == UserDetailsActivity.Tabs.values()[position]) {
                return (UserDetailProductListFragment) fragment;
            }
        }
        return null;
    }

    static void waitForTab(final UserDetailsActivity profile, final int position, final int count) throws Exception {
        assertTrue("tab " + position + " did not show " + count + " products", until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The check is at least count, not exactly count, so extra products in the tab
                // still pass.
                return tab(profile, position).size() >= count;
            }
        }));
    }

    /** Lays the screen out at the display's size and saves it to target/screens/NAME.png. */
    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        // EXACTLY specs force the decor view to the full display size. Under the tests'
        // w360dp-h640dp-xhdpi qualifiers that is 720 by 1280 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
        // Math.max(1, …) keeps Bitmap.createBitmap from throwing on a zero width or height if
        // layout left the root empty.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screens = new File("target/screens");
        // The mkdirs result is ignored because the folder may already exist from an earlier save.
        screens.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"));
        // The stream is closed in finally, so a failing compress does not leave the file open. The
        // quality of 100 has no effect on PNG output.
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
