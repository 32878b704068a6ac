/*
 * Drives the selling and after-sale flows end to end under Robolectric: each test creates
 * server-side users, products, wallets and purchases through SellingFixture, builds the real
 * activities, taps their views, and then checks both what the screens show and what the server
 * stored. The setup gives every test a fresh device and a new buyer and seller, so tests do not
 * share purchases. Waiting is done by polling callables through waitFor, and several of them read
 * the server's log file under target, so those checks depend on the running server writing that
 * file. The helpers at the bottom type into and read fields, find pager pages, read the clipboard
 * and count log entries.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DateDialog;
import com.obmeza.android.dialog.ReviewDialog;
import com.obmeza.android.dialog.pagamentos.seller.DialogCheckout;
import com.obmeza.android.ui.activities.MeuObmeza;
import com.obmeza.android.ui.activities.MyDealsActivity;
import com.obmeza.android.ui.activities.MyEventsActivity;
import com.obmeza.android.ui.activities.MySalesActivity;
import com.obmeza.android.ui.activities.chat.MessagesActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.actAs;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.balance;
import static com.obmeza.android.ui.activities.pagamentos.Buying.click;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.layOut;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.post;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.product;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.purchase;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.row;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.rowText;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.rows;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.signUp;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.tapRow;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitFor;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.waitForDialog;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitForStarted;
import static com.obmeza.android.ui.activities.pagamentos.SellingFixture.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Selling online and after the sale, through the app's screens against the servers:
 * seller set-up, my purchases, my sales, accept or refuse, label, hand-over with the code,
 * rejection, wallet and withdrawal, and MeuObmeza.
 */
@RunWith(RobolectricTestRunner.class)
public class SellingTest {

    /**
     * Passed to the fixture as the selling side of purchases, wallets, balances and direct API
     * posts.
     */
    private ParseUser seller;
    /**
     * Passed to the fixture as the buying side; tests that open buyer screens switch to it with
     * actAs first.
     */
    private ParseUser buyer;

    /**
     * Runs before each test. Tests that open the seller's screens without calling actAs rely on
     * the seller being the one signed up last.
     */
    @Before
    public void setUp() throws Exception {
        NewDevice.start();
        buyer = signUp("comprador");
        seller = signUp("vendedor");
    }

    // ---- seller set-up after posting

