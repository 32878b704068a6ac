/*
 * Drives the selling flows end to end against a server reached both through the Parse SDK and
 * through raw HTTP calls, checking the rules from both the screens and the API. Each test starts
 * from a fresh device state and two fresh users built by SellingFixture, writes Purchase, Wallet
 * and Products rows directly, then opens activities with Robolectric or posts to the API and reads
 * the stored rows back. Helpers from Buying and SellingTest handle clicks, polling and toasts.
 * Because signUp leaves the newest user logged in, the order of sign-ups and actAs calls decides
 * whose data each screen lists.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.obmeza.android.NewDevice;
import com.obmeza.android.R;
import com.obmeza.android.dialog.pagamentos.seller.DialogCheckout;
import com.obmeza.android.models.api.PurchaseStatus;
import com.obmeza.android.tracking.Background;
import com.obmeza.android.ui.activities.MyDealsActivity;
import com.obmeza.android.ui.activities.MyEventsActivity;
import com.obmeza.android.ui.activities.MySalesActivity;
import com.obmeza.android.ui.activities.UserSettingsActivity;
import com.obmeza.android.ui.activities.posting.PostSuccessActivity;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.actAs;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.balance;
import static com.obmeza.android.ui.activities.pagamentos.Buying.click;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.post;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.product;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.purchase;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.row;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.rows;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.signUp;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.tapRow;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitFor;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.waitForDialog;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitForStarted;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the selling jobs rest on: the purchase states and the screen each opens, the seller's
 * set-up routes, the size and weight limits, the hand-over code, the withdrawal minimum and
 * balance, and the rejection reason's length.
 */
@RunWith(RobolectricTestRunner.class)
public class SellingRulesTest {

    /**
     * Re-created in setUp for every test; purchases in a test are always from buyer to seller.
     */
    private ParseUser seller;
    private ParseUser buyer;

    /**
     * Runs before each test, so no test sees another's users or rows.
     */
    @Before
    public void setUp() throws Exception {
        NewDevice.start();
        // The seller signs up last, so he is the current user; product() then lists items under
        // him and MySalesActivity shows his sales.
        buyer = signUp("comprador");
        seller = signUp("vendedor");
    }

    // ---- purchase states

    @Test
    public void statesMoveOnlyAsTheCallsSay() throws Exception {
        // A zero balance makes the later 170.0 check come only from this test's payout.
        wallet(seller, 0);
        ParseObject item = product("Sofá " + System.nanoTime(), 200, true, true);
        // Three purchases of the same product: one unpaid, one paid for hand-over in person, one
        // paid with Correios delivery.
        String unpaid = purchase(buyer, seller, item, "WAITING_PAYMENT", false, null);
        String paid = purchase(buyer, seller, item, "WAITING_SELLER_ACCEPT", false, null);
        String shipped = purchase(buyer, seller, item, "WAITING_SELLER_ACCEPT", true, null);

        // Status and ownership are checked separately: accepting an unpaid sale gives 409, and the
        // buyer accepting gives 403.
        assertEquals("409", post("/api/purchase/" + unpaid + "/accept/ok", seller, null)[0]);
        assertEquals("403", post("/api/purchase/" + paid + "/accept/ok", buyer, null)[0]);
        // The hand-over code cannot be asked for before the seller accepts.
        assertEquals("409", post("/api/shipping/tracking/" + paid + "/received/pin", buyer, null)[0]);
        assertEquals("200", post("/api/purchase/" + paid + "/accept/ok", seller, null)[0]);
        // After an accept, refusing the same sale is a 409 conflict.
        assertEquals("409", post("/api/purchase/" + paid + "/accept/not", seller, null)[0]);
        // A sale without delivery gets no tracking code on accept.
        assertTrue(row("Purchase", paid).isNull("trackingCode"));
        assertEquals("200", post("/api/purchase/" + shipped + "/accept/ok", seller, null)[0]);
        // A delivery sale gets a code of two capitals, nine digits and "BR".
        assertTrue(row("Purchase", shipped).getString("trackingCode").matches("[A-Z]{2}\\d{9}BR"));
        // The hand-over code exists only for sales without delivery, so a delivery sale gets 400.
        assertEquals("400", post("/api/shipping/tracking/" + shipped + "/received/pin", buyer, null)[0]);

        // Only the buyer may ask for the code; the seller gets 403.
        assertEquals("403", post("/api/shipping/tracking/" + paid + "/received/pin", seller, null)[0]);
        // Index 1 of post() is the response body, which carries the code.
        String code = new JSONObject(post("/api/shipping/tracking/" + paid + "/received/pin", buyer, null)[1]).getString("code");
        assertEquals("200", post("/api/shipping/tracking/" + paid + "/received/ok", buyer, "{\"code\":\"" + code + "\"}")[0]);
        // Price 200 with the 15 % fee gives amountForSeller 200 × 0.85 = 170 credited to the zero
        // wallet.
        assertEquals(170.0, balance(seller), 0.001);
        // done is done: no second payment, no refusal afterwards
        assertEquals("409", post("/api/shipping/tracking/" + paid + "/received/ok", buyer, "{\"code\":\"" + code + "\"}")[0]);
        // A refusal after completion is also a conflict, and the balance below stays 170, so
        // nothing is paid twice or taken back.
        assertEquals("409", post("/api/shipping/tracking/" + paid + "/received/bad", buyer, "{\"reason\":\"quebrado\"}")[0]);
        assertEquals(170.0, balance(seller), 0.001);
        // The unpaid purchase was never moved by the refused accept.
        assertEquals("WAITING_PAYMENT", row("Purchase", unpaid).getString("status"));
    }

