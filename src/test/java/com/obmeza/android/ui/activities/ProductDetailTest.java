/*
 * End-to-end tests of the product detail against a running Parse server. Each test seeds rows
 * through ProductDetailFixture and ParseMaster, reaches the detail as a user does from the home
 * grid, acts through taps and menu items, and then checks the screens started, the texts shown and
 * the rows written. Before every test, setUp unpauses Robolectric's choreographer, ensures a
 * current user, builds a new fixture (which resets static click and animation state and moves the
 * device somewhere new) and creates the seller Ana Souza with one 4-star review. Server replies
 * arrive later, so checks on them wait through MainLooperWait.until or the fixture's started().
 */
package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogPink;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.Products;
import com.obmeza.android.ui.activities.chat.MessagesActivity;
import com.obmeza.android.ui.activities.login.GetStartedActivity;
import com.obmeza.android.ui.activities.pagamentos.ShippingActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.obmeza.android.ui.fragments.ProductListFragment;
import com.obmeza.android.utils.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGestureDetector;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obmeza.android.ui.activities.ProductDetailFixture.tap;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product detail jobs against the servers, from a tap on the product in the home grid: see
 * the product, like and dislike it, chat with the seller, buy, edit one's own, report and share.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {

    /**
     * Opaque colours for the seeded photos (alpha byte ff); two different ones make two distinct
     * pages.
     */
    private static final int RED = 0xffcc3344;
    private static final int GREEN = 0xff33aa66;

    /**
     * Made anew in each setUp, so each test has its own tag, place and seller.
     */
    private ProductDetailFixture fixture;
    private String sellerId;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The chat test pauses the choreographer; this static setting is undone before every test
        // so frames run normally again.
        ShadowChoreographer.setPaused(false);
        // An anonymous current user is kept; any other is swapped for a new automatic user.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseUser.logOut();
            Utils.enableAndSaveAutomaticUser();
        }
        fixture = new ProductDetailFixture();
        // One review of 4 stars makes the seller's average 4, which the rating bar is expected to
        // show.
        sellerId = fixture.seller("Ana Souza", 4);
    }

    @Test
    public void showsTheProductWithItsPhotosPlaceAndSeller() throws Exception {
        // A lowercase name with two photos and no shipment; the screen is expected to title-case
        // the name.
        String productId = fixture.product(sellerId, "bicicleta aro 29", 1250, false, RED, GREEN);
        ProductActivity2 detail = fixture.openFromHome(productId);

        assertEquals("Bicicleta Aro 29", text(detail, R.id.text_product_detail_name).trim());
        assertEquals("R$\u00a01.250,00", text(detail, R.id.text_product_detail_price));
        assertEquals("Pouco uso, na caixa", text(detail, R.id.text_product_detail_description));
        // The product lies 0.01 degrees of latitude from the device, about 1.11 km, shown as 1.1
        // km.
        assertEquals("Campinas · a 1.1 km de você", text(detail, R.id.text_product_detail_location));
        assertEquals(View.GONE, detail.findViewById(R.id.text_product_detail_sell_status).getVisibility());
        assertEquals("Ana Souza", text(detail, R.id.text_product_detail_user_name));
        assertEquals(4f, ((RatingBar) detail.findViewById(R.id.rating_product_detail_user)).getRating(), 0.01f);

        // The second photo opens the gallery at that photo.
        ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The counter is one-based: page 0 of 2 reads 1/2.
        assertEquals("1/2", text(detail, R.id.text_product_detail_image_count));
        pager.setCurrentItem(1, false);
        assertEquals("2/2", text(detail, R.id.text_product_detail_image_count));
        // Child 1 of the pager is taken to be the page at position 1, the one just shown.
        tap(pager.getChildAt(1).findViewById(R.id.image_pager));
        Intent gallery = started(detail, ImageGalleryActivity.class).intent;
        // The gallery gets the zero-based index of the tapped photo and both photo URLs.
        assertEquals(1, gallery.getIntExtra(ImageGalleryActivity.EXTRA_POSITION, -1));
        assertEquals(2, gallery.getStringArrayListExtra(ImageGalleryActivity.EXTRA_IMAGE_URLS).size());

        tap(detail.findViewById(R.id.image_user_profile));
        Intent profile = started(detail, UserDetailsActivity.class).intent;
        // The seller's avatar opens that seller's profile, passed as the user extra.
        assertEquals(sellerId, profile.getStringExtra("user"));

        // The place row opens the map row, which opens the full-screen map at the product.
        assertEquals(View.GONE, detail.findViewById(R.id.tablerow_product_map).getVisibility());
        // The map row starts hidden and only the place row reveals it.
        tap(detail.findViewById(R.id.tablerow_product_location));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tablerow_product_map).getVisibility());
        tap(detail.findViewById(R.id.tablerow_product_map));
        Intent map = started(detail, ProductLocationMapFullScreenActivity.class).intent;
        // Matches the latitude offset the fixture gives the product's gpscoords.
        assertEquals(fixture.latitude + 0.01, ((LatitudeLongitude) map.getParcelableExtra("location")).getLatitude(), 1e-6);
        // The map screen, set up with that intent, must not finish at once.
        assertFalse(Robolectric.buildActivity(ProductLocationMapFullScreenActivity.class, map).setup().get().isFinishing());
    }

    @Test
    public void likeThenDislikeStoreTheVoteAndReturnToTheGridCell() throws Exception {
        final String productId = fixture.product(sellerId, "Guitarra", 900, false, RED);
        // One like and two dislikes by other users: 1 of 3, shown as 33%.
        fixture.vote(productId, true);
        fixture.vote(productId, false);
        fixture.vote(productId, false);
        // Signing up before opening makes the votes belong to a real user the detail knows.
        final String me = signUp();
        final ProductActivity2 detail = fixture.openFromHome(productId);
        waitForText(detail, R.id.text_product_detail_like_proportion, "33% das pessoas curtiram");

        // My like makes 2 of 4 votes likes, shown as 50%.
        tap(detail.findViewById(R.id.button_product_like));
        waitForText(detail, R.id.text_product_detail_like_proportion, "50% das pessoas curtiram");
        assertEquals("Você curtiu · mudar para não curti", text(detail, R.id.button_product_detail_like_switch));
        assertEquals(View.GONE, detail.findViewById(R.id.button_product_like).getVisibility());
        JSONObject mine = new JSONObject().put("user", ParseMaster.pointer("_User", me))
                .put("product", ParseMaster.pointer("Products", productId));
        // Reads back my own vote row, matched by user and product pointers.
        assertTrue(ParseMaster.find("ProductVotes", mine).getJSONObject(0).getBoolean("like"));
        // The detail's result code is 1 after a like and 2 after a dislike.
        assertEquals(1, shadowOf(detail).getResultCode());

        // Back in the grid, the cell holds the product as voted.
        Intent result = shadowOf(detail).getResultIntent();
        int position = result.getIntExtra("adapter-position", -1);
        // Hands the result to the home screen under the same intent that started the detail, as
        // the system would on return.
        shadowOf(fixture.home).receiveResult(fixture.gridTap, 1, result);
        ProductListFragment near = fixture.home.homeAdapter.getRegisteredFragment(1);
        // The adapter position sent back in the result picks the grid cell to check.
        Products cell = ProductDetailFixture.products(near).get(position);
        assertEquals(productId, cell.getObjectId());
        assertEquals(Boolean.TRUE, cell.like);
        assertEquals(0.5, cell.likeProportion, 1e-9);

        // Switching to dislike leaves 1 like of 4, shown as 25%.
        tap(detail.findViewById(R.id.button_product_detail_like_switch));
        waitForText(detail, R.id.text_product_detail_like_proportion, "25% das pessoas curtiram");
        assertEquals("Você não curtiu · mudar para curti", text(detail, R.id.button_product_detail_like_switch));
        JSONArray votes = ParseMaster.find("ProductVotes", mine);
        // Still one row: the switch updates my vote instead of adding another.
        assertEquals(1, votes.length());
        assertFalse(votes.getJSONObject(0).getBoolean("like"));
        assertEquals(2, shadowOf(detail).getResultCode());
    }

    @Test
    public void chatAsksToLogInThenOpensTheConversationWithTheSeller() throws Exception {
        final String productId = fixture.product(sellerId, "Mesa", 300, false, RED);
        final ProductActivity2 detail = fixture.openFromHome(productId);

        // The current user is anonymous here, so chat first sends to the login screen.
        tap(detail.findViewById(R.id.action_chat));
        ShadowActivity.IntentForResult login = started(detail, GetStartedActivity.class);

        // Logged in there, the chat goes on by itself. DialogLoading restarts its animations while
        // it shows: frames must not move the clock on their own.
        final String me = signUp();
        ShadowChoreographer.setPaused(true);
        // RESULT_OK for the login request makes the detail go on to the chat with no further tap.
        shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        Intent chat = started(detail, MessagesActivity.class).intent;
        // Exactly one conversation from me to the seller about this product must exist, and the
        // chat intent carries its id.
        JSONArray conversations = ParseMaster.find("Conversations", new JSONObject()
                .put("product", ParseMaster.pointer("Products", productId))
                .put("user_from", ParseMaster.pointer("_User", me)).put("user_to", ParseMaster.pointer("_User", sellerId)));
        assertEquals(1, conversations.length());
        assertEquals(conversations.getJSONObject(0).getString("objectId"), chat.getStringExtra("conversationId"));
        assertEquals(productId, chat.getStringExtra("productId"));
        assertEquals(sellerId, chat.getStringExtra("toId"));
        assertTrue(chat.getBooleanExtra("userFrom", false));
    }

    @Test
    public void buyOpensTheDeliveryChoiceForAProductWithOnlinePayment() throws Exception {
        // Shipment on makes online payment possible, hence Comprar.
        String productId = fixture.product(sellerId, "Câmera", 450, true, RED);
        // A signed-up user is the buyer.
        signUp();
        ProductActivity2 detail = fixture.openFromHome(productId);
        assertEquals("Comprar", text(detail, R.id.action_submit));

        tap(detail.findViewById(R.id.action_submit));
        Intent shipping = started(detail, ShippingActivity.class).intent;
        // The product goes to the shipping screen as a Serializable extra.
        assertEquals(productId, ((Products) shipping.getSerializableExtra("product")).getObjectId());
    }

    @Test
    public void theOwnerEditsInsteadOfBuying() throws Exception {
        String productId = fixture.product(sellerId, "Sofá", 700, true, RED);
        // Logged in as the seller, the viewer is the owner.
        ParseUser.logIn(fixture.sellerUsername, "segredo");
        ProductActivity2 detail = fixture.openFromHome(productId);
        assertEquals("Editar", text(detail, R.id.action_submit));

        tap(detail.findViewById(R.id.action_submit));
        Intent edit = started(detail, ProductNewActivity.class).intent;
        // The edit screen gets the product id and the edition flag.
        assertEquals(productId, edit.getStringExtra("product_to_edit_id"));
        assertTrue(edit.getBooleanExtra(ProductNewActivity.EXTRAS.IS_EDITION, false));
    }

    // The owner marks the product sold from the menu, picks and rates the buyer, and closes the
    // dialog before the product's fetch is back: a garbage collection while that reply waits
    // loses neither the sold status nor the review of the buyer.
    @Test
    public void markedSoldTheBuyerIsReviewedEvenIfTheDialogClosesFirst() throws Exception {
        String productId = fixture.product(sellerId, "Poltrona", 400, false, RED);
        // A second user with an open conversation about the product, statuses 1 on both sides; the
        // test expects this buyer to be the only entry the sold dialog lists.
        String buyerId = ParseMaster.create("_User", new JSONObject().put("username", fixture.tag + "@buyer.example")
                .put("password", "segredo").put("username_public", "Comprador"));
        ParseMaster.create("Conversations", new JSONObject().put("product", ParseMaster.pointer("Products", productId))
                .put("user_from", ParseMaster.pointer("_User", buyerId)).put("user_to", ParseMaster.pointer("_User", sellerId))
                .put("status_from", 1).put("status_to", 1));
        ParseUser.logIn(fixture.sellerUsername, "segredo");
        ProductActivity2 detail = fixture.openFromHome(productId);

        // Mark sold from the menu, then confirm the alert that follows.
        shadowOf(detail).clickMenuItem(R.id.menu_product_detail_mark_sold);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickRateAndClose(4, "Pagou na hora");
        // Robolectric's own records of the dialogs shown and of the last gesture detector touched
        // hold the dialog; the app keeps none once it is dismissed.
        ShadowDialog.reset();
        ReflectionHelpers.setStaticField(ShadowGestureDetector.class, "lastActiveGestureDetector", null);
        // The test needs this to return true before the server rows are checked.
        assertTrue(MainLooperWait.collectWhileAParseReplyWaits());

        // The buyer's review is type 1, unlike the type 2 review of the seller made by the
        // fixture.
        JSONObject review = Inbox.first("Review", new JSONObject().put("product", ParseMaster.pointer("Products", productId)));
        assertEquals(1, review.getInt("type"));
        assertEquals(buyerId, review.getJSONObject("target").getString("objectId"));
        assertEquals(sellerId, review.getJSONObject("reviewer").getString("objectId"));
        assertEquals(4, review.getInt("rating"));
        assertEquals("Pagou na hora", review.getString("comment"));
        // Status 3 is the sold status the rules test reads as Vendido.
        assertEquals(3, ParseMaster.get("Products", productId).getInt("status"));
    }

    @Test
    public void reportOnceAndShareTheLink() throws Exception {
        final String productId = fixture.product(sellerId, "Relógio", 120, false, RED);
        final String me = signUp();
        final ProductActivity2 detail = fixture.openFromHome(productId);

        shadowOf(detail).clickMenuItem(R.id.menu_product_detail_report);
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The report action opens a confirmation alert after a delay, so the test waits
                // for it to show.
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        }));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reported product is matched by its id string, the reporter by a pointer.
        final JSONObject where = new JSONObject().put("product_reported_id", productId)
                .put("user_reporter", ParseMaster.pointer("_User", me));
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ParseMaster.find("UserReports", where).length() == 1;
            }
        }));
        // The report names the product's seller as the reported user.
        assertEquals(sellerId, ParseMaster.find("UserReports", where).getJSONObject(0).getJSONObject("user_reported").getString("objectId"));

        // A second report is refused with a toast.
        shadowOf(detail).clickMenuItem(R.id.menu_product_detail_report);
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Você já denunciou este anúncio.".equals(ShadowToast.getTextOfLatestToast());
            }
        }));

        shadowOf(detail).clickMenuItem(R.id.menu_product_detail_share);
        // Share starts a chooser wrapping an ACTION_SEND whose text ends with the product link.
        Intent chooser = ProductDetailFixture.started(detail, Intent.ACTION_CHOOSER).intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/product/" + productId));
    }

    // ---------------------------------------------------------------------------------------

    private String signUp() throws Exception {
        // Logging out first drops the anonymous user so the new account becomes the current one.
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        // fixture.tag makes the username unique to this test's fixture.
        user.setUsername(fixture.tag + "@buyer.example");
        user.setPassword("segredo");
        user.put("username_public", "Comprador");
        user.signUp();
        return user.getObjectId();
    }

    /** In the sold dialog: the only buyer, the stars and a comment, confirm, then its OK button at once. */
    private static void pickRateAndClose(int stars, String comment) throws Exception {
        // Waits until the latest dialog is a DialogPink listing exactly one buyer.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog shown = ShadowDialog.getLatestDialog();
                return shown instanceof DialogPink && ((RecyclerView) shown.findViewById(R.id.listUsers)).getChildCount() == 1;
            }
        }));
        final Dialog pink = ShadowDialog.getLatestDialog();
        RecyclerView buyers = (RecyclerView) pink.findViewById(R.id.listUsers);
        // Picks the only buyer, then confirms the pick; the stars section must then appear.
        Inbox.touch(buyers, buyers.getChildAt(0));
        pink.findViewById(R.id.para_quem).performClick();
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pink.findViewById(R.id.contentStar).getVisibility() == View.VISIBLE;
            }
        }));
        // The dialog's animations end before the confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((RatingBar) pink.findViewById(R.id.ratingBar)).setRating(stars);
        ((EditText) pink.findViewById(R.id.descriptionReview)).setText(comment);
        // Confirms the review, then closes with the success button at once, without waiting for
        // the server; the dialog must be gone.
        pink.findViewById(R.id.buttonConfirmReview).performClick();
        pink.findViewById(R.id.buttonSuccess).performClick();
        assertFalse(pink.isShowing());
    }

    private static ShadowActivity.IntentForResult started(Activity from, Class<?> screen) throws Exception {
        // Looks the started screen up by its class name.
        return ProductDetailFixture.started(from, screen.getName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForText(final Activity activity, final int id, final String expected) throws Exception {
        assertTrue("expected " + expected, MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(id);
                // Both checks are needed: the share line stays hidden until there are votes, and
                // its old text may still be showing.
                return view.getVisibility() == View.VISIBLE && expected.equals(text(activity, id));
            }
        }));
    }
}
