/*
 * Runs the buying flow end to end: ShippingActivity, BuyerPay, the card form or the saved-card
 * screen, the CVC dialog, OrderSuccess, the bank slip page, the chat with the seller and home.
 * Robolectric starts no activity by itself, so each screen is built from the intent the previous
 * one started, as found by waitForStarted or ShadowActivity, and results travel back through
 * receiveResult. What the app sent is checked in the backend through ParseMaster and the Buying
 * helpers. Native graphics and a fixed screen configuration let saveScreen draw real pixels at a
 * known size. Each test begins on a new device with its own seller, product and buyer.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.UserWallet;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.concurrent.Callable;

import static com.obmeza.android.ui.activities.pagamentos.Buying.CPF;
import static com.obmeza.android.ui.activities.pagamentos.Buying.chooseDelivery;
import static com.obmeza.android.ui.activities.pagamentos.Buying.click;
import static com.obmeza.android.ui.activities.pagamentos.Buying.frame;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitForErrorDialog;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitForLoading;
import static com.obmeza.android.ui.activities.pagamentos.Buying.onlyRow;
import static com.obmeza.android.ui.activities.pagamentos.Buying.productOfANewSeller;
import static com.obmeza.android.ui.activities.pagamentos.Buying.saveScreen;
import static com.obmeza.android.ui.activities.pagamentos.Buying.savedCard;
import static com.obmeza.android.ui.activities.pagamentos.Buying.type;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitFor;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitForStarted;
import static com.obmeza.android.ui.activities.pagamentos.Buying.walletOfTheBuyer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying a product with online payment through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BuyingTest {

    @Before
    public void setUp() throws Exception {
        NewDevice.start();
    }

    // ---- choose the delivery; going back records where the buyer left

    @Test
    public void chooseTheDeliveryAndGoingBackRecordsTheAbandonment() throws Exception {
        Products product = productOfANewSeller("Bicicleta aro 26 " + System.nanoTime(), 150);
        ShippingActivity shipping = Robolectric.buildActivity(ShippingActivity.class,
                ShippingActivity.getStartIntent(org.robolectric.RuntimeEnvironment.getApplication(), product)).setup().get();
        // Drawn before anything is chosen, so the picture shows the screen as it opens.
        saveScreen(shipping, "1-shipping");
        // nothing chosen yet: continue does nothing
        click(shipping.findViewById(R.id.button_shipping_continue));
        // With no option chosen, continue starts no activity at all.
        assertEquals(null, shadowOf(shipping).getNextStartedActivity());

        // The option is clicked directly; only the continue button needs the frames that click
        // provides.
        shipping.findViewById(R.id.compound_in_hands).performClick();
        click(shipping.findViewById(R.id.button_shipping_continue));
        Intent inHands = shadowOf(shipping).getNextStartedActivityForResult().intent;
        // The default is the opposite of the expected value, so a missing extra also fails.
        assertFalse(inHands.getBooleanExtra("useDelivery", true));
        // The product travels as a Serializable extra, so it is compared by objectId rather than
        // by reference.
        assertEquals(product.getObjectId(), ((Products) inHands.getSerializableExtra("productFromExtra")).getObjectId());

        shipping.findViewById(R.id.compound_correios).performClick();
        shipping.findViewById(R.id.button_shipping_continue).performClick();
        Intent correios = shadowOf(shipping).getNextStartedActivityForResult().intent;
        // Again the default is the opposite of what the Correios option must send.
        assertTrue(correios.getBooleanExtra("useDelivery", false));

        // the buyer backs out of the payment screen: its step comes back and is recorded
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, correios).setup().get();
        // BuyerPay answers the back press with RESULT_FIRST_USER and an intent describing its
        // step.
        pay.onBackPressed();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(pay).getResultCode());
        // Delivered to ShippingActivity as the system would deliver it when BuyerPay finishes;
        // ShippingActivity then records the abandonment.
        shadowOf(shipping).receiveResult(correios, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        final String buyerId = ParseUser.getCurrentUser().getObjectId();
        // The abandonment is written asynchronously, so the test polls for the row.
        waitFor("the abandonment", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseMaster.find("CartAbandons", new JSONObject().put("userId", buyerId)).length() == 1;
            }
        });
        // onlyRow also checks that exactly one row was written.
        JSONObject abandon = onlyRow("CartAbandons", "userId", buyerId);
        assertEquals(product.getObjectId(), abandon.getString("productId"));
        // BuyerPay's step is 2, named "address"; ShippingActivity's own step is 1.
        assertEquals(2, abandon.getInt("step"));
        assertEquals("address", abandon.getString("stepName"));

        // the step is recorded once: backing out of the delivery screen now hands none to the
        // product screen, while a buyer leaving it straight away hands step 1 over
        shipping.onBackPressed();
        // Once BuyerPay's step has been recorded, leaving the delivery screen reports nothing to
        // the product screen.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shipping).getResultCode());
        // A new delivery screen, left before choosing anything.
        ShippingActivity left = Robolectric.buildActivity(ShippingActivity.class,
                ShippingActivity.getStartIntent(org.robolectric.RuntimeEnvironment.getApplication(), product)).setup().get();
        left.onBackPressed();
        // 1 is Activity.RESULT_FIRST_USER, the same code BuyerPay returned, now carrying
        // ShippingActivity's own step.
        assertEquals(1, shadowOf(left).getResultCode());
        assertEquals(1, shadowOf(left).getResultIntent().getIntExtra("step-number", 0));
        assertEquals("delivery_method", shadowOf(left).getResultIntent().getStringExtra("step-name"));
    }

    // ---- address by CEP, CPF, the wallet made on the first purchase, installments, card screen

    @Test
    public void addressByCepCpfAndANewWalletLeadToTheCardScreens() throws Exception {
        Products product = productOfANewSeller("Guarda-roupa " + System.nanoTime(), 150);
        // No walletOfTheBuyer call here, so BuyerPay finds no wallet and shows the CPF group.
        final BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, true)).setup().get();
        final View cpfGroup = pay.findViewById(R.id.viewgroup_cpf_field);
        waitFor("no wallet yet: the CPF is asked", new Callable<Boolean>() {
            public Boolean call() {
                return cpfGroup.getVisibility() == View.VISIBLE;
            }
        });

        final EditText cep = (EditText) pay.findViewById(R.id.cep);
        // Eight digits followed by the keyboard's done action start the address lookup.
        type(cep, "01310100");
        cep.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final EditText street = (EditText) pay.findViewById(R.id.endereco);
        waitFor("the address of the CEP", new Callable<Boolean>() {
            public Boolean call() {
                return "Avenida Paulista".equals(street.getText().toString());
            }
        });
        // When the lookup fills the address, the focus moves to the number field.
        assertTrue(pay.findViewById(R.id.numero).hasFocus());
        type((EditText) pay.findViewById(R.id.numero), "1000");
        EditText cpf = (EditText) pay.findViewById(R.id.cpf);
        type(cpf, CPF);
        // The eleven digits are masked as they are typed, and the tag marks the CPF as valid.
        assertEquals("529.982.247-25", cpf.getText().toString());
        assertEquals(Boolean.TRUE, cpf.getTag());
        saveScreen(pay, "2-buyer-pay");

        pay.findViewById(R.id.bt_confirm_review).performClick();
        // The wallet is created when review is confirmed, from the CPF, the address and the
        // buyer's data.
        Intent form = waitForStarted(pay, CreditCardFormActivity.class);
        JSONObject wallet = onlyRow("Wallet", "userId", ParseUser.getCurrentUser().getObjectId());
        assertEquals(CPF, wallet.getString("taxDocumentNumber"));
        assertEquals("GOT_BUYER", wallet.getString("status"));
        assertEquals("01310100", wallet.getString("postalCode"));
        @SuppressWarnings("unchecked")
        HashMap<Integer, String> installments = (HashMap<Integer, String>) form.getSerializableExtra("installments");
        // 150 / 3 = 50,00, and 50 is above the R$ 10 floor, so three installments are offered.
        assertEquals("3x de R$ 50,00 sem juros", installments.get(3));
        assertEquals("Avenida Paulista", ((com.obmeza.android.models.api.Address) form.getSerializableExtra("user-address")).address);
        assertTrue(form.getBooleanExtra("useDelivery", false));

        // with a saved card the selection screen opens instead, with the wallet's cards
        savedCard("4242", "visa");
        // The same BuyerPay confirms again; now that the wallet holds a card, the card selection
        // screen opens instead of the form.
        pay.findViewById(R.id.bt_confirm_review).performClick();
        Intent cards = waitForStarted(pay, CreditCardActivity.class);
        UserWallet read = (UserWallet) cards.getSerializableExtra("user-wallet");
        // The wallet passed in the intent holds exactly the one saved card.
        assertEquals(1, read.getWallet().getCards().size());
        assertEquals("4242", read.getWallet().getCards().get(0).getLastDigits());
    }

    // ---- pay with a new card

    @Test
    public void payWithANewCard() throws Exception {
        Products product = productOfANewSeller("Câmera digital " + System.nanoTime(), 150);
        // A wallet already exists, so BuyerPay skips the CPF step.
        walletOfTheBuyer();
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        click(pay.findViewById(R.id.bt_confirm_review));
        CreditCardFormActivity form = Robolectric.buildActivity(CreditCardFormActivity.class,
                waitForStarted(pay, CreditCardFormActivity.class)).setup().get();

        type((EditText) form.findViewById(R.id.edit_holder_name), "Maria Souza");
        type((EditText) form.findViewById(R.id.edit_holder_cpf), CPF);
        type((EditText) form.findViewById(R.id.edit_credit_card), "4111111111111111");
        type((EditText) form.findViewById(R.id.edit_expiration_date), "0830");
        type((EditText) form.findViewById(R.id.edit_cvc), "123");
        // The raw digits typed above are grouped by four and the expiry gets its slash.
        assertEquals("4111 1111 1111 1111", ((EditText) form.findViewById(R.id.edit_credit_card)).getText().toString());
        assertEquals("08/30", ((EditText) form.findViewById(R.id.edit_expiration_date)).getText().toString());
        Spinner installments = (Spinner) form.findViewById(R.id.spinner_installment);
        assertEquals("1x de R$ 150,00 sem juros", installments.getItemAtPosition(0));
        // Position 0 is 1x, so position 2 is three installments, as the purchase row records
        // below.
        installments.setSelection(2);
        saveScreen(form, "3-card-form");

        click(form.findViewById(R.id.button_credit_card_order));
        Intent order = waitForStarted(form, OrderSuccess.class);
        String buyerId = ParseUser.getCurrentUser().getObjectId();
        JSONObject card = onlyRow("Card", "walletUserId", buyerId);
        assertEquals("1111", card.getString("lastDigits"));
        assertEquals("visa", card.getString("operator"));
        // The stored card keeps only its last digits and brand; the full number appears nowhere in
        // the row.
        assertFalse(card.toString().contains("4111111111111111"));
        JSONObject purchase = onlyRow("Purchase", "buyerId", buyerId);
        // The purchase refers to the card row just written.
        assertEquals(card.getString("objectId"), purchase.getString("cardId"));
        assertEquals(3, purchase.getInt("installments"));
        assertEquals(150.0, purchase.getDouble("amount"), 0.001);
        assertEquals(product.getObjectId(), purchase.getString("productId"));
        assertEquals(product.getUserId(), purchase.getString("sellerId"));
        assertFalse(purchase.getBoolean("useDelivery"));
        // the card processor never approves: the purchase waits for its payment
        assertEquals("WAITING_PAYMENT", purchase.getString("status"));
        // OrderSuccess receives the Purchase the server answered with, as a Serializable extra.
        assertEquals(Integer.valueOf(3), ((Purchase) order.getSerializableExtra("purchase")).installments);
    }

    // ---- pay with a saved card, delivered by Correios

    @Test
    public void payWithASavedCardDeliveredByCorreios() throws Exception {
        Products product = productOfANewSeller("Aparador de livros " + System.nanoTime(), 90);
        walletOfTheBuyer();
        String saved = savedCard("4242", "visa");
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, true)).setup().get();
        waitForLoading();
        // Fills the address through the CEP lookup; Correios delivery needs it.
        fillAddress(pay);
        click(pay.findViewById(R.id.bt_confirm_review));
        CreditCardActivity cards = Robolectric.buildActivity(CreditCardActivity.class,
                waitForStarted(pay, CreditCardActivity.class)).setup().get();
        // The screen gives the radio button of its first card the id 1.
        RadioButton card = (RadioButton) cards.findViewById(1);
        assertEquals("**** **** **** 4242", card.getText().toString());
        card.performClick();
        ((Spinner) cards.findViewById(R.id.spinner_installment)).setSelection(1);
        saveScreen(cards, "4-saved-cards");

        // A saved card asks for its CVC in a dialog before the order is sent.
        click(cards.findViewById(R.id.button_credit_card_order));
        Dialog cvc = ShadowDialog.getLatestDialog();
        assertTrue(cvc instanceof com.obmeza.android.dialog.pagamentos.CVCDialog);
        type((EditText) cvc.findViewById(R.id.edit_dialog_cvc), "321");
        click(cvc.findViewById(R.id.button_confirm));
        // Built from the intent the card screen started, so its texts can be read.
        OrderSuccess order = Robolectric.buildActivity(OrderSuccess.class, waitForStarted(cards, OrderSuccess.class)).setup().get();

        JSONObject purchase = onlyRow("Purchase", "buyerId", ParseUser.getCurrentUser().getObjectId());
        assertEquals(saved, purchase.getString("cardId"));
        assertEquals(2, purchase.getInt("installments"));
        assertTrue(purchase.getBoolean("useDelivery"));
        assertEquals("Avenida Paulista", purchase.getJSONObject("address").getString("street"));
        assertEquals("250", purchase.getJSONObject("address").getString("streetNumber"));
        assertEquals("WAITING_PAYMENT", purchase.getString("status"));
        // Joined from fillAddress: street, number, complement and CEP.
        assertEquals("Avenida Paulista 250, ap 12 - 01310100",
                ((TextView) order.findViewById(R.id.text_buyer_address)).getText().toString());
        assertEquals("R$ 90,00", ((TextView) order.findViewById(R.id.text_order_total_price)).getText().toString());
        saveScreen(order, "4-order-correios");
    }

    // the card screen is destroyed (as on a rotation) while the purchase is on its way: the
    // reply still arrives, the purchase stands and the gone screen asks for nothing more
    @Test
    public void aPurchaseReplyAfterTheCardScreenIsDestroyedIsTakenQuietly() throws Exception {
        Products product = productOfANewSeller("Luminária de mesa " + System.nanoTime(), 80);
        walletOfTheBuyer();
        String saved = savedCard("4242", "visa");
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        click(pay.findViewById(R.id.bt_confirm_review));
        ActivityController<CreditCardActivity> controller = Robolectric.buildActivity(CreditCardActivity.class,
                waitForStarted(pay, CreditCardActivity.class)).setup();
        CreditCardActivity cards = controller.get();
        // The first card's radio button again, as in the saved-card test.
        cards.findViewById(1).performClick();
        click(cards.findViewById(R.id.button_credit_card_order));
        Dialog cvc = ShadowDialog.getLatestDialog();
        type((EditText) cvc.findViewById(R.id.edit_dialog_cvc), "321");
        // performClick is used without click, so the frame runs first to let the confirm button
        // take the tap.
        frame();
        cvc.findViewById(R.id.button_confirm).performClick();
        // The screen is torn down right after the tap, while the purchase request is still in
        // flight.
        controller.pause().stop().destroy();

        assertTrue(MainLooperWait.collectWhileAReplyWaits());
        // Lets main-thread work posted by the reply run, so anything the destroyed screen started
        // would show in its queue.
        frame();
        JSONObject purchase = onlyRow("Purchase", "buyerId", ParseUser.getCurrentUser().getObjectId());
        assertEquals(saved, purchase.getString("cardId"));
        assertEquals("WAITING_PAYMENT", purchase.getString("status"));
        // The gone screen started no activity once the reply came back.
        assertEquals(null, shadowOf(cards).getNextStartedActivity());
    }

    // ---- bank slip; the slip page and its bar code; over the limit

    @Test
    public void payByBankSlipSeeTheSlipAndCopyItsCode() throws Exception {
        Products product = productOfANewSeller("Mesa de centro " + System.nanoTime(), 120);
        walletOfTheBuyer();
        // Correios delivery, with the address filled through fillAddress.
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, true)).setup().get();
        waitForLoading();
        fillAddress(pay);
        confirmBankSlip(pay);
        Intent orderIntent = waitForStarted(pay, OrderSuccess.class);
        String buyerId = ParseUser.getCurrentUser().getObjectId();
        JSONObject purchase = onlyRow("Purchase", "buyerId", buyerId);
        assertTrue(purchase.getBoolean("useBoleto"));
        assertEquals("WAITING_PAYMENT", purchase.getString("status"));
        String link = purchase.getString("boletoLink");
        // OrderSuccess receives the same slip link the backend stored on the purchase.
        assertEquals(link, orderIntent.getStringExtra("bank-slip-url"));

        OrderSuccess order = Robolectric.buildActivity(OrderSuccess.class, orderIntent).setup().get();
        // With a slip link, the done button opens the slip page.
        assertEquals("Ver boleto", ((Button) order.findViewById(R.id.action_done)).getText().toString());
        click(order.findViewById(R.id.action_done));
        Intent slip = waitForStarted(order, BankSlipWebViewActivity.class);
        BankSlipWebViewActivity page = Robolectric.buildActivity(BankSlipWebViewActivity.class, slip).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The page only asked the WebView to load the link; the shadow WebView fetches nothing.
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // no web engine on this device: the test loads the page and runs its script as the
        // WebView would
        shadowOf(web).getWebViewClient().onPageStarted(web, link, null);
        // The slip page is fetched over HTTP with Buying.get, so the script's answer can be taken
        // from its HTML.
        String html = Buying.get(link);
        shadowOf(web).getWebViewClient().onPageFinished(web, link);
        // the script's null, as on a page without a code, leaves the copy hidden
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // While the script has found no code, the activity creates no options menu.
        assertFalse(page.onCreateOptionsMenu(new PopupMenu(page, web).getMenu()));
        answerScript(web, html);
        String copied = copyBarCode(page);
        // The copied code is 47 digits, starting with 999.
        assertTrue(copied, copied.matches("999\\d{44}"));
        assertTrue(html.contains("R$ 120,00"));
        saveScreen(page, "5-bank-slip");

        // a second unpaid slip reaches the limit of the settings: the third is refused
        ParseMaster.create("Purchase", new JSONObject().put("buyerId", buyerId).put("useBoleto", true)
                .put("status", "WAITING_PAYMENT").put("productId", product.getObjectId()).put("amount", 120));
        // The slip just issued and the row written above make two unpaid slips, so this third one
        // is refused.
        BuyerPay again = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        confirmBankSlip(again);
        waitForErrorDialog("Limite de boletos emitidos alcançado");
    }

    // ---- the order screen, the chat with the seller, back home

    @Test
    public void theOrderScreenOpensTheChatWithTheSellerAndGoesHome() throws Exception {
        Products product = productOfANewSeller("Cadeira de balanço " + System.nanoTime(), 200);
        walletOfTheBuyer();
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        // In-hands delivery with a bank slip, so the order screen hides the freight row.
        confirmBankSlip(pay);
        OrderSuccess order = Robolectric.buildActivity(OrderSuccess.class, waitForStarted(pay, OrderSuccess.class)).setup().get();
        saveScreen(order, "6-order-in-hands");
        assertEquals(product.getName(), ((TextView) order.findViewById(R.id.titleProduct)).getText().toString());
        assertEquals("R$ 200,00", ((TextView) order.findViewById(R.id.text_order_total_price)).getText().toString());
        assertEquals(View.VISIBLE, order.findViewById(R.id.text_order_bank_slip).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.tablerow_order_freight).getVisibility());

        // The delivery option group opens the chat with the seller.
        click(order.findViewById(R.id.viewgroup_order_delivery_option));
        Intent chat = waitForStarted(order, com.obmeza.android.ui.activities.chat.MessagesActivity.class);
        String buyerId = ParseUser.getCurrentUser().getObjectId();
        // The conversation is read back from the backend by the id passed in the extra.
        JSONObject conversation = ParseMaster.get("Conversations", chat.getStringExtra("conversationId"));
        assertEquals(buyerId, conversation.getJSONObject("user_from").getString("objectId"));
        assertEquals(product.getUserId(), conversation.getJSONObject("user_to").getString("objectId"));
        assertEquals(product.getObjectId(), conversation.getJSONObject("product").getString("objectId"));
        assertEquals(product.getUserId(), chat.getStringExtra("toId"));

        // Here the done button leads to the home listing, with the "home-action" action.
        click(order.findViewById(R.id.action_done));
        Intent home = waitForStarted(order, com.obmeza.android.ui.activities.ProductListingActivity.class);
        assertEquals("home-action", home.getAction());
    }

    /**
     * Fills the address as a buyer would: CEP first, then the number and complement.
     */
    private static void fillAddress(BuyerPay pay) throws Exception {
        type((EditText) pay.findViewById(R.id.name), "Ana Lima");
        final EditText cep = (EditText) pay.findViewById(R.id.cep);
        type(cep, "01310100");
        cep.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final EditText street = (EditText) pay.findViewById(R.id.endereco);
        // Waits for the lookup's street before typing, so the number and complement are entered
        // after the lookup has answered.
        waitFor("the address of the CEP", new Callable<Boolean>() {
            public Boolean call() {
                return "Avenida Paulista".equals(street.getText().toString());
            }
        });
        type((EditText) pay.findViewById(R.id.numero), "250");
        type((EditText) pay.findViewById(R.id.complemento), "ap 12");
    }

    /**
     * Also used by BuyingRulesTest. Tapping the slip button opens a confirmation AlertDialog; the
     * cast fails if the latest dialog is anything else, such as when a CPF check blocks the tap.
     */
    static void confirmBankSlip(BuyerPay pay) {
        click(pay.findViewById(R.id.button_buyer_pay_bank_slip));
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * The script's answer, JSON-encoded as a WebView gives it: the longest nowrap cell, without
     * spaces and dots.
     */
    private static void answerScript(WebView web, String html) {
        // The script the page ran must read the page's nowrap cells.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("nowrap"));
        String longest = "";
        // Finds the longest text among the page's nowrap cells.
        java.util.regex.Matcher cell = java.util.regex.Pattern.compile("<td nowrap>([^<]*)</td>").matcher(html);
        while (cell.find()) {
            if (cell.group(1).length() > longest.length()) {
                longest = cell.group(1);
            }
        }
        // A WebView hands evaluateJavascript callbacks a JSON-encoded value, so the code is
        // quoted. Spaces and dots are removed first: a cell "1234.5 6789" would give "123456789".
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(longest.replaceAll("\\s+", "").replace(".", "")));
        // Runs the callbacks the answer posted, so the activity can update its menu before
        // copyBarCode.
        frame();
    }

    private static String copyBarCode(BankSlipWebViewActivity page) {
        // clickMenuItem answers true only if the menu handled the copy item; the copied code is
        // then read back from the clipboard's first item.
        assertTrue(shadowOf(page).clickMenuItem(R.id.menu_bank_slip_copy));
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