    /**
     * Builds one purchase per status and delivery mode, then taps every row on both the seller's
     * and the buyer's list and compares the screen each tap starts.
     */
    @Test
    public void eachStatusOpensTheScreenItsListSays() throws Exception {
        ParseObject item = product("Estante " + System.nanoTime(), 150, true, true);
        List<String> cases = new ArrayList<String>();
        for (PurchaseStatus status : PurchaseStatus.values()) {
            for (int delivery = 0; delivery < 2; delivery++) {
                // Every case carries a tracking code, so a screen choice never depends on whether
                // one exists.
                JSONObject extra = new JSONObject().put("trackingCode", "PM123456785BR");
                if (status == PurchaseStatus.WAITING_PAYMENT) {
                    // Only unpaid purchases get a bank slip, which the buyer's list opens in
                    // BankSlipWebViewActivity.
                    extra.put("useBoleto", true).put("boletoLink", "https://cart.shop.example/api/purchase/x/boleto");
                }
                purchase(buyer, seller, item, status.name(), delivery == 1, extra);
                // Prepending keeps cases in the same newest-first order as the lists, so index i
                // names the row at position i.
                cases.add(0, status.name() + (delivery == 1 ? " correios" : " em mãos"));
            }
        }
        // The seller is still the current user here; actAs then switches to the buyer for the
        // second list.
        MySalesActivity sales = Robolectric.buildActivity(MySalesActivity.class).setup().get();
        // Waits until the list holds exactly as many rows as purchases created.
        rows(sales, R.id.recycler_sales_deals, cases.size());
        actAs(buyer);
        MyDealsActivity deals = Robolectric.buildActivity(MyDealsActivity.class).setup().get();
        rows(deals, R.id.recycler_sales_deals, cases.size());
        for (int i = 0; i < cases.size(); i++) {
            // The case name is the failure message, so a mismatch names the status and mode.
            assertEquals(cases.get(i), expectedForSeller(cases.get(i)), screen(tapRow(sales, R.id.recycler_sales_deals, i)));
            assertEquals(cases.get(i), expectedForBuyer(cases.get(i)), screen(tapRow(deals, R.id.recycler_sales_deals, i)));
        }
    }

