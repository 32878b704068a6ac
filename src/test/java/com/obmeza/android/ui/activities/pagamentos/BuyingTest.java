package com.obmeza.android.ui.activities.pagamentos;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.UserWallet;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.concurrent.Callable;

import static com.obmeza.android.ui.activities.pagamentos.Buying.CPF;
import static com.obmeza.android.ui.activities.pagamentos.Buying.chooseDelivery;
import static com.obmeza.android.ui.activities.pagamentos.Buying.click;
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

/** Step 13: buying a product with online payment through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BuyingTest {

    @Before
    public void setUp() throws Exception {
        Buying.setUp();
    }

    // ---- job 1: choose the delivery; going back records where the buyer left

    @Test
    public void chooseTheDeliveryAndGoingBackRecordsTheAbandonment() throws Exception {
        Products product = productOfANewSeller("Bicicleta aro 26 " + System.nanoTime(), 150);
        ShippingActivity shipping = Robolectric.buildActivity(ShippingActivity.class,
                ShippingActivity.getStartIntent(org.robolectric.RuntimeEnvironment.getApplication(), product)).setup().get();
        saveScreen(shipping, "1-shipping");
        // nothing chosen yet: continue does nothing
        click(shipping.findViewById(R.id.button_shipping_continue));
        assertEquals(null, shadowOf(shipping).getNextStartedActivity());

        shipping.findViewById(R.id.compound_in_hands).performClick();
        click(shipping.findViewById(R.id.button_shipping_continue));
        Intent inHands = shadowOf(shipping).getNextStartedActivityForResult().intent;
        assertFalse(inHands.getBooleanExtra("useDelivery", true));
        assertEquals(product.getObjectId(), ((Products) inHands.getSerializableExtra("productFromExtra")).getObjectId());

        shipping.findViewById(R.id.compound_correios).performClick();
        shipping.findViewById(R.id.button_shipping_continue).performClick();
        Intent correios = shadowOf(shipping).getNextStartedActivityForResult().intent;
        assertTrue(correios.getBooleanExtra("useDelivery", false));

        // the buyer backs out of the payment screen: its step comes back and is recorded
        BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, correios).setup().get();
        pay.onBackPressed();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(pay).getResultCode());
        shadowOf(shipping).receiveResult(correios, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        final String buyerId = ParseUser.getCurrentUser().getObjectId();
        waitFor("the abandonment", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseMaster.find("CartAbandons", new JSONObject().put("userId", buyerId)).length() == 1;
            }
        });
        JSONObject abandon = onlyRow("CartAbandons", "userId", buyerId);
        assertEquals(product.getObjectId(), abandon.getString("productId"));
        assertEquals(2, abandon.getInt("step"));
        assertEquals("address", abandon.getString("stepName"));

        // the step is recorded once: backing out of the delivery screen now hands none to the
        // product screen, while a buyer leaving it straight away hands step 1 over
        shipping.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(shipping).getResultCode());
        ShippingActivity left = Robolectric.buildActivity(ShippingActivity.class,
                ShippingActivity.getStartIntent(org.robolectric.RuntimeEnvironment.getApplication(), product)).setup().get();
        left.onBackPressed();
        assertEquals(1, shadowOf(left).getResultCode());
        assertEquals(1, shadowOf(left).getResultIntent().getIntExtra("step-number", 0));
        assertEquals("delivery_method", shadowOf(left).getResultIntent().getStringExtra("step-name"));
    }

    // ---- job 2: address by CEP, CPF, the wallet made on the first purchase, installments, card screen

    @Test
    public void addressByCepCpfAndANewWalletLeadToTheCardScreens() throws Exception {
        Products product = productOfANewSeller("Guarda-roupa " + System.nanoTime(), 150);
        final BuyerPay pay = Robolectric.buildActivity(BuyerPay.class, chooseDelivery(product, true)).setup().get();
        final View cpfGroup = pay.findViewById(R.id.viewgroup_cpf_field);
        waitFor("no wallet yet: the CPF is asked", new Callable<Boolean>() {
            public Boolean call() {
                return cpfGroup.getVisibility() == View.VISIBLE;
            }
        });

        final EditText cep = (EditText) pay.findViewById(R.id.cep);
        type(cep, "01310100");
        cep.onEditorAction(EditorInfo.IME_ACTION_DONE);
        final EditText street = (EditText) pay.findViewById(R.id.endereco);
        waitFor("the address of the CEP", new Callable<Boolean>() {
            public Boolean call() {
                return "Avenida Paulista".equals(street.getText().toString());
            }
        });
        assertTrue(pay.findViewById(R.id.numero).hasFocus());
        type((EditText) pay.findViewById(R.id.numero), "1000");
        EditText cpf = (EditText) pay.findViewById(R.id.cpf);
        type(cpf, CPF);
        assertEquals("529.982.247-25", cpf.getText().toString());
        assertEquals(Boolean.TRUE, cpf.getTag());
        saveScreen(pay, "2-buyer-pay");

        pay.findViewById(R.id.bt_confirm_review).performClick();
        Intent form = waitForStarted(pay, CreditCardFormActivity.class);
        JSONObject wallet = onlyRow("Wallet", "userId", ParseUser.getCurrentUser().getObjectId());
        assertEquals(CPF, wallet.getString("taxDocumentNumber"));
        assertEquals("GOT_BUYER", wallet.getString("status"));
        assertEquals("01310100", wallet.getString("postalCode"));
        @SuppressWarnings("unchecked")
        HashMap<Integer, String> installments = (HashMap<Integer, String>) form.getSerializableExtra("installments");
        assertEquals("3x de R$ 50,00 sem juros", installments.get(3));
        assertEquals("Avenida Paulista", ((com.obmeza.android.models.api.Address) form.getSerializableExtra("user-address")).address);
        assertTrue(form.getBooleanExtra("useDelivery", false));

        // with a saved card the selection screen opens instead, with the wallet's cards
        savedCard("4242", "visa");
        pay.findViewById(R.id.bt_confirm_review).performClick();
        Intent cards = waitForStarted(pay, CreditCardActivity.class);
        UserWallet read = (UserWallet) cards.getSerializableExtra("user-wallet");
        assertEquals(1, read.getWallet().getCards().size());
        assertEquals("4242", read.getWallet().getCards().get(0).getLastDigits());
    }
}
