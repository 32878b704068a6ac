/*
 * End-to-end tests of the profile screens against the running servers. Each test seeds fresh rows
 * through ProfileData and ParseMaster, logs in, and drives the activities under Robolectric. It
 * follows the intents each screen starts into the next activity and polls until asynchronous loads
 * land. Results are checked on views, toasts, result codes and backend rows, and most screens are
 * saved as PNGs along the way.
 */
package com.obmeza.android.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obmeza.android.NewDevice;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogFriends;
import com.obmeza.android.models.Products;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.obmeza.android.ui.activities.ProfileData.PASSWORD;
import static com.obmeza.android.ui.activities.ProfileData.logIn;
import static com.obmeza.android.ui.activities.ProfileData.openProfile;
import static com.obmeza.android.ui.activities.ProfileData.save;
import static com.obmeza.android.ui.activities.ProfileData.tab;
import static com.obmeza.android.ui.activities.ProfileData.until;
import static com.obmeza.android.ui.activities.ProfileData.user;
import static com.obmeza.android.ui.activities.ProfileData.waitForTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile jobs against the running servers: see a user (from the drawer or a chat avatar),
 * friends in common, block, reviews, and edit my profile, password and place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileTest {

    /**
     * Each test instance gets its own tag, so the accounts and product names it creates do not
     * collide with other tests or runs.
     */
    private final String tag = "perfil" + System.nanoTime();

    @Before
    public void setUp() {
        // Location permissions are granted before each test, so screens that ask for location go
        // on without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NewDevice.start();
    }

    private String email(String who) {
        return who + "." + tag + "@example.com";
    }

    /** A later start of the app (splash, then the listing), as HomeTest opens it. */
    private static ProductListingActivity openHome() throws Exception {
        // Setting "firstTime" to "yes" in the splash's preferences sends the splash down its
        // later-start path. The intent it starts then builds the listing.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui.activities.SplashFullscreenActivity", Context.MODE_PRIVATE)
                .edit().putString("firstTime", "yes").commit();
        Robolectric.buildActivity(SplashFullscreenActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ProductListingActivity home = Robolectric.buildActivity(ProductListingActivity.class, next).setup().get();
        // Idling the main looper runs the work the listing posted during setup before the test
        // touches it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each call checks the next
     * activity started after the previous one.
     */
    private static Intent nextStarted(Class<?> type) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void myProfileFromTheDrawerShowsMeMyTabsAndOpensAProductAndMyAvatar() throws Exception {
        String me = user(email("eu"), "Lúcia Perfil", "Curitiba", true);
        String other = user(email("outro"), "Outro Vendedor", "Recife", false);
        // The user gets one product on sale (status 1) and one sold (status 3). A favourite row
        // then links a third product, owned by another seller, so each of the three tabs should
        // hold exactly one item.
        String selling = ProfileData.product(me, tag + " a venda", 1, -25.43, -49.27);
        ProfileData.product(me, tag + " vendido", 3, -25.43, -49.27);
        String liked = ProfileData.product(other, tag + " curtido", 1, -8.11, -34.89);
        ParseMaster.create("UserFavoriteProducts", new JSONObject().put("user", ParseMaster.pointer("_User", me))
                .put("product", ParseMaster.pointer("Products", liked)));
        logIn(email("eu"));

        ProductListingActivity home = openHome();
        RecyclerView drawer = (RecyclerView) home.navigationDrawerFragment.getView();
        // The drawer is measured with unspecified specs and laid out by hand so the RecyclerView
        // creates view holders. Without this, findViewHolderForAdapterPosition returns null.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 1600);
        // The drawer's first row is the entry that opens the signed-in user's own profile.
        drawer.findViewHolderForAdapterPosition(0).itemView.performClick();
        final UserDetailsActivity profile = Robolectric.buildActivity(UserDetailsActivity.class,
                nextStarted(UserDetailsActivity.class)).setup().get();

        assertEquals("Lúcia Perfil", ((TextView) profile.findViewById(R.id.user_header_layout_right_username)).getText().toString());
        assertEquals("Curitiba", ((TextView) profile.findViewById(R.id.user_header_layout_right_city)).getText().toString());
        waitForTab(profile, 0, 1);
        waitForTab(profile, 1, 1);
        waitForTab(profile, 2, 1);
        assertEquals(selling, tab(profile, 0).get(0).getObjectId());
        // The tag is all lower case, so comparing the trimmed, lower-cased name matches even if
        // the app trims or changes the case of the stored name.
        assertEquals(tag + " vendido", tab(profile, 1).get(0).getName().trim().toLowerCase());
        assertEquals(liked, tab(profile, 2).get(0).getObjectId());
        save(profile, "UserDetailsActivity-own");

        // A product of the selling tab opens its detail.
        RecyclerView list = ProfileData.tabFragment(profile, 0).recyclerView;
        // As with the drawer, laying the list out by hand is what makes row 0's view holder exist.
        list.measure(0, 0);
        list.layout(0, 0, 600, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main_product_image).performClick();
        // The detail screen is started for a result, so its intent is read from the activity's
        // for-result queue rather than the application's.
        Intent detail = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ProductActivity2.class.getName(), detail.getComponent().getClassName());
        assertEquals(selling, ((Products) detail.getSerializableExtra("product")).getObjectId());

        // The avatar opens the gallery with the avatar of the user.
        profile.findViewById(R.id.containerprofile).performClick();
        Intent gallery = nextStarted(ImageGalleryActivity.class);
        List<String> urls = (ArrayList<String>) gallery.getSerializableExtra("ProductObjectId");
        assertEquals("http://avatars.marketplace.example/v1/api/user/" + me + "/avatar", urls.get(0));
        assertEquals("Lúcia Perfil", gallery.getStringExtra("nameProduct"));
        save(Robolectric.buildActivity(ImageGalleryActivity.class, gallery).setup().get(), "ImageGalleryActivity-avatar");
    }

    @Test
    public void severalFriendsInCommonShowTheirCountAndTheDialogListsThem() throws Exception {
        final String me = user(email("eu"), "Eu Mesmo", "São Paulo", false);
        String other = user(email("outro"), "Paula Amiga", "São Paulo", false);
        // Three facebookIds are shared and each side adds one of its own. That is four ids each
        // with three in common, so the count is 3 and the first two names of this array are named.
        String[] names = {"Ana Souza", "Bruno Lima", "Carla Dias"};
        for (int i = 0; i < names.length; i++) {
            ProfileData.facebookFriend(me, tag + "-fb" + i, names[i]);
            ProfileData.facebookFriend(other, tag + "-fb" + i, names[i]);
        }
        ProfileData.facebookFriend(me, tag + "-so-meu", "Davi Só Meu");
        ProfileData.facebookFriend(other, tag + "-so-dela", "Eva Só Dela");
        logIn(email("eu"));

        final UserDetailsActivity profile = openProfile(other);
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.findViewById(R.id.communContainer).getVisibility() == View.VISIBLE;
            }
        }));
        assertEquals("3 amigos em comum incluindo Ana e Bruno",
                ((TextView) profile.findViewById(R.id.friendsText)).getText().toString());
        save(profile, "UserDetailsActivity-friends");

        profile.findViewById(R.id.communContainer).performClick();
        // The tap on the container must open a DialogFriends whose list holds only the three
        // shared friends, not the ones found on a single side.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogFriends);
        assertEquals("Você e Paula, tem 3 amigos em comum, mundo pequeno né?",
                ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.listUsers)).getAdapter().getItemCount());
    }

    @Test
    public void blockingFromTheMenuRecordsTheBlockAndTheProfileShowsItBlocked() throws Exception {
        final String me = user(email("eu"), "Eu Mesmo", "São Paulo", false);
        final String other = user(email("chato"), "Usuário Chato", "São Paulo", false);
        logIn(email("eu"));

        UserDetailsActivity profile = openProfile(other);
        // The block item shows on another user's profile before they are blocked.
        assertTrue(menu(profile).findItem(R.id.block).isVisible());
        profile.onOptionsItemSelected(menu(profile).findItem(R.id.block));
        assertEquals("Usuário bloqueado com sucesso", ShadowToast.getTextOfLatestToast());
        final JSONObject pair = new JSONObject().put("user_from", me).put("user_to", other);
        // The row is written asynchronously, so the test polls the backend until it appears.
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ParseMaster.find("Blockeds", pair).length() >= 1;
            }
        }));

        UserDetailsActivity again = openProfile(other);
        // Reopening the profile after a block hides the block item.
        assertTrue(!menu(again).findItem(R.id.block).isVisible());
    }

    /** The toolbar's menu, as the user sees it (filled on the next frame). */
    static android.view.Menu menu(Activity activity) throws Exception {
        final android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        assertTrue(com.obmeza.android.MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toolbar.getMenu().findItem(R.id.block) != null;
            }
        }));
        return toolbar.getMenu();
    }

    @Test
    public void theRatingOpensTheUsersReviewsWithReviewerAndProduct() throws Exception {
        String seller = user(email("vendedora"), "Vera Vendedora", "São Paulo", false);
        String buyer = user(email("comprador"), "Rafael Comprador", "São Paulo", false);
        String product = ProfileData.product(seller, "Bicicleta aro 29", 3, -23.56, -46.65);
        // One review goes each way on the same product. Only the buyer's review of the seller
        // (type 2) belongs in the seller's list, so the list should count 1.
        ProfileData.review(buyer, seller, product, 2, 5, "Tudo certo, recomendo");
        ProfileData.review(seller, buyer, product, 1, 1, "Avaliação do comprador");
        logIn(email("comprador"));

        final UserDetailsActivity profile = openProfile(seller);
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RatingBar) profile.findViewById(R.id.ratingBar)).getRating() > 0;
            }
        }));
        profile.findViewById(R.id.btContainer).performClick();
        Intent reviews = nextStarted(ReviewListActivity.class);
        assertEquals(seller, reviews.getStringExtra("user_object_id"));

        ReviewListActivity list = Robolectric.buildActivity(ReviewListActivity.class, reviews).setup().get();
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_review);
        // The adapter is attached only once the reviews load, so the test waits for it before
        // counting items.
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recycler.getAdapter() != null;
            }
        }));
        assertEquals(1, recycler.getAdapter().getItemCount());
        // The layout by hand creates row 0's view holder, so its text and rating can be read.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 600, 1600);
        String row = texts(recycler.findViewHolderForAdapterPosition(0).itemView);
        assertTrue(row, row.contains("Rafael") && row.contains("Bicicleta aro 29") && row.contains("Tudo certo, recomendo"));
        assertEquals(5f, ((RatingBar) recycler.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.ratingBar)).getRating(), 0.01f);
        save(list, "ReviewListActivity");
    }

    /**
     * This walks the tree depth first and appends each TextView's text followed by a newline. For
     * example, a group holding TextViews "a" and "b" gives "a\nb\n". A view that is neither a
     * TextView nor a group adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void editProfileFromMyProfileSavesNameEmailAndAvatar() throws Exception {
        final String me = user(email("editar"), "Nome Antigo", "São Paulo", false);
        logIn(email("editar"));
        // The own profile is opened with the user's id under "user" and a Products extra whose
        // user id and name are the signed-in user's own.
        Intent own = new Intent(RuntimeEnvironment.getApplication(), UserDetailsActivity.class).putExtra("user", me);
        Products mine = new Products(me, null, null, null, null, null, null, null, 0, null, 0, 0, null);
        mine.setUserId(me);
        mine.setNameUser("Nome Antigo");
        own.putExtra("productFromExtra", mine);
        UserDetailsActivity profile = Robolectric.buildActivity(UserDetailsActivity.class, own).setup().get();

        shadowOf(profile).clickMenuItem(R.id.edit_profile);
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity only looks and leaves the intent queued, so the
                // for-result read below still finds it.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        }));
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(UserSettingsActivity.class.getName(), edit.getComponent().getClassName());
        final UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class, edit).setup().get();
        // The e-mail comes from GET /v1/api/user/{me}, given to the user himself only.
        assertEquals(email("editar"), ((EditText) settings.findViewById(R.id.settings_email)).getText().toString());

        // The photo area opens a chooser. Its first item starts the camera, and its reply carries
        // a 120 by 90 bitmap under "data", as a camera thumbnail would.
        settings.findViewById(R.id.viewSwitcher).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888)));
        type(settings, R.id.settings_name, "Nome Novo");
        type(settings, R.id.settings_email, email("novo"));
        save(settings, "UserSettingsActivity");
        shadowOf(settings).clickMenuItem(R.id.validate);
        // Saving is asynchronous, so the test waits for the screen to finish before checking the
        // result code and the stored row.
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.isFinishing();
            }
        }));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        JSONObject saved = ParseMaster.get("_User", me);
        assertEquals("Nome Novo", saved.getString("username_public"));
        assertEquals(email("novo"), saved.getString("email"));
        // The stored user must have the new public name, the new e-mail and an avatar file, none
        // of which it had before.
        assertTrue(saved.has("avatar"));
    }

    @Test
    public void aNewPasswordLogsInAndTheOldOneNoLonger() throws Exception {
        user(email("senha"), "Troca Senha", "São Paulo", false);
        logIn(email("senha"));
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class,
                UserSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), null, "my-obmeza-screen")).setup().get();
        settings.findViewById(R.id.settings_change_password).performClick();
        final UserDetailsEditionPasswordActivity password = Robolectric.buildActivity(UserDetailsEditionPasswordActivity.class,
                nextStarted(UserDetailsEditionPasswordActivity.class)).setup().get();
        type(password, R.id.etPassword, "novaSenha77");
        type(password, R.id.etPasswordConfirm, "novaSenha77");
        save(password, "UserDetailsEditionPasswordActivity");
        // The settings screen opens the password form, and validate saves the matching pair. The
        // screen then finishes and shows the success toast.
        shadowOf(password).clickMenuItem(R.id.validate);
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return password.isFinishing();
            }
        }));
        assertEquals("Senha alterada.", ShadowToast.getTextOfLatestToast());

        ParseUser.logOut();
        assertNotNull(ParseUser.logIn(email("senha"), "novaSenha77"));
        ParseUser.logOut();
        // After the change the old password must fail to log in with OBJECT_NOT_FOUND. If it still
        // works, the test fails.
        try {
            ParseUser.logIn(email("senha"), PASSWORD);
            fail("the old password still logs in");
        } catch (ParseException expected) {
            assertEquals(ParseException.OBJECT_NOT_FOUND, expected.getCode());
        }
    }

    @Test
    public void aPasswordThatFailsToSaveKeepsTheScreenAndTheOldPassword() throws Exception {
        String me = user(email("sessao"), "Sessão Encerrada", "São Paulo", false);
        logIn(email("sessao"));
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class,
                UserSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), null, "my-obmeza-screen")).setup().get();
        settings.findViewById(R.id.settings_change_password).performClick();
        final UserDetailsEditionPasswordActivity password = Robolectric.buildActivity(UserDetailsEditionPasswordActivity.class,
                nextStarted(UserDetailsEditionPasswordActivity.class)).setup().get();
        // The session ends on the server (signed out elsewhere): the save is refused.
        JSONObject session = ParseMaster.find("_Session",
                new JSONObject().put("user", ParseMaster.pointer("_User", me))).getJSONObject(0);
        ParseMaster.request("DELETE", "/classes/_Session/" + session.getString("objectId"), null);
        type(password, R.id.etPassword, "novaSenha77");
        type(password, R.id.etPasswordConfirm, "novaSenha77");
        shadowOf(password).clickMenuItem(R.id.validate);
        // Any toast will do as the signal that the save came back. The checks that follow require
        // it not to be the success message and the form to be still open.
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, !"Senha alterada.".equals(toast));
        assertTrue("the screen closed", !password.isFinishing());

        ParseUser.logOut();
        // The old password still logs in, so the refused save left it unchanged.
        assertNotNull(ParseUser.logIn(email("sessao"), PASSWORD));
    }

    // Offline the map screen closes at once; a tap on its validate still answers "unchanged" (5).
    @Test
    public void theMapScreenOpenedOfflineAnswersUnchangedOnValidate() throws Exception {
        // A null active network makes the device look offline before the map screen is built.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        UserDetailsEditionLocationMapActivity map = Robolectric.buildActivity(UserDetailsEditionLocationMapActivity.class).setup().get();
        assertTrue(map.isFinishing());
        // The menu item is dispatched even though the activity is already finishing.
        shadowOf(map).clickMenuItem(R.id.validate);
        assertEquals(5, shadowOf(map).getResultCode());
    }

    @Test
    public void myPlaceFromTheMapScreenIsSavedAndTheHomeListsFromIt() throws Exception {
        final String me = user(email("lugar"), "Muda Lugar", "São Paulo", false);
        String seller = user(email("vizinho"), "Vizinho", "Curitiba", false);
        String nearby = ProfileData.product(seller, tag + " perto", 1, -25.4297, -49.2712);
        logIn(email("lugar"));
        // With location off, the map takes its place only from the typed address, not from a
        // device fix.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);

        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class,
                UserSettingsActivity.getStartIntent(RuntimeEnvironment.getApplication(), null, "my-obmeza-screen")).setup().get();
        settings.findViewById(R.id.settings_change_location).performClick();
        // This same request intent is passed back to receiveResult below, which is how the
        // settings screen's result is matched to the map request.
        Intent mapRequest = shadowOf(settings).getNextStartedActivityForResult().intent;
        final UserDetailsEditionLocationMapActivity map = Robolectric.buildActivity(UserDetailsEditionLocationMapActivity.class,
                mapRequest).setup().get();

        final AutoCompleteTextView address = (AutoCompleteTextView) map.findViewById(R.id.autocomplete);
        address.setText("XV de Novembro Curitiba");
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return address.getAdapter().getCount() > 0;
            }
        }));
        // Calling the listener directly with position 0 picks the first suggestion. The null
        // parent and view are what it gets when no row is tapped.
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        }));
        save(map, "UserDetailsEditionLocationMapActivity");
        // The positive button of the confirmation dialog saves the chosen place to the user.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save lands asynchronously, so the test polls the backend user until its city
        // changes.
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Curitiba".equals(ParseMaster.get("_User", me).optString("city"));
            }
        }));
        JSONObject saved = ParseMaster.get("_User", me);
        assertEquals("80020-310", saved.getString("zipcode"));
        // A tolerance of 1e-4 accepts the geocoded point. It lies 0.0001 degrees from the product
        // placed at -25.4297, which is what makes that product nearby.
        assertEquals(-25.4296, saved.getJSONObject("gpscoords").getDouble("latitude"), 1e-4);
        shadowOf(map).clickMenuItem(R.id.validate);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // Handing the map's OK result back to settings makes the settings screen refresh its city
        // field from the new place.
        shadowOf(settings).receiveResult(mapRequest, Activity.RESULT_OK, null);
        assertEquals("Curitiba", ((EditText) settings.findViewById(R.id.settings_city)).getText().toString());

        // The home listing near me now starts from the new place.
        final ProductListingActivity home = openHome();
        // The listing's second tab is the near-me list, as the check below of the nearby product
        // shows.
        ProductListingActivity.mTabsLinearLayout.getChildAt(1).performClick();
        assertTrue(until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The tab's fragment may not be registered yet and its adapter may be empty at
                // first, so the test polls for both.
                return home.homeAdapter.getRegisteredFragment(1) != null
                        && !ProfileData.shown(home.homeAdapter.getRegisteredFragment(1).adapter).isEmpty();
            }
        }));
        assertEquals(nearby, ProfileData.shown(home.homeAdapter.getRegisteredFragment(1).adapter).get(0).getObjectId());
    }
}
