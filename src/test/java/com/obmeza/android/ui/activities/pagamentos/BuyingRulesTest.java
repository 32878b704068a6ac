/*
 * Tests the rules that buying depends on. The form's own field checks are driven through check,
 * which types text, calls the form's focus listener as if the field were left, and reads the
 * Boolean the form stores in the field's tag. BuyerPay's CPF field keeps its result in its tag the
 * same way. Rules decided by the server (CEP lookup, installment table, bank slip limit, card
 * brand, wallet fields) are observed through the error dialog, the extras of the screens each step
 * starts, and rows read back with ParseMaster. Each test starts with a new device and with a new
 * seller, product and buyer made through Buying.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obmeza.android.NewDevice;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.models.Products;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.Callable;

import static com.obmeza.android.ui.activities.pagamentos.Buying.CPF;
import static com.obmeza.android.ui.activities.pagamentos.Buying.chooseDelivery;
import static com.obmeza.android.ui.activities.pagamentos.Buying.click;
import static com.obmeza.android.ui.activities.pagamentos.Buying.productOfANewSeller;
import static com.obmeza.android.ui.activities.pagamentos.Buying.type;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitFor;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitForErrorDialog;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitForLoading;
import static com.obmeza.android.ui.activities.pagamentos.Buying.waitForStarted;
import static com.obmeza.android.ui.activities.pagamentos.Buying.walletOfTheBuyer;
import static com.obmeza.android.ui.activities.pagamentos.BuyingTest.confirmBankSlip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules buying rests on: card, CVC, expiry and CPF checks, CEP, installments, the slip limit, unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BuyingRulesTest {

    @Before
    public void setUp() throws Exception {
        NewDevice.start();
    }

    @Test
    public void cardNumberCvcExpiryAndHolderAreCheckedOnTheForm() throws Exception {
        // cardForm also gives this buyer a wallet, so the form opens without the CPF step.
        CreditCardFormActivity form = cardForm(productOfANewSeller("Luminária " + System.nanoTime(), 80));
        EditText name = (EditText) form.findViewById(R.id.edit_holder_name);
        EditText number = (EditText) form.findViewById(R.id.edit_credit_card);
        EditText cvc = (EditText) form.findViewById(R.id.edit_cvc);
        EditText expiry = (EditText) form.findViewById(R.id.edit_expiration_date);

        assertEquals(false, check(form, name, "Maria"));
        assertEquals(true, check(form, name, "Maria Souza"));
        // a wrong check digit, then an unknown brand, then Visa
        assertEquals(false, check(form, number, "4111111111111112"));
        assertEquals(false, check(form, number, "9111111111111111"));
        assertEquals(true, check(form, number, "4111111111111111"));
        // the CVC takes 3 digits for Visa, 4 for Amex
        cvc.requestFocus();
        // While the number belongs to a 3-digit brand, the field caps the code as characters
        // arrive, so the fourth digit is dropped and "123" remains; "12" then fails for being
        // short.
        type(cvc, "1234");
        assertEquals("123", cvc.getText().toString());
        assertEquals(false, check(form, cvc, "12"));
        // A 4-digit brand lifts the cap. The field is cleared and retyped because the earlier text
        // was cut to three digits.
        assertEquals(true, check(form, number, "378282246310005"));
        cvc.setText("");
        cvc.requestFocus();
        type(cvc, "1234");
        assertEquals(true, check(form, cvc, "1234"));
        // expiry: a month that does not exist, a month already past, a month to come
        assertEquals(false, check(form, expiry, "1330"));
        assertEquals(false, check(form, expiry, "0120"));
        assertEquals(true, check(form, expiry, "1299"));

        // the first field that fails takes the focus and nothing is sent
        check(form, (EditText) form.findViewById(R.id.edit_holder_cpf), CPF);
        // The holder's CPF is now valid and the number fails its check again, so tapping order is
        // expected to move the focus to the number.
        check(form, number, "4111111111111112");
        click(form.findViewById(R.id.button_credit_card_order));
        assertTrue(number.hasFocus());
        // No Card row exists for the buyer, which shows the failed form sent nothing to the
        // server.
        assertEquals(0, ParseMaster.find("Card", new JSONObject().put("walletUserId", ParseUser.getCurrentUser().getObjectId())).length());
    }

    @Test
    public void cpfIsCheckedAndMaskedOnBothScreens() throws Exception {
        Products product = productOfANewSeller("Estante " + System.nanoTime(), 80);
        // This buyer has no wallet yet, so BuyerPay asks for the CPF and masks it as it is typed.
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        EditText cpf = (EditText) pay.findViewById(R.id.cpf);
        type(cpf, "11111111111");
        assertEquals("111.111.111-11", cpf.getText().toString());
        // Eleven equal digits are masked like any other CPF, but the tag says the check failed.
        assertEquals(Boolean.FALSE, cpf.getTag());
        click(pay.findViewById(R.id.button_buyer_pay_bank_slip));
        // While the tag is FALSE, the bank slip button answers with this toast instead of a
        // confirmation.
        assertEquals("Dados incorretos", ShadowToast.getTextOfLatestToast());
        // The field is cleared first because type appends to the text already there.
        cpf.setText("");
        // This number differs from CPF only in its last digit and is refused.
        type(cpf, "52998224724");
        assertEquals(Boolean.FALSE, cpf.getTag());
        cpf.setText("");
        type(cpf, CPF);
        assertEquals(Boolean.TRUE, cpf.getTag());

        // The wallet is created here so cardForm finds it and does not add a second row.
        walletOfTheBuyer();
        CreditCardFormActivity form = cardForm(product);
        EditText holderCpf = (EditText) form.findViewById(R.id.edit_holder_cpf);
        // The holder's CPF is masked even when its check fails.
        assertEquals(false, check(form, holderCpf, "12345678900"));
        assertEquals("123.456.789-00", holderCpf.getText().toString());
        assertEquals(true, check(form, holderCpf, CPF));
    }

    @Test
    public void aCepNotFoundShowsTheAddressErrorWithTheServersMessage() throws Exception {
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class,
                chooseDelivery(productOfANewSeller("Tapete " + System.nanoTime(), 80), true)).setup().get();
        waitForLoading();
        final EditText cep = (EditText) pay.findViewById(R.id.cep);
        // Seven digits: the length check answers with a toast.
        type(cep, "0131010");
        cep.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("O CEP deve conter 8 dígitos.", ShadowToast.getTextOfLatestToast());
        // A street typed by hand, to see what the failed lookup does to it.
        type((EditText) pay.findViewById(R.id.endereco), "Rua digitada");
        // Appending "9" makes the eight-digit "01310109", a CEP the server has no address for.
        type(cep, "9");
        cep.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitForErrorDialog("CEP não encontrado. Veja se você digitou corretamente.");
        // The not-found answer clears the street the buyer typed.
        assertEquals("", ((EditText) pay.findViewById(R.id.endereco)).getText().toString());
    }

    @Test
    public void installmentsFollowTheServersRule() throws Exception {
        // at most 12, none under R$ 10: R$ 25 gives two, R$ 1000 gives twelve
        HashMap<Integer, String> small = installmentsOffered(productOfANewSeller("Caneca " + System.nanoTime(), 25));
        // Worked numbers: 25 / 2 = 12.50 is at least 10, but 25 / 3 = 8.33 is not, so only two
        // installments; 1000 / 12 = 83.33 keeps all twelve, and 1000 / 7 = 142.857 shows as
        // 142,86.
        assertEquals(2, small.size());
        assertEquals("1x de R$ 25,00 sem juros", small.get(1));
        assertEquals("2x de R$ 12,50 sem juros", small.get(2));
        HashMap<Integer, String> large = installmentsOffered(productOfANewSeller("Geladeira " + System.nanoTime(), 1000));
        assertEquals(12, large.size());
        assertEquals("7x de R$ 142,86 sem juros", large.get(7));
        assertEquals("12x de R$ 83,33 sem juros", large.get(12));
    }

    @Test
    public void onlyUnpaidSlipsCountForTheLimitAndPurchasesStayUnpaid() throws Exception {
        // The price of 60 matches the amount unpaidSlip writes.
        Products product = productOfANewSeller("Ventilador " + System.nanoTime(), 60);
        walletOfTheBuyer();
        String buyerId = ParseUser.getCurrentUser().getObjectId();
        // Two unpaid slips written straight to the backend fill the limit. The first id is kept so
        // it can later be marked paid.
        String first = unpaidSlip(buyerId, product);
        unpaidSlip(buyerId, product);
        BuyerPay refused = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        confirmBankSlip(refused);
        waitForErrorDialog("Limite de boletos emitidos alcançado");

        // a test marks one slip paid: it no longer counts, and a new slip is issued unpaid
        ParseMaster.request("PUT", "/classes/Purchase/" + first, new JSONObject().put("status", "WAITING_SELLER_ACCEPT").toString());
        // With one unpaid slip left, a new slip is accepted and the order screen opens.
        BuyerPay issued = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        confirmBankSlip(issued);
        waitForStarted(issued, OrderSuccess.class);
        // Two unpaid rows remain (the second direct slip plus the new one) out of three rows in
        // all, including the one marked paid.
        assertEquals(2, ParseMaster.find("Purchase", new JSONObject().put("buyerId", buyerId).put("status", "WAITING_PAYMENT")).length());
        assertEquals(3, ParseMaster.find("Purchase", new JSONObject().put("buyerId", buyerId)).length());
    }

    @Test
    public void theServersErrorsShowInTheErrorDialog() throws Exception {
        // a card brand the processor does not take (Discover passes the form's checks)
        Products product = productOfANewSeller("Bicicleta infantil " + System.nanoTime(), 70);
        walletOfTheBuyer();
        CreditCardFormActivity form = cardForm(product);
        type((EditText) form.findViewById(R.id.edit_holder_name), "Maria Souza");
        type((EditText) form.findViewById(R.id.edit_holder_cpf), CPF);
        // Typed as raw digits; the form masks the number and the expiry itself.
        type((EditText) form.findViewById(R.id.edit_credit_card), "6011111111111117");
        type((EditText) form.findViewById(R.id.edit_expiration_date), "0830");
        type((EditText) form.findViewById(R.id.edit_cvc), "123");
        click(form.findViewById(R.id.button_credit_card_order));
        // The server's reason is appended to the dialog's text in parentheses.
        waitForErrorDialog("Confira os dados do cartão e tente novamente. (Bandeira do cartão não aceita)");
        // A refused card leaves no Purchase row.
        assertEquals(0, ParseMaster.find("Purchase", new JSONObject().put("buyerId", ParseUser.getCurrentUser().getObjectId())).length());

        // a buyer without an e-mail: the wallet the first purchase makes lacks a field
        ParseUser noEmail = new ParseUser();
        // Signing up makes this user the current one, in place of the buyer made by
        // productOfANewSeller; no e-mail is set.
        noEmail.setUsername("semEmail" + System.nanoTime());
        noEmail.setPassword("senha-sem-email");
        noEmail.put("username_public", "Sem Email");
        noEmail.signUp();
        // This user has no wallet, so the CPF is typed and the wallet is created when the slip is
        // confirmed.
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        type((EditText) pay.findViewById(R.id.cpf), CPF);
        confirmBankSlip(pay);
        waitForErrorDialog("Tente novamente. (E-mail obrigatório)");
        // The failed wallet creation leaves no Wallet row for the user.
        assertFalse(ParseMaster.find("Wallet", new JSONObject().put("userId", noEmail.getObjectId())).length() > 0);
    }

    /** The card form as BuyerPay opens it for a buyer with a wallet and no card. */
    private static CreditCardFormActivity cardForm(Products product) throws Exception {
        // walletOfTheBuyer adds a row on every call, so it runs only when the buyer has none; a
        // second row would break tests that read the wallet with onlyRow.
        if (ParseMaster.find("Wallet", new JSONObject().put("userId", ParseUser.getCurrentUser().getObjectId())).length() == 0) {
            walletOfTheBuyer();
        }
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        // Without a saved card, the review button starts CreditCardFormActivity. Robolectric does
        // not launch it, so it is built from the started intent.
        click(pay.findViewById(R.id.bt_confirm_review));
        return Robolectric.buildActivity(CreditCardFormActivity.class, waitForStarted(pay, CreditCardFormActivity.class)).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static HashMap<Integer, String> installmentsOffered(Products product) throws Exception {
        // Each call comes with a new buyer from productOfANewSeller, so the wallet is created
        // without checking first.
        walletOfTheBuyer();
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, false)).setup().get();
        waitForLoading();
        click(pay.findViewById(R.id.bt_confirm_review));
        Intent form = waitForStarted(pay, CreditCardFormActivity.class);
        // The map is keyed by the number of installments, for example 2 → "2x de R$ 12,50 sem
        // juros".
        return (HashMap<Integer, String>) form.getSerializableExtra("installments");
    }

    /** Types the text into a field and leaves it, as the user moving on; answers the field's check. */
    private static Boolean check(CreditCardFormActivity form, EditText field, String text) {
        // The field is cleared because type appends, so earlier text would otherwise be kept.
        field.setText("");
        field.requestFocus();
        type(field, text);
        // requestFocus alone never takes the focus away, so the form's listener is called
        // directly, as when the user moves to the next field.
        form.onFocusChange(field, false);
        // If the form never checked the field, the tag is null and the callers' assertEquals
        // fails.
        return (Boolean) field.getTag();
    }

    private static String unpaidSlip(String buyerId, Products product) throws Exception {
        // Written straight to the backend as an unpaid bank slip, so it counts toward the slip
        // limit without going through the app.
        return ParseMaster.create("Purchase", new JSONObject().put("buyerId", buyerId).put("sellerId", product.getUserId())
                .put("productId", product.getObjectId()).put("amount", 60).put("useBoleto", true).put("useDelivery", false)
                .put("status", "WAITING_PAYMENT"));
    }
}