    @Test
    public void sellerSetUpAfterPostingPostsTheWalletAndTheProductsShipping() throws Exception {
        // The nanoTime suffix keeps each run's product name distinct on the shared server.
        ParseObject item = product("Luminária " + System.nanoTime(), 120, false, false);
        // Opens the post-success screen for this product, the same way the app does after posting,
        // so the seller set-up is reached through the app's own navigation.
        PostSuccessActivity posted = Robolectric.buildActivity(PostSuccessActivity.class, PostSuccessActivity.getStartIntent(
                RuntimeEnvironment.getApplication(), item.getObjectId(), 1, item.getString("name"), "", null, false, true, false)).setup().get();
        // waitForStarted returns the intent the post-success screen started, which is then used to
        // build the real set-up screen.
        Intent steps = waitForStarted(posted, ShippingInfo.class);
        // The default of true makes this fail if the extra is missing; a seller with no wallet yet
        // must arrive flagged as not registered.
        assertFalse(steps.getBooleanExtra(ShippingInfo.EXTRA_REGISTERED_SELLER, true));

        // Built from the captured intent, so the screen sees exactly the extras the app passed.
        final ShippingInfo screen = Robolectric.buildActivity(ShippingInfo.class, steps).setup().get();
        layOut(screen);
        // step 1: phone, birth date from the date picker, CPF
        text(screen, R.id.edit_phone, "21987654321");
        // The phone field formats as it is typed: eleven digits become area code in brackets, five
        // digits, a dash, and four digits.
        assertEquals("(21) 98765-4321", text(screen, R.id.edit_phone));
        click(screen.findViewById(R.id.edit_birth));
        // Idling lets the click's dialog fragment commit before it is looked up.
        SellingRulesTest.idle();
        // The date dialog belongs to the first pager page's child fragment manager, not the
        // activity's, so the page fragment is found first.
        DialogFragment picker = (DialogFragment) page(screen, 0).getChildFragmentManager().findFragmentByTag(DateDialog.TAG);
        ((DatePickerDialog) picker.getDialog()).updateDate(1990, 2, 5);
        click(((DatePickerDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // DatePickerDialog months are zero-based, so month 2 is March: day 5 shows as 05/03/1990
        // and is stored later as 1990-03-05.
        assertEquals("05/03/1990", text(screen, R.id.edit_birth));
        text(screen, R.id.edit_cpf, "52998224725");
        // next taps the button and asserts the pager moved to page 1.
        next(screen, 1);
        // step 2: size and weight, Correios besides in-hands
        text(screen, R.id.edit_width, "30");
        text(screen, R.id.edit_height, "20");
        text(screen, R.id.edit_length, "40");
        text(screen, R.id.edit_weight, "1500");
        // Turning this option on is what makes both shipment and paymentWithoutShipment true on
        // the product afterwards.
        click(screen.findViewById(R.id.compound_correios));
        next(screen, 2);
        // step 3: seller name and address; without the street the form stays and sends nothing
        text(screen, R.id.cep, "01310100");
        text(screen, R.id.numero, "1000");
        text(screen, R.id.sellerName, "Loja da Ana");
        // The street is still empty, so the pager must stay on page 2 and nothing may be sent.
        next(screen, 2);
        text(screen, R.id.endereco, "Avenida Paulista");
        // The final button on the last page does not go through next, because it sends the form
        // instead of turning the page.
        click(screen.findViewById(R.id.button_next));
        waitForDialog("Cofrinho criado e Produto postado com sucesso!");

        // Reads the seller's wallet straight from the server by userId; the seller is new, so the
        // first match is the one just created.
        JSONObject wallet = com.obmeza.android.ParseMaster.find("Wallet", new JSONObject().put("userId", seller.getObjectId())).getJSONObject(0);
        assertEquals("GOT_SELLER", wallet.getString("status"));
        assertEquals("52998224725", wallet.getString("taxDocumentNumber"));
        assertEquals("1990-03-05", wallet.getString("birthDate"));
        // The formatted phone is stored split: the two-digit area code apart from the nine-digit
        // number.
        assertEquals("21", wallet.getString("phoneArea"));
        assertEquals("987654321", wallet.getString("phoneNumber"));
        assertEquals("Loja da Ana", wallet.getString("sellerName"));
        assertEquals("01310100", wallet.getString("postalCode"));
        // Reloads the product from the server, since the local object still holds the values from
        // before the set-up.
        item.fetch();
        assertEquals(30, item.getInt("width"));
        assertEquals(20, item.getInt("height"));
        // The key is spelled this way on the server, so the assertion must use the same spelling.
        assertEquals(40, item.getInt("lenght"));
        assertEquals(1500, item.getInt("weight"));
        assertTrue(item.getBoolean("shipment"));
        assertTrue(item.getBoolean("paymentWithoutShipment"));
        // Exactly one wallet post: the blocked attempt at step 3 must not have sent a second one.
        // serverLoggedTimes counts occurrences of the request line prefix.
        assertEquals(1, serverLoggedTimes("POST https://cart-api.example/api/wallet/" + seller.getObjectId() + " -> "));
    }

    // ---- my purchases, opened by status

    @Test
    public void myPurchasesOpenTrackingTheHandOverAndTheBankSlipByStatus() throws Exception {
        // The two flags on product differ between the shipped item and the in-hands item used
        // below.
        ParseObject shipped = product("Vitrola " + System.nanoTime(), 300, true, false);
        ParseObject inHands = product("Bicicleta " + System.nanoTime(), 250, false, true);
        // purchase creates the sale on the server with a status, a shipping flag and optional
        // extra fields, and returns its id.
        purchase(buyer, seller, shipped, "WAITING_DELIVERY", true, new JSONObject().put("trackingCode", "PM123456785BR"));
        purchase(buyer, seller, inHands, "WAITING_SHIPPING", false, null);
        purchase(buyer, seller, inHands, "WAITING_PAYMENT", false, new JSONObject().put("useBoleto", true)
                .put("boletoLink", "https://cart.shop.example/api/purchase/x/boleto"));
        // Switches the session so My Deals lists the buyer's purchases.
        actAs(buyer);

        MyDealsActivity deals = Robolectric.buildActivity(MyDealsActivity.class).setup().get();
        // Waits until three rows show. They come in reverse order of creation, so the last
        // purchase, the one paid by bank slip, is row 0 and the shipped one is row 2.
        rows(deals, R.id.recycler_sales_deals, 3);
        assertEquals("A venda está em análise", rowText(deals, R.id.recycler_sales_deals, 0, R.id.descText));
        assertEquals(seller.getString("username_public"), rowText(deals, R.id.recycler_sales_deals, 0, R.id.userName));
        // tapRow taps a row and returns the intent it started, so the target screen is chosen by
        // status and payment type.
        Intent slip = tapRow(deals, R.id.recycler_sales_deals, 0);
        assertEquals(BankSlipWebViewActivity.class.getName(), slip.getComponent().getClassName());
        assertEquals(InHandsPurchaseActivity.class.getName(), tapRow(deals, R.id.recycler_sales_deals, 1).getComponent().getClassName());
        Intent tracking = tapRow(deals, R.id.recycler_sales_deals, 2);
        assertEquals(BuyerTracking.class.getName(), tracking.getComponent().getClassName());

        // The tracking screen is built from the intent the list started, carrying the purchase
        // chosen there.
        BuyerTracking screen = Robolectric.buildActivity(BuyerTracking.class, tracking).setup().get();
        assertEquals(shipped.getString("name"), ((TextView) screen.findViewById(R.id.titleProduct)).getText().toString());
        assertEquals(seller.getString("username_public"), ((TextView) screen.findViewById(R.id.sellerName)).getText().toString());
        click(screen.findViewById(R.id.text_tracking_clipboard));
        assertEquals("PM123456785BR", clipboard());
        // The tracking code is appended to the address loaded in the screen's own web view.
        click(screen.findViewById(R.id.tracking));
        assertEquals("http://product.store.example/payments/tracking/PM123456785BR",
                shadowOf((android.webkit.WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    // ---- my sales, opened by status

    @Test
    public void mySalesOpenAcceptanceTheLabelOrTheHandOverByStatus() throws Exception {
        ParseObject shipped = product("Guitarra " + System.nanoTime(), 400, true, true);
        // Three sales of one shipped product with different statuses and shipping flags; the list
        // shows them newest first, so this one is row 2.
        purchase(buyer, seller, shipped, "WAITING_SELLER_ACCEPT", true, null);
        purchase(buyer, seller, shipped, "WAITING_SHIPPING", true, new JSONObject().put("trackingCode", "PM123456785BR"));
        purchase(buyer, seller, shipped, "WAITING_SHIPPING", false, null);

        MySalesActivity sales = Robolectric.buildActivity(MySalesActivity.class).setup().get();
        rows(sales, R.id.recycler_sales_deals, 3);
        // The seller's list names the buyer, where the buyer's list named the seller.
        assertEquals(buyer.getString("username_public"), rowText(sales, R.id.recycler_sales_deals, 0, R.id.userName));
        // The newest sale, waiting for shipping without delivery by post, opens the in-hands
        // screen in seller mode.
        Intent handOver = tapRow(sales, R.id.recycler_sales_deals, 0);
        assertEquals(InHandsPurchaseActivity.class.getName(), handOver.getComponent().getClassName());
        // The default of false makes this fail if the seller flag is missing.
        assertTrue(handOver.getBooleanExtra("is-seller", false));
        // Waiting for shipping with delivery by post opens the label screen; waiting for
        // acceptance opens the acceptance screen.
        assertEquals(SellerPrintLabel.class.getName(), tapRow(sales, R.id.recycler_sales_deals, 1).getComponent().getClassName());
        assertEquals(OrderAcceptanceActivity.class.getName(), tapRow(sales, R.id.recycler_sales_deals, 2).getComponent().getClassName());
    }

    // ---- accept (in hands: then the chat) or refuse

    @Test
    public void acceptingAnInHandsSaleOpensTheChatAndRefusingCancelsIt() throws Exception {
        ParseObject item = product("Mesa " + System.nanoTime(), 200, false, true);
        // Two sales awaiting acceptance; the refused one is created last, so it is row 0 and the
        // accepted one is row 1.
        String accepted = purchase(buyer, seller, item, "WAITING_SELLER_ACCEPT", false, null);
        String refused = purchase(buyer, seller, item, "WAITING_SELLER_ACCEPT", false, null);

        MySalesActivity sales = Robolectric.buildActivity(MySalesActivity.class).setup().get();
        rows(sales, R.id.recycler_sales_deals, 2);
        OrderAcceptanceActivity accept = Robolectric.buildActivity(OrderAcceptanceActivity.class,
                tapRow(sales, R.id.recycler_sales_deals, 1)).setup().get();
        assertEquals("R$ 200,00", ((TextView) accept.findViewById(R.id.text_product_price)).getText().toString());
        // The seller receives 85% of the price: 200 × 0.85 = 170. The currency format may put a
        // no-break space after R$, so it is replaced before comparing.
        assertEquals("R$ 170,00", ((TextView) accept.findViewById(R.id.text_purchase_seller_amount)).getText().toString().replace('\u00a0', ' '));
        click(accept.findViewById(R.id.action_accept));
        // Confirming the success dialog is what moves on to the chat with the buyer.
        click(waitForDialog("Venda aceita!").findViewById(R.id.buttonConfirmReview));
        Intent chat = waitForStarted(accept, MessagesActivity.class);
        assertNotNull(chat.getStringExtra("conversationId"));
        // row reads the purchase back from the server, so this checks the stored status, not the
        // screen.
        assertEquals("WAITING_SHIPPING", row("Purchase", accepted).getString("status"));

        OrderAcceptanceActivity refuse = Robolectric.buildActivity(OrderAcceptanceActivity.class,
                tapRow(sales, R.id.recycler_sales_deals, 0)).setup().get();
        click(refuse.findViewById(R.id.action_reject));
        // Refusing asks for confirmation first; only the positive button cancels the sale.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        waitForDialog("Venda recusada");
        // The refusal screen hands RESULT_OK back to the screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(refuse).getResultCode());
        assertEquals("CANCELLED", row("Purchase", refused).getString("status"));
    }

    // ---- print the label, then tracking and its code

    @Test
    public void theLabelIsDownloadedThenTrackingAndItsCodeShow() throws Exception {
        // A wallet with a starting balance of 0.
        wallet(seller, 0);
        ParseObject item = product("Câmera " + System.nanoTime(), 350, true, false);
        final String sale = purchase(buyer, seller, item, "WAITING_SELLER_ACCEPT", true, null);
        // Accepts through the API directly instead of the screens; post returns the reply with the
        // HTTP status code as text at index 0. The tracking code read next is the one the server
        // assigned on acceptance.
        assertEquals("200", post("/api/purchase/" + sale + "/accept/ok", seller, null)[0]);
        String code = row("Purchase", sale).getString("trackingCode");

        MySalesActivity sales = Robolectric.buildActivity(MySalesActivity.class).setup().get();
        rows(sales, R.id.recycler_sales_deals, 1);
        SellerPrintLabel label = Robolectric.buildActivity(SellerPrintLabel.class, tapRow(sales, R.id.recycler_sales_deals, 0)).setup().get();
        // The label screen shows whole reais without cents, unlike the acceptance screen.
        assertEquals("R$ 350", ((TextView) label.findViewById(R.id.text_product_price)).getText().toString());
        // The buyer's address as the fixture stores it, formatted as street and number,
        // complement, dash, postal code.
        assertEquals("Rua do Ouvidor 50, sala 3 - 20040030",
                ((TextView) label.findViewById(R.id.text_buyer_address)).getText().toString());
        click(label.findViewById(R.id.button_print_label));
        final NotificationManager notifications = (NotificationManager) label.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the first notification carries the finished-download title; the download
        // runs in the background, so the file is read only after this.
        waitFor("the downloaded label's notification", new Callable<Boolean>() {
            public Boolean call() {
                Notification done = shadowOf(notifications).getNotification(0);
                return done != null && "Etiqueta Baixada!".equals(shadowOf(done).getContentTitle().toString());
            }
        });
        // The label is saved in external storage under the sale's id.
        File pdf = new File(Environment.getExternalStorageDirectory(), sale + ".pdf");
        // ISO-8859-1 maps every byte to one character, so the raw PDF bytes can be searched as
        // text without decoding errors.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF-1.4"));
        assertTrue(content.contains(code));
        // The label holds the buyer's address in its own layout and the seller's address from the
        // wallet set-up.
        assertTrue(content.contains("Rua do Ouvidor, 50 - sala 3"));
        assertTrue(content.contains("Avenida Paulista, 1000"));
        // Downloading the label moves the sale to waiting for delivery.
        assertEquals("WAITING_DELIVERY", row("Purchase", sale).getString("status"));

        // the list again: now on its way, with the tracking code
        MySalesActivity again = Robolectric.buildActivity(MySalesActivity.class).setup().get();
        // A new list is built, since the old one still holds the rows from before the download.
        rows(again, R.id.recycler_sales_deals, 1);
        SellerPrintLabel sent = Robolectric.buildActivity(SellerPrintLabel.class, tapRow(again, R.id.recycler_sales_deals, 0)).setup().get();
        // Once sent, the print button is hidden and the tracking code is shown instead.
        assertEquals(View.GONE, sent.findViewById(R.id.button_print_label).getVisibility());
        assertEquals(code, ((TextView) sent.findViewById(R.id.text_print_label_tracking)).getText().toString());
        click(sent.findViewById(R.id.text_print_label_clipboard));
        assertEquals(code, clipboard());
        click(sent.findViewById(R.id.text_print_label_tracking));
        // Here tracking opens a separate web view activity, unlike the buyer's screen, which loads
        // it in place.
        Intent web = shadowOf(sent).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The extra's key is not asserted, so the address is searched in the bundle's text form.
        assertTrue(web.getExtras().toString().contains("http://product.storefront.example/payments/tracking/" + code));
    }

    // ---- hand-over with the code, then the review

    @Test
    public void caughtItGivesTheCodeAndConfirmingItPaysTheSeller() throws Exception {
        // Zero starting balance, so the balance checked later is exactly the seller's share of
        // this sale.
        wallet(seller, 0);
        ParseObject item = product("Skate " + System.nanoTime(), 100, false, true);
        String sale = purchase(buyer, seller, item, "WAITING_SELLER_ACCEPT", false, null);
        assertEquals("200", post("/api/purchase/" + sale + "/accept/ok", seller, null)[0]);
        actAs(buyer);

        // Opens the buyer's in-hands screen through My Purchases.
        InHandsPurchaseActivity handOver = SellingFixture.handOverFromMyPurchases();
        assertEquals("R$ 100", ((TextView) handOver.findViewById(R.id.text_product_price)).getText().toString());
        click(handOver.findViewById(R.id.button_hands_purchase_caught));
        // The "caught it" button starts the confirmation screen, which carries the purchase's pin
        // stored on the server.
        Intent sign = waitForStarted(handOver, ReceivedSignActivity.class);
        String code = row("Purchase", sale).getString("pin");
        assertEquals(code, sign.getStringExtra("pin"));

        ReceivedSignActivity confirm = Robolectric.buildActivity(ReceivedSignActivity.class, sign).setup().get();
        assertEquals(code, ((TextView) confirm.findViewById(R.id.text_received_sign_pin)).getText().toString());
        // Typing the pin enables the submit button.
        SellingRulesTest.typePin(confirm, code);
        assertTrue(confirm.findViewById(R.id.action_submit).isEnabled());
        click(confirm.findViewById(R.id.action_submit));
        // finished polls until the confirmation screen closes itself.
        waitFor("the confirmation", finished(confirm));
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals("DONE", row("Purchase", sale).getString("status"));
        // The seller is paid 85% of the price: 100 × 0.85 = 85.0 on top of the starting 0.
        assertEquals(85.0, balance(seller), 0.001);

        // Feeds the confirmation result back to the hand-over screen, then commits pending
        // fragment transactions so the review dialog can be found by its tag.
        shadowOf(handOver).receiveResult(sign, Activity.RESULT_OK, null);
        handOver.getFragmentManager().executePendingTransactions();
        assertNotNull(handOver.getFragmentManager().findFragmentByTag(ReviewDialog.TAG));
    }

    /**
     * Submits the pin, then turns the screen while the server's reply is held back, so the reply
     * reaches the screen only after the configuration change.
     */
    @Test
    public void confirmingTheCodeWhileTheScreenTurnsStillPaysTheSeller() throws Exception {
        ParseObject item = product("Patins " + System.nanoTime(), 100, false, true);
        // Starts already waiting for shipping, so no acceptance step is needed.
        String sale = purchase(buyer, seller, item, "WAITING_SHIPPING", false, null);
        actAs(buyer);
        InHandsPurchaseActivity handOver = SellingFixture.handOverFromMyPurchases();
        click(handOver.findViewById(R.id.button_hands_purchase_caught));
        Intent sign = waitForStarted(handOver, ReceivedSignActivity.class);

        // The controller is kept so the configuration change can be applied to this screen later.
        final ActivityController<ReceivedSignActivity> controller = Robolectric.buildActivity(ReceivedSignActivity.class, sign).setup();
        SellingRulesTest.typePin(controller.get(), sign.getStringExtra("pin"));
        // One frame runs before the tap, so the typed pin settles first.
        Buying.frame();
        // The tap alone: a frame after it could take the reply before the turn.
        controller.get().findViewById(R.id.action_submit).performClick();
        // holdReplyWhile holds the reply while the rotation runs and must return true; the
        // landscape qualifier is set before configurationChange so the change has something to
        // apply.
        assertTrue(MainLooperWait.holdReplyWhile(new Runnable() {
            public void run() {
                RuntimeEnvironment.setQualifiers("+land");
                controller.configurationChange();
            }
        }));
        // controller.get() is read again after the change, so the checks follow whatever instance
        // the controller now holds.
        waitFor("the confirmation", finished(controller.get()));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals("DONE", row("Purchase", sale).getString("status"));
    }

    // ---- reject the item

    @Test
    public void rejectingTheItemWithAListedReasonRefundsIt() throws Exception {
        ParseObject item = product("Patinete " + System.nanoTime(), 90, false, true);
        String sale = purchase(buyer, seller, item, "WAITING_SHIPPING", false, null);
        actAs(buyer);

        InHandsPurchaseActivity handOver = SellingFixture.handOverFromMyPurchases();
        click(handOver.findViewById(R.id.text_hands_purchase_reject));
        // The rejection screen is started for a result, so it is found among the activities
        // started for a result.
        PurchaseRejectionActivity reject = Robolectric.buildActivity(PurchaseRejectionActivity.class,
                shadowOf(handOver).getNextStartedActivityForResult().intent).setup().get();
        RadioGroup reasons = (RadioGroup) reject.findViewById(R.id.radiogroup_purchase_rejection);
        // The label of the second reason is read before it is clicked, so the stored reason can be
        // compared with the exact visible text.
        String reason = ((TextView) reasons.getChildAt(1)).getText().toString();
        click(reasons.getChildAt(1));
        click(reject.findViewById(R.id.action_reject));
        waitFor("the rejection", finished(reject));
        assertEquals(Activity.RESULT_OK, shadowOf(reject).getResultCode());
        JSONObject refunded = row("Purchase", sale);
        // Rejecting the item refunds the sale and stores the chosen reason with it.
        assertEquals("REFUNDED", refunded.getString("status"));
        assertEquals(reason, refunded.getString("rejectionReason"));
    }

    // ---- the balance, the events and a withdrawal

    @Test
    public void withdrawingTheBalanceToABankAccountEmptiesIt() throws Exception {
        // A balance of 120.5 appears as R$ 120,50 with a comma for the decimals.
        wallet(seller, 120.5);
        ParseObject item = product("Cadeira " + System.nanoTime(), 100, false, true);
        // A finished sale, so the event list starts with exactly one row.
        purchase(buyer, seller, item, "DONE", false, null);

        final MyEventsActivity events = Robolectric.buildActivity(MyEventsActivity.class).setup().get();
        // shows polls until the balance field, with no-break spaces replaced, matches.
        waitFor("the balance", shows(events, R.id.amount, "R$ 120,50"));
        rows(events, R.id.listMyDeals, 1);
        click(events.findViewById(R.id.btnRetiraGrana));
        // The withdrawal button opens the checkout dialog; it comes prefilled with the CPF from
        // the wallet.
        final Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form instanceof DialogCheckout);
        assertEquals("52998224725", ((TextView) form.findViewById(R.id.cpf)).getText().toString());
        ((EditText) form.findViewById(R.id.nomeTitular)).setText("Ana Souza");
        ((MaterialSpinner) form.findViewById(R.id.banks)).setSelectedIndex(1);
        ((EditText) form.findViewById(R.id.agencia)).setText("1234");
        ((EditText) form.findViewById(R.id.conta)).setText("56789");
        ((EditText) form.findViewById(R.id.digito)).setText("0");
        // The holder, bank, branch, account and digit must be filled before this tap sends the
        // withdrawal.
        click(form.findViewById(R.id.sacar));
        waitForDialog("Saque realizado com sucesso!");
        // The withdrawal takes the whole balance: 120.5 − 120.5 = 0.
        assertEquals(0.0, balance(seller), 0.001);

        MyEventsActivity after = Robolectric.buildActivity(MyEventsActivity.class).setup().get();
        waitFor("the new balance", shows(after, R.id.amount, "R$ 0,00"));
        // The withdrawal adds a second event row, shown first with a minus sign before the amount.
        rows(after, R.id.listMyDeals, 2);
        assertEquals(" - R$ 120,50", rowText(after, R.id.listMyDeals, 0, R.id.valor));
    }

    // ---- MeuObmeza, which nothing opens, reads the debug server of the setting

    @Test
    public void meuObmezaReadsSalesAndPurchasesFromTheDebugServer() throws Exception {
        // MeuObmeza is built directly, and its requests go to the local debug server named in the
        // settings.
        Robolectric.buildActivity(MeuObmeza.class).setup();
        // The prefix of the logged request lines; the seller and buyer lists differ only in the
        // last segment.
        final String base = "GET http://127.0.0.1:8080/payments/api/wallet/" + seller.getObjectId() + "/purchases/";
        waitFor("both lists", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String log = new String(Files.readAllBytes(Paths.get("target", "server.log")), StandardCharsets.UTF_8);
                // With limit -1 the split keeps trailing empty parts, so a length of 3 means the
                // seller list was requested exactly twice; the buyer list must appear at least
                // once.
                return log.split(java.util.regex.Pattern.quote(base + "seller -> 200"), -1).length == 3
                        && log.contains(base + "buyer -> 200");
            }
        });
    }

    // ---- helpers

    static void text(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /**
     * Reads a view's text as a String; the view must be a TextView or a subclass.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Pager pages built by a FragmentPagerAdapter are tagged with the pager's id and the position,
     * so this finds a page's fragment, or null if that page was never created.
     */
    private static Fragment page(AppCompatActivity screen, int position) {
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /**
     * Taps the pager's next button, idles and lays the screen out again, then asserts the page
     * index. On an incomplete page the expected index is the current one, which checks that the
     * pager stayed put.
     */
    private static void next(ShippingInfo screen, int expectedPage) {
        click(screen.findViewById(R.id.button_next));
        SellingRulesTest.idle();
        layOut(screen);
        assertEquals(expectedPage, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /**
     * Reads the first item of the primary clip; if nothing has been copied, getPrimaryClip returns
     * null and this throws.
     */
    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * For waitFor: true once the activity has called finish().
     */
    static Callable<Boolean> finished(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * For waitFor: currency text may use a no-break space after R$, so it is replaced with a plain
     * space before comparing with value.
     */
    static Callable<Boolean> shows(final Activity activity, final int id, final String value) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return value.equals(text(activity, id).replace('\u00a0', ' '));
            }
        };
    }

    /**
     * For waitFor: reads the whole server log again on each poll; a missing log file throws
     * instead of returning false.
     */
    public static Callable<Boolean> serverLogged(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return new String(Files.readAllBytes(Paths.get("target", "server.log")), StandardCharsets.UTF_8).contains(text);
            }
        };
    }

    /**
     * Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
     * number of occurrences: a log of "A x A" split on "A" gives three parts, so two occurrences.
     * Pattern.quote makes dots and other regex characters match literally.
     */
    public static int serverLoggedTimes(String text) throws Exception {
        String log = new String(Files.readAllBytes(Paths.get("target", "server.log")), StandardCharsets.UTF_8);
        return log.split(Pattern.quote(text), -1).length - 1;
    }

    /** True once the server has logged the text more often than the given count. */
    public static Callable<Boolean> serverLoggedMoreThan(final String text, final int times) {
        // Passing a count taken with serverLoggedTimes before an action makes this wait only for
        // entries added after that action.
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverLoggedTimes(text) > times;
            }
        };
    }

    /**
     * Text of the most recent toast shown under Robolectric.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