    /**
     * Maps a case name like "WAITING_SHIPPING correios" to the screen the seller's tap should
     * open; null means the tap starts nothing.
     */
    private static String expectedForSeller(String name) {
        boolean correios = name.endsWith("correios");
        String status = name.split(" ")[0];
        // Checked first, so these two statuses open the acceptance screen in both delivery modes.
        if (status.equals("WAITING_SELLER_ACCEPT") || status.equals("DONE")) {
            return "OrderAcceptanceActivity";
        }
        // Example: "WAITING_SHIPPING em mãos" lands here, while "WAITING_SHIPPING correios" falls
        // through to the label screen.
        if (status.equals("REFUNDED") || (!correios && status.equals("WAITING_SHIPPING"))) {
            return "InHandsPurchaseActivity";
        }
        boolean sent = status.equals("WAITING_SHIPPING") || status.equals("WAITING_DELIVERY")
                || status.equals("DELIVERED") || status.equals("DELIVERY_FAILED");
        // Any other status, or a sent status without Correios, opens nothing.
        return correios && sent ? "SellerPrintLabel" : null;
    }

    /**
     * The buyer's mapping: tracking for Correios in transit, hand-over for in-person sales
     * awaiting it, the bank slip while unpaid, and otherwise nothing.
     */
    private static String expectedForBuyer(String name) {
        boolean correios = name.endsWith("correios");
        String status = name.split(" ")[0];
        if (correios && status.equals("WAITING_DELIVERY")) {
            return "BuyerTracking";
        }
        if (!correios && status.equals("WAITING_SHIPPING")) {
            return "InHandsPurchaseActivity";
        }
        return status.equals("WAITING_PAYMENT") ? "BankSlipWebViewActivity" : null;
    }

    /**
     * Keeps only the simple class name, e.g. ".ui.activities.pagamentos.BuyerTracking" becomes
     * "BuyerTracking"; a null intent gives null.
     */
    private static String screen(Intent intent) {
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    // ---- seller set-up routes

    @Test
    public void setUpAsksForMissingProfileFieldsSkipsKnownSellersAndOffClearsTheFlags() throws Exception {
        // Three routes out of PostSuccessActivity, checked in order: known seller, online payment
        // off, then missing public name.
        ParseObject item = product("Tênis " + System.nanoTime(), 80, true, true);
        // a known seller (wallet GOT_SELLER) gets the size and weight step only
        wallet(seller, 0);
        // Sets the seller's wallet to GOT_SELLER with a master-key write, as no app call does it
        // here.
        com.obmeza.android.ParseMaster.request("PUT", "/classes/Wallet/" + com.obmeza.android.ParseMaster.find("Wallet",
                new JSONObject().put("userId", seller.getObjectId())).getJSONObject(0).getString("objectId"), "{\"status\":\"GOT_SELLER\"}");
        PostSuccessActivity known = Robolectric.buildActivity(PostSuccessActivity.class, start(item, Boolean.TRUE)).setup().get();
        // A known seller goes straight to ShippingInfo, flagged as registered.
        assertTrue(waitForStarted(known, ShippingInfo.class).getBooleanExtra(ShippingInfo.EXTRA_REGISTERED_SELLER, false));

        // online payment turned off: both shipping flags cleared
        PostSuccessActivity off = Robolectric.buildActivity(PostSuccessActivity.class, start(item, Boolean.FALSE)).setup().get();
        // The row is read back from the server until both flags are false, since the screen's
        // write does not end when setup() returns.
        final ParseObject reread = item;
        waitFor("the flags cleared", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject now = row("Products", reread.getObjectId());
                return !now.getBoolean("shipment") && !now.getBoolean("paymentWithoutShipment");
            }
        });
        // Turning payment off clears the flags without closing the screen.
        assertFalse(off.isFinishing());

