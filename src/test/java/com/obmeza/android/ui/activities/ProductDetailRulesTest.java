/*
 * Builds products from listing JSON made in the test, not from rows saved on Parse, and opens the
 * detail screen on each to check what it shows: price formatting, the like share and vote buttons,
 * owner versus visitor actions, and an empty photo list. Each test calls product() for a base JSON
 * with a fresh objectId, adds or overrides keys on it, and passes it to open(). open() turns the
 * JSON into a Products through Products.createProduct and starts ProductActivity2 with its own
 * start intent. setUp makes sure a current user exists, whose objectId serves as the seller id in
 * the owner cases.
 */
package com.obmeza.android.ui.activities;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.obmeza.android.R;
import com.obmeza.android.models.Products;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the product detail rests on, on products as the listing reads them from the product
 * JSON: price and currency, the share of likes, the owner's and a visitor's buttons, a product
 * without photos.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailRulesTest {

    /**
     * Object id of the current Parse user; passed as the seller id, it makes the product the
     * viewer's own.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        // Makes Robolectric refuse to bind the Google ads identifier service, so anything asking
        // for it gets no connection instead of a bound service.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Only a current user that is not anonymous is logged out and replaced by an automatic
        // one, so an anonymous user left by an earlier test is kept.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseUser.logOut();
            Utils.enableAndSaveAutomaticUser();
        }
        me = ParseUser.getCurrentUser().getObjectId();
    }

    @Test
    public void pricesShowInRealsWholeAndADonationSaysSo() throws Exception {
        assertEquals("R$\u00a01.250,00", text(open(product("1250", "seller", false, 1)), R.id.text_product_detail_price));
        assertEquals("R$\u00a0100,00", text(open(product("99.9", "seller", false, 1)), R.id.text_product_detail_price));
        assertEquals("Doação", text(open(product("-1", "seller", false, 1)), R.id.text_product_detail_price));
    }

    @Test
    public void theShareOfLikesShowsOnlyWhenThereAreVotes() throws Exception {
        // Without likeProportion in the JSON, the share line stays hidden and both vote buttons
        // show.
        ProductActivity2 none = open(product("10", "seller", false, 1));
        assertEquals(View.GONE, none.findViewById(R.id.text_product_detail_like_proportion).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.button_product_like).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.button_product_dislike).getVisibility());

        // A share of 1/3 is expected as 33%, a whole percent. With dislike set, the like button
        // hides and the switch offers to change to a like.
        ProductActivity2 third = open(product("10", "seller", false, 1).put("likeProportion", 1.0 / 3).put("like", false).put("dislike", true));
        assertEquals("33% das pessoas curtiram", text(third, R.id.text_product_detail_like_proportion));
        assertEquals(View.GONE, third.findViewById(R.id.button_product_like).getVisibility());
        assertEquals("Você não curtiu · mudar para curti", text(third, R.id.button_product_detail_like_switch));

        // An int 1 gives 100%; like set flips the switch text the other way.
        ProductActivity2 all = open(product("10", "seller", false, 1).put("likeProportion", 1).put("like", true).put("dislike", false));
        assertEquals("100% das pessoas curtiram", text(all, R.id.text_product_detail_like_proportion));
        assertEquals("Você curtiu · mudar para não curti", text(all, R.id.button_product_detail_like_switch));
    }

    @Test
    public void theOwnerEditsAndMarksSoldWhileVisitorsChatVoteReportAndBuyOnlyOnline() throws Exception {
        // Seller id equal to me makes the owner: no chat, Editar on the submit button, no voting,
        // and the menu offers mark-sold but not report.
        ProductActivity2 owner = open(product("10", me, true, 1));
        assertEquals(View.GONE, owner.findViewById(R.id.action_chat).getVisibility());
        assertEquals("Editar", text(owner, R.id.action_submit));
        assertEquals(View.GONE, owner.findViewById(R.id.button_product_like).getVisibility());
        assertEquals(View.GONE, owner.findViewById(R.id.text_product_detail_like_question).getVisibility());
        Menu ownerMenu = menu(owner);
        assertFalse(ownerMenu.findItem(R.id.menu_product_detail_report).isVisible());
        assertTrue(ownerMenu.findItem(R.id.menu_product_detail_mark_sold).isVisible());

        // Another seller's product with shipment on: the visitor gets chat and Comprar, and report
        // but not mark-sold.
        ProductActivity2 online = open(product("10", "seller", true, 1));
        assertEquals(View.VISIBLE, online.findViewById(R.id.action_chat).getVisibility());
        assertEquals("Comprar", text(online, R.id.action_submit));
        assertEquals(View.VISIBLE, online.findViewById(R.id.action_submit).getVisibility());
        Menu visitorMenu = menu(online);
        assertTrue(visitorMenu.findItem(R.id.menu_product_detail_report).isVisible());
        assertFalse(visitorMenu.findItem(R.id.menu_product_detail_mark_sold).isVisible());

        // Without shipment the submit button stays hidden for a visitor.
        ProductActivity2 inPerson = open(product("10", "seller", false, 1));
        assertEquals(View.GONE, inPerson.findViewById(R.id.action_submit).getVisibility());

        // Status 3 is expected to read Vendido, and it hides the submit button for a visitor and
        // the owner alike.
        ProductActivity2 sold = open(product("10", "seller", true, 3));
        assertEquals("Vendido", text(sold, R.id.text_product_detail_sell_status));
        assertEquals(View.GONE, sold.findViewById(R.id.action_submit).getVisibility());
        ProductActivity2 ownSold = open(product("10", me, true, 3));
        assertEquals(View.GONE, ownSold.findViewById(R.id.action_submit).getVisibility());
    }

    @Test
    public void aProductWithoutPhotosOpensWithAnEmptyPager() throws Exception {
        // The empty product_images array replaces the base one-photo array: the pager has no pages
        // and the counter hides, while the name still shows title-cased (cadeira → Cadeira).
        ProductActivity2 detail = open(product("10", "seller", false, 1).put("product_images", new JSONArray()));
        assertEquals(0, ((ViewPager) detail.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, detail.findViewById(R.id.text_product_detail_image_count).getVisibility());
        assertEquals("Cadeira", text(detail, R.id.text_product_detail_name).trim());
    }

    // ---------------------------------------------------------------------------------------

    /** A product JSON as GET /v1/api/list answers it (unknown to the server: the detail keeps it). */
    private static JSONObject product(String price, String sellerId, boolean shipment, int status) throws Exception {
        // The nanoTime suffix keeps each objectId distinct. The price is a string, and the user
        // object carries only an objectId and a public name.
        return new JSONObject().put("objectId", "regra" + System.nanoTime()).put("name", "cadeira")
                .put("description", "Madeira").put("price", price).put("status", status)
                .put("shipment", shipment).put("paymentWithoutShipment", false).put("city", "Campinas")
                .put("product_images", new JSONArray().put("http://127.0.0.1:1337/parse/files/obmeza/foto.png"))
                .put("user", new JSONObject().put("objectId", sellerId).put("public_username", "Ana"));
    }

    private static ProductActivity2 open(JSONObject json) {
        // The second argument is null; currency info comes from the app's country data.
        Products product = Products.createProduct(json, null,
                Utils.loadCountryCurrencyInfo(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication());
        ProductActivity2 detail = Robolectric.buildActivity(ProductActivity2.class,
                ProductActivity2.getStartIntent(RuntimeEnvironment.getApplication(), product, "rules")).setup().get();
        // Runs the work the screen posted while it was set up, so the assertions see its final
        // state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return detail;
    }

    /** The screen's menu: the toolbar is its action bar. */
    private static Menu menu(ProductActivity2 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
    }

    private static String text(ProductActivity2 activity, int id) {
        // Each id passed must be a TextView or a subclass such as Button, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