        // no public name yet: the settings screen first, with the warning
        seller.remove("username_public");
        // Saved so the screen reads the user without a public name.
        seller.save();
        PostSuccessActivity missing = Robolectric.buildActivity(PostSuccessActivity.class, start(item, Boolean.TRUE)).setup().get();
        Intent settings = waitForStarted(missing, UserSettingsActivity.class);
        assertTrue(settings.getBooleanExtra("show-missing-fields-warning", false));
        // The missing public name is reported under its label "Nome completo".
        assertEquals("[Nome completo]", settings.getStringArrayListExtra("missing-fields").toString());
    }

    /**
     * Builds the PostSuccessActivity start intent for this product; onlinePayment is the seller's
     * online-payment choice.
     */
    private static Intent start(ParseObject item, Boolean onlinePayment) {
        return PostSuccessActivity.getStartIntent(RuntimeEnvironment.getApplication(), item.getObjectId(), 1,
                item.getString("name"), "", null, false, onlinePayment, false);
    }

    // ---- size and weight

    @Test
    public void correiosNeedsEachSideAtMost105cmAndAtMost30kg() throws Exception {
        // Both shipping flags start false, so the saved true/false values below can only come from
        // this screen.
        final ParseObject item = product("Armário " + System.nanoTime(), 300, false, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShippingInfo.class)
                .putExtra("productId", item.getObjectId()).putExtra(ShippingInfo.EXTRA_REGISTERED_SELLER, true);
        ShippingInfo screen = Robolectric.buildActivity(ShippingInfo.class, intent).setup().get();
        // Runs queued main-thread work so the screen's data is loaded before the fields are typed.
        idle();
        CompoundButton correios = (CompoundButton) screen.findViewById(R.id.compound_correios);
        // Each side at exactly 105 and weight at exactly 30000 are still allowed for Correios.
        measures(screen, "105", "105", "105", "30000");
        assertTrue(correios.isEnabled());
        correios.setChecked(true);
        // One side at 106 disables the option and also unchecks it after it was checked.
        measures(screen, "106", "105", "105", "30000");
        assertFalse(correios.isEnabled());
        assertFalse(correios.isChecked());
        measures(screen, "105", "105", "106", "30000");
        assertFalse(correios.isEnabled());
        // One unit over the weight limit disables it too.
        measures(screen, "105", "105", "105", "30001");
        assertFalse(correios.isEnabled());
        // Values inside all limits make the option usable again.
        measures(screen, "100", "50", "60", "29000");
        correios.setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.compound_in_hands)).setChecked(false);
        // Sending the form saves the product and shows the success dialog, whose title is awaited.
        click(screen.findViewById(R.id.button_next));
        waitForDialog("Produto postado com sucesso!");
        JSONObject saved = row("Products", item.getObjectId());
        assertEquals(100, saved.getInt("width"));
        // The length typed (60) is stored in the column named "lenght"; height is not checked
        // here.
        assertEquals(60, saved.getInt("lenght"));
        assertEquals(29000, saved.getInt("weight"));
        assertTrue(saved.getBoolean("shipment"));
        // In-hands was unchecked before sending, so only shipment is true.
        assertFalse(saved.getBoolean("paymentWithoutShipment"));
    }

    /**
     * Fills the four fields in the order width, height, length, weight; each change re-runs the
     * screen's limit check.
     */
    private static void measures(Activity screen, String width, String height, String length, String weight) {
        SellingTest.text(screen, R.id.edit_width, width);
        SellingTest.text(screen, R.id.edit_height, height);
        SellingTest.text(screen, R.id.edit_length, length);
        SellingTest.text(screen, R.id.edit_weight, weight);
    }

    // ---- the hand-over code

    @Test
    public void theCodeTakesOneDigitAFieldOnlyTheSameFourAndAnOldCodeIsRefused() throws Exception {
        // Hand-over only, so the in-person code applies.
        ParseObject item = product("Violão " + System.nanoTime(), 100, false, true);
        String sale = purchase(buyer, seller, item, "WAITING_SHIPPING", false, null);
        actAs(buyer);
        InHandsPurchaseActivity handOver = SellingFixture.handOverFromMyPurchases();
        // Tapping twice asks for two codes; the second should replace the first on the server.
        click(handOver.findViewById(R.id.button_hands_purchase_caught));
        Intent first = waitForStarted(handOver, ReceivedSignActivity.class);
        click(handOver.findViewById(R.id.button_hands_purchase_caught));
        String newest = waitForStarted(handOver, ReceivedSignActivity.class).getStringExtra("pin");
        // Only the latest code is stored on the purchase.
        assertEquals(newest, row("Purchase", sale).getString("pin"));

        // The entry screen is opened with the first, possibly outdated, code.
        ReceivedSignActivity sign = Robolectric.buildActivity(ReceivedSignActivity.class, first).setup().get();
        String old = first.getStringExtra("pin");
        EditText firstField = (EditText) sign.findViewById(R.id.edit_received_sign_pin_1);
        // A field given two digits keeps only one.
        firstField.setText("12");
        assertEquals(1, firstField.getText().length());
        // Three digits leave submit disabled.
        typePin(sign, old.substring(0, 3));
        assertFalse(sign.findViewById(R.id.action_submit).isEnabled());
        // Changes only the last digit, e.g. "4829" becomes "4820" since (9 + 1) % 10 = 0, to show
        // a near-miss code is not accepted locally.
        typePin(sign, old.substring(0, 3) + ((old.charAt(3) - '0' + 1) % 10));
        assertFalse(sign.findViewById(R.id.action_submit).isEnabled());
        typePin(sign, old);
        // The screen accepts the code it was opened with even if the server has a newer one.
        assertTrue(sign.findViewById(R.id.action_submit).isEnabled());
        // The two requests can return the same code; only a differing old code is sent and
        // refused.
        if (!old.equals(newest)) {
            click(sign.findViewById(R.id.action_submit));
            Dialog error = waitForDialog("Minha compra");
            assertEquals("Não foi possível confirmar o recebimento. Confira o código e tente novamente.",
                    ((TextView) error.findViewById(R.id.description)).getText().toString());
            // A refused code leaves the purchase waiting.
            assertEquals("WAITING_SHIPPING", row("Purchase", sale).getString("status"));
        }
        // A five-character code is refused by the server with 400.
        assertEquals("400", post("/api/shipping/tracking/" + sale + "/received/ok", buyer, "{\"code\":\"" + newest + "0\"}")[0]);
    }

    /**
     * Writes one digit per field and empties the rest, so a shorter entry never keeps digits from
     * an earlier one.
     */
    static void typePin(ReceivedSignActivity sign, String digits) {
        int[] fields = {R.id.edit_received_sign_pin_1, R.id.edit_received_sign_pin_2, R.id.edit_received_sign_pin_3,
                R.id.edit_received_sign_pin_4};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) sign.findViewById(fields[i])).setText(i < digits.length() ? digits.substring(i, i + 1) : "");
        }
    }

    // ---- withdrawal

    @Test
    public void withdrawingNeedsMoreThan3ReaisAndNoMoreThanTheBalance() throws Exception {
        // Prepares the analytics store before the screen, so the events logged later can be read
        // back.
        Background.newAmplitudeDatabase(RuntimeEnvironment.getApplication());
        // A balance of exactly 3 is below the minimum, which must be more than R$ 3,00.
        wallet(seller, 3);
        MyEventsActivity poor = Robolectric.buildActivity(MyEventsActivity.class).setup().get();
        waitFor("the balance", SellingTest.shows(poor, R.id.amount, "R$ 3,00"));
        click(poor.findViewById(R.id.btnRetiraGrana));
        // The toast explains the refusal and no checkout dialog opens.
        assertEquals("Seu saldo deve ser superior a R$ 3,00 para retirar sua grana.", SellingTest.toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogCheckout);

        // the balance shown is gone by the time the form is sent: the withdrawal is refused
        com.obmeza.android.ParseMaster.request("PUT", "/classes/Wallet/" + com.obmeza.android.ParseMaster.find("Wallet",
                new JSONObject().put("userId", seller.getObjectId())).getJSONObject(0).getString("objectId"), "{\"amount\":50}");
        // A new screen is built so it reads the 50 balance.
        MyEventsActivity events = Robolectric.buildActivity(MyEventsActivity.class).setup().get();
        waitFor("the balance", SellingTest.shows(events, R.id.amount, "R$ 50,00"));
        click(events.findViewById(R.id.btnRetiraGrana));
        // The withdrawal form is the latest dialog shown by the tap.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.nomeTitular)).setText("Ana Souza");
        ((MaterialSpinner) form.findViewById(R.id.banks)).setSelectedIndex(2);
        ((EditText) form.findViewById(R.id.agencia)).setText("4321");
        ((EditText) form.findViewById(R.id.conta)).setText("9876");
        // A second bank account is registered through the API, and 30 is withdrawn with it while
        // the form is still open, leaving 50 − 30 = 20.
        String other = new JSONObject(post("/api/wallet/" + seller.getObjectId() + "/banks", seller,
                "{\"fullname\":\"Ana Souza\",\"cpf\":\"52998224725\",\"bankCode\":\"001\",\"type\":\"CHECKING\",\"agencyNumber\":\"1\",\"accountNumber\":\"2\"}")[1]).getString("objectId");
        assertEquals("200", post("/api/wallet/" + seller.getObjectId() + "/checkout", seller,
                "{\"bank\":{\"objectId\":\"" + other + "\"},\"amount\":30}")[0]);
        // The form then asks for more than the 20 left, and the server logs a 400.
        click(form.findViewById(R.id.sacar));
        waitFor("the refused withdrawal", SellingTest.serverLogged("/api/wallet/" + seller.getObjectId() + "/checkout -> 400"));
        // The refused request took nothing, so 20 remains.
        assertEquals(20.0, balance(seller), 0.001);
        // nothing was withdrawn, so no completed withdrawal is tracked (the marker is logged after)
        Amplitude.getInstance().logEvent("marcador-saque");
        // Waiting for a marker logged after the refusal makes sure earlier events were already
        // stored before they are counted.
        Background.waitForAmplitude("marcador-saque", 1);
        assertEquals(0, Background.amplitudeEvents("bank-withdraw-complete").size());
        // Even with funds, withdrawing exactly 3 is refused with 400.
        assertEquals("400", post("/api/wallet/" + seller.getObjectId() + "/checkout", seller,
                "{\"bank\":{\"objectId\":\"" + other + "\"},\"amount\":3}")[0]);
    }

    // ---- rejection reason

    @Test
    public void aTypedReasonStopsAt255Characters() throws Exception {
        ParseObject item = product("Bola " + System.nanoTime(), 40, false, true);
        String sale = purchase(buyer, seller, item, "WAITING_SHIPPING", false, null);
        actAs(buyer);
        InHandsPurchaseActivity handOver = SellingFixture.handOverFromMyPurchases();
        // The reject link starts the rejection screen for a result, so the intent is read from the
        // started-for-result record.
        click(handOver.findViewById(R.id.text_hands_purchase_reject));
        PurchaseRejectionActivity reject = Robolectric.buildActivity(PurchaseRejectionActivity.class,
                shadowOf(handOver).getNextStartedActivityForResult().intent).setup().get();
        // Reject stays disabled until a reason is chosen.
        assertFalse(reject.findViewById(R.id.action_reject).isEnabled());
        click(reject.findViewById(R.id.button_purchase_rejection_other));
        EditText other = (EditText) reject.findViewById(R.id.edit_purchase_rejection_other);
        StringBuilder text = new StringBuilder();
        // Appends the 28-character phrase 11 times, giving 308 characters, past the 255 limit.
        while (text.length() < 300) {
            text.append("veio diferente do anunciado ");
        }
        other.setText(text.toString());
        // The field keeps only the first 255 characters.
        assertEquals(255, other.getText().length());
        assertEquals(View.VISIBLE, reject.findViewById(R.id.text_character_count).getVisibility());
        // The server refuses 256 characters as well, so the limit holds without the app.
        assertEquals("400", post("/api/shipping/tracking/" + sale + "/received/bad", buyer,
                new JSONObject().put("reason", text.substring(0, 256)).toString())[0]);
        click(reject.findViewById(R.id.action_reject));
        waitFor("the rejection", SellingTest.finished(reject));
        JSONObject refunded = row("Purchase", sale);
        assertEquals("REFUNDED", refunded.getString("status"));
        // The 255th character falls inside "vei" of the tenth phrase (255 = 9 × 28 + 3), so trim
        // removes nothing here.
        assertEquals(text.substring(0, 255).trim(), refunded.getString("rejectionReason"));
    }

    /**
     * Runs every task already queued on the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
