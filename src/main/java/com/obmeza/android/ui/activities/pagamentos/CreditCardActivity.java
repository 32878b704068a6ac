/*
 * Shows the current user's saved credit cards as a radio list and turns the chosen card, its CVC
 * and an installment choice into a purchase request. onCreate reads the product and wallet extras:
 * with a card list it builds the radios and the installment fragment, otherwise it forwards to the
 * card form and finishes. The order button either opens the form ("other") or a CVC dialog, whose
 * confirmation reaches onCvcSubmit and then requestProductPurchase. A successful POST chains into
 * requestBuyerSellerConversation, which reuses the purchase field and the shared httpClient. A
 * failed POST shows the error dialog. Every tracking method clears and refills the shared
 * eventProperties map before sending.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.androidlibs.os.SystemVersion;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.pagamentos.CVCDialog;
import com.obmeza.android.dialog.pagamentos.seller.DialogError;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Address;
import com.obmeza.android.models.api.Buyer;
import com.obmeza.android.models.api.Card;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.Seller;
import com.obmeza.android.models.api.UserWallet;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.tracking.Event;
import com.obmeza.android.tracking.EventTrackingService;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.EventTrackListener;
import com.obmeza.android.ui.fragments.InstallmentFragment;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta classe é responsavel para mostrar a lista de cartões de crédito do
 * usuário
 */
public class CreditCardActivity extends AppCompatActivity implements
        CVCDialog.ConfirmListener, EventTrackListener {

    /**
     * Keys of the result intent extras that getCartTrackingResultIntent fills for the calling
     * screen.
     */
    public static final String EXTRA_CART_STEP_NUMBER = "step-number";

    public static final String EXTRA_CART_STEP_NAME = "step-name";

    public static final int REQUEST_CODE_CART_TRACKING = 101;

    /**
     * Used both as the result code set in onBackPressed and as the marker stored in
     * mPurchaseTrackingResultCode when the CVC dialog is canceled.
     */
    public static final int RESULT_CODE_CART_TRACKING_ABANDONED = 1;

    private static final String TAG = "Cartao";

    private static final String SCREEN_NAME = "select-credit-card";

    /**
     * This screen's cart step; a CVC-dialog cancel reports CART_STEP_NUMBER + 2, which is 5, with
     * the step name "cvv".
     */
    private static final int CART_STEP_NUMBER = 3;

    private static final String CART_STEP_NAME = "payment_method";

    /**
     * One map shared by all tracking methods; each clears it first, so keys from an earlier event
     * (such as INSTALLMENTS) never carry into the next one.
     */
    private final EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<TrackingEventParamKey, String>(
            TrackingEventParamKey.class);

    @InjectView(R.id.radiogroup_credit_card)
    RadioGroup listRadioGroup;

    @InjectView(R.id.compound_credit_card_other)
    RadioButton otherRadio;

    /**
     * Stays null until the CVC dialog is canceled. onBackPressed only sets the abandon result
     * while it is null, so an abandon already posted by the cancel listener is not reported again
     * through the activity result.
     */
    private Integer mPurchaseTrackingResultCode;

    private CVCDialog cvcDialog;

    private DialogError errorDialog;

    private DialogLoading loadingDialog;

    /**
     * Shared by the purchase POST and the conversation GET; each request sets its own timeout and
     * headers on it before sending.
     */
    private AsyncHttpClient httpClient;

    /**
     * Built by requestProductPurchase and read again by requestBuyerSellerConversation for the
     * buyer id, so it must be set before a purchase succeeds.
     */
    private Purchase purchase;

    /**
     * Packs the step number and step name into a result intent; onBackPressed passes 3 and
     * "payment_method".
     */
    public static Intent getCartTrackingResultIntent(int step, String stepName) {
        Intent data = new Intent();
        data.putExtra(EXTRA_CART_STEP_NUMBER, step);
        data.putExtra(EXTRA_CART_STEP_NAME, stepName);
        return data;
    }

    /**
     * Fire-and-forget POST that records where the user left the checkout. The JSON body holds
     * step, stepName, the current Parse user's id and productId. The default response handler
     * ignores the outcome, and JSON or encoding errors are only printed.
     */
    public static void requestCartAbandonRegister(Context context, int step,
            String stepName, String productId, String className) {
        try {
            JSONObject json = new JSONObject();
            json.put("step", step);
            json.put("stepName", stepName);
            json.put("userId", ParseUser.getCurrentUser().getObjectId());
            json.put("productId", productId);

            String jsonEntity = json.toString();
            StringEntity body = new StringEntity(jsonEntity, HTTP.UTF_8);
            String headerContentType = "application/json";
            body.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                    headerContentType));

            AsyncHttpClient client = new AsyncHttpClient();
            // Passes null as the second argument, while the purchase and conversation requests
            // pass the app version name.
            CustomHttpHeaders.addRequiredHeaders(client, null);
            String url =
                    "https://checkout.example/api/recovery/abandon";

            client.post(context, url, body, headerContentType,
                    new RetainedResponseHandler());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The product extra is required, since sendScreenEvent and showInstallments dereference it. A
     * missing wallet or a null card list opens the form and finishes this screen. An empty but
     * non-null list stays here with only the "other" radio.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);
        // Must run before otherRadio and listRadioGroup are used below.
        ButterKnife.inject(this);
        Intent intent = getIntent();

        Products product =
                (Products) intent.getSerializableExtra(EXTRAS.PRODUCT);
        sendScreenEvent(product);

        this.httpClient = new AsyncHttpClient();

        Toolbar toolbarActionbar = ButterKnife.findById(this,
                R.id.toolbar_actionbar);
        toolbarActionbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbarActionbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.online_purchase);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Not cancelable, so it stays up while the purchase request runs; PurchaseResponseHandler
        // shows it on start and dismisses it on failure.
        this.loadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
        this.loadingDialog.setCancelable(false);

        final String errorTitle = "Compra no cartão";
        String errorMessage = getString(R.string.error_purchase_payment);
        // Created once and reused; showErrorDialog replaces its description before each show.
        this.errorDialog =
                new DialogError(this, errorTitle, errorMessage, null);

        // On API level 16 and below the "other" radio gets padding_huge as left padding, the same
        // adjustment showList applies to each card radio.
        if (SystemVersion.API_LEVEL <= 16)
            setRadioButtonHugePadding(this.otherRadio);

        UserWallet wallet =
                (UserWallet) intent.getSerializableExtra(EXTRAS.USER_WALLET);

        if (wallet != null) {
            List<Card> cards = wallet.getWallet().getCards();

            if (cards != null) {
                showList(cards);
                showInstallments(product.price, savedInstanceState);
            } else {
                showCreditCardFormScreen();
                finish();
            }
        } else {
            showCreditCardFormScreen();
            finish();
        }
    }

    /**
     * Sends the selection-screen event with user, product and category ids; product must be
     * non-null.
     */
    private void sendScreenEvent(Products product) {
        eventProperties.clear();
        eventProperties.put(TrackingEventParamKey.USER_ID,
                ParseUser.getCurrentUser().getObjectId());
        eventProperties.put(TrackingEventParamKey.PRODUCT_ID, product.getObjectId());
        eventProperties.put(TrackingEventParamKey.CATEGORY_ID,
                String.valueOf(product.getCategory().getId()));
        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_CREDIT_CARD_SELECTION_SCREEN, eventProperties);
    }

    /**
     * Replaces only the left padding and keeps the current top, right and bottom padding.
     */
    public void setRadioButtonHugePadding(RadioButton radio) {
        int padding = getResources().getDimensionPixelSize(
                R.dimen.padding_huge);
        radio.setPadding(padding, radio.getPaddingTop(), radio.getPaddingRight(),
                radio.getPaddingBottom());
    }

    /**
     * Este método faz a inflação dos RadioButton para a RadioGroup
     *
     * @param cards
     *            Lista de cartões de crédito
     */
    private void showList(@NonNull List<Card> cards) {
        // Each radio and its divider are inserted at index 0, so the cards end up in reverse order
        // above the layout's own children. For cards [A, B] the group becomes B, divider, A,
        // divider, then the existing views such as otherRadio.
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);

            Drawable icon = Card.getIcon(this, card.getOperator());

            RadioButton radioCard = (RadioButton) getLayoutInflater()
                    .inflate(R.layout.radio_button_credit_card,
                            this.listRadioGroup, false);

            // Ids 1..n let getCheckedRadioButtonId and findById find this radio later; onCvcSubmit
            // reads the Card back from its tag.
            radioCard.setId(i + 1);
            radioCard.setCompoundDrawablesWithIntrinsicBounds(icon, null, null,
                    null);
            if (SystemVersion.API_LEVEL <= 16)
                setRadioButtonHugePadding(radioCard);

            radioCard.setText(this.getString(R.string.credit_card_secure_format,
                    card.getLastDigits()));

            radioCard.setTag(card); // salvar dados do radio button

            View divisor = getLayoutInflater().inflate(R.layout.view_divider,
                    this.listRadioGroup, false);

            this.listRadioGroup.addView(divisor, 0);
            this.listRadioGroup.addView(radioCard, 0);
        }
    }

    /**
     * On first creation it builds and adds the fragment; after recreation it finds the restored
     * fragment by tag instead, so it is not added twice. In both cases this activity is registered
     * as the spinner-open listener.
     */
    private void showInstallments(String productPrice, Bundle savedInstanceState) {
        InstallmentFragment installmentFragment;

        if (savedInstanceState == null) {
            // Crio o fragment
            String[] installmentsValue = null;

            if (getIntent().hasExtra(EXTRAS.INSTALLMENTS)) {
                HashMap<Integer, String> installmentsHash =
                        (HashMap) getIntent().getSerializableExtra(
                                EXTRAS.INSTALLMENTS);
                // HashMap não ordena, então colocăo ele em um TreeMap para
                // ordenar de acordo com as chaves
                Map<Integer, String> installmentsTree = new TreeMap(installmentsHash);
                // Values come out in key order, e.g. {3:"3x", 1:"1x", 2:"2x"} gives ["1x", "2x",
                // "3x"].
                installmentsValue =
                        installmentsTree.values().toArray(new String[installmentsHash.size()]);
            }

            // installmentsValue stays null when the extra is absent, and the fragment then gets
            // only the price.
            installmentFragment =
                    InstallmentFragment.newInstance(productPrice, installmentsValue);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_installment,
                    installmentFragment, InstallmentFragment.TAG);
            fragmentTransaction.commit();
        } else {
            installmentFragment = (InstallmentFragment) getFragmentManager().findFragmentByTag(InstallmentFragment.TAG);
        }
        installmentFragment.setOnSpinnerOpenListener(this);
    }

    /**
     * Este método inicia a activity de cadastrar cartão de crédito
     */
    private void showCreditCardFormScreen() {
        // Forwards product, address, delivery flag and, if present, the installments map to the
        // form screen. Every caller finishes this activity right after the call.
        Intent intent = getIntent();
        Products product =
                (Products) intent.getSerializableExtra(EXTRAS.PRODUCT);
        Address userAddress =
                (Address) intent.getSerializableExtra(EXTRAS.USER_ADDRESS);

        Intent newIntent =
                new Intent(CreditCardActivity.this,
                        CreditCardFormActivity.class);

        newIntent.putExtra(EXTRAS.PRODUCT, product);
        newIntent.putExtra(EXTRAS.USER_ADDRESS, userAddress);
        newIntent.putExtra(EXTRAS.DELIVERY,
                intent.getBooleanExtra(EXTRAS.DELIVERY, false));

        // envio as opçőes de parcelas para a tela de formulário de compra
        if (intent.hasExtra(EXTRAS.INSTALLMENTS)) {
            newIntent.putExtra(
                    EXTRAS.INSTALLMENTS,
                    intent.getSerializableExtra(EXTRAS.INSTALLMENTS));
        }

        startActivity(newIntent);
    }

    /**
     * Routes the toolbar up arrow through onBackPressed, so up navigation also sets the abandon
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @OnClick(R.id.button_credit_card_order)
    public void onClickEvent(View view) {

        // When no radio is checked (-1) nothing happens. The "other" radio goes to the form; a
        // saved card opens a new CVC dialog whose confirmation reaches onCvcSubmit through
        // setConfirmListener.
        switch (view.getId()) {

        case R.id.button_credit_card_order:
            int radioId = this.listRadioGroup.getCheckedRadioButtonId();

            if (radioId != -1) {
                RadioButton radio = ButterKnife.findById(this, radioId);

                if (radio.getId() == this.otherRadio.getId()) {
                    showCreditCardFormScreen();
                    finish();
                } else {
                    this.cvcDialog = new CVCDialog(this);
                    this.cvcDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Marks the abandon so onBackPressed will not set its own result, then
                            // posts the abandon at step 5.
                            mPurchaseTrackingResultCode = CreditCardActivity.RESULT_CODE_CART_TRACKING_ABANDONED;

                            Products product =
                                    (Products) getIntent().getSerializableExtra(
                                            EXTRAS.PRODUCT);

                            requestCartAbandonRegister(
                                    CreditCardActivity.this, CART_STEP_NUMBER + 2,
                                    "cvv", product.getObjectId(),
                                    CVCDialog.class.getSimpleName());
                        }
                    });
                    this.cvcDialog.setConfirmListener(this);
                    this.cvcDialog.show();
                    sendCvcDialogEvent();
                }
            }
            break;
        }
    }

    private void sendCvcDialogEvent() {
        Products product = (Products) getIntent()
                .getSerializableExtra(EXTRAS.PRODUCT);
        eventProperties.clear();
        eventProperties.put(TrackingEventParamKey.USER_ID,
                ParseUser.getCurrentUser().getObjectId());
        eventProperties.put(TrackingEventParamKey.PRODUCT_ID, product.getObjectId());
        eventProperties.put(TrackingEventParamKey.CATEGORY_ID,
                String.valueOf(product.getCategory().getId()));
        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_BUY_CVC_DIALOG, eventProperties);
    }

    /**
     * Looks up the same checked radio and puts the CVC on the Card from its tag. Without an
     * attached fragment it reports a failure. When the fragment has options, the selected label is
     * mapped back to its key, and -1 means not found. With no options the purchase goes out with
     * null installments. A NullPointerException from a missing tag or extra is reported with its
     * message as the error code.
     */
    @Override
    public void onCvcSubmit(@NonNull String code) {
        this.cvcDialog.dismiss();

        int radioId = this.listRadioGroup.getCheckedRadioButtonId();
        RadioButton cardRadio =
                (RadioButton) ButterKnife.findById(this, radioId);

        try {
            Card card = (Card) cardRadio.getTag();
            card.setCvc(code); // setar código do cartão
            Intent intent = getIntent();
            Products product =
                    (Products) intent.getSerializableExtra(EXTRAS.PRODUCT);
            Address userAddress =
                    (Address) intent.getSerializableExtra(EXTRAS.USER_ADDRESS);
            InstallmentFragment installmentFragment = (InstallmentFragment) getFragmentManager().findFragmentByTag(InstallmentFragment.TAG);

            if (installmentFragment == null || !installmentFragment.isAdded()) {
                sendPurchaseFailureEvent("Fragment error");
                showErrorDialog(null);
            } else if (installmentFragment.hasOptions()) {
                String selectedInstallment =
                        installmentFragment.getSelectedOption();

                int installmentId = this.getInstallmentNumber(selectedInstallment);

                if (installmentId == -1) {
                    sendPurchaseFailureEvent(
                            "erro no processamento das parcelas");

                    showErrorDialog(null);
                } else {
                    requestProductPurchase(product, card, userAddress,
                            installmentId);
                }

            } else {
                requestProductPurchase(product, card, userAddress, null);
            }
        } catch (NullPointerException e) {
            sendPurchaseFailureEvent(e.getMessage());

            showErrorDialog(null);
        }
    }

    /**
     * Linear search of the installments extra for the first entry whose value equals the label,
     * returning its key or -1. For example {1:"1x", 2:"2x"} with "2x" returns 2. The extra must be
     * present.
     */
    public int getInstallmentNumber(String selectedInstllement) {
        int selectedInstallmentId = -1;
        HashMap<Integer, String> listInstallment =
                (HashMap) getIntent().getSerializableExtra("installments");

        for (Map.Entry<Integer, String> entry : listInstallment.entrySet()) {
            if (selectedInstllement.equals(entry.getValue())) {
                selectedInstallmentId = entry.getKey();
                break;
            }
        }

        return selectedInstallmentId;
    }

    /**
     * Fills a Purchase from the product, the current Parse user, the card and the address,
     * serializes it with Gson as UTF-8 JSON and posts it. The amount is parsed from the price
     * string with Double.parseDouble. On an encoding error it returns without sending, so no
     * dialog appears.
     */
    private void requestProductPurchase(@NonNull Products product,
            @NonNull Card card, @NonNull Address address,
            @Nullable Integer installmentId) {
        Buyer buyer = new Buyer();

        ParseUser user = ParseUser.getCurrentUser();
        String userName = user.getString("username_public");
        buyer.setName(userName);

        this.purchase = new Purchase();
        this.purchase.buyer = buyer;

        Seller seller = new Seller();
        seller.setUserId(product.getUserId());
        seller.setName(product.getNameUser());

        this.purchase.seller = seller;
        this.purchase.setProductId(product.getObjectId());
        this.purchase.amount = Double.parseDouble(product.getPrice());
        this.purchase.setCvc(card.getCvc());
        this.purchase.setBuyerId(user.getObjectId());
        this.purchase.setCardId(card.getObjectId());
        this.purchase.address = address;

        boolean delivery = getIntent().getBooleanExtra(EXTRAS.DELIVERY, false);
        this.purchase.delivery = delivery;
        // Null when the fragment had no options; Gson leaves null fields out of its output by
        // default.
        this.purchase.installments = installmentId;

        StringEntity body;
        try {
            Gson gson = new Gson();
            String jsonEntity = gson.toJson(this.purchase);
            body = new StringEntity(jsonEntity, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        String headerContentType = "application/json";
        body.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
                headerContentType));

        String url = "https://checkout.example/api/purchase";
        // 60 * 1000 = 60000 ms, the limit for this purchase request.
        this.httpClient.setTimeout(60 * 1000);

        CustomHttpHeaders.addRequiredHeaders(this.httpClient, ((ObmezaApplication) getApplication()).getVersionName());

        httpClient.post(this, url, body, headerContentType,
                new PurchaseResponseHandler());
    }

    /**
     * Runs only from PurchaseResponseHandler.onSuccess and uses purchase's buyer id in the path.
     * It sends a GET with an 8000 ms timeout and hands the response to PurchaseSuccessAction with
     * the purchase and the product.
     */
    private void requestBuyerSellerConversation() {
        if (this.httpClient == null) {
            return;
        }
        Products product = (Products) getIntent().getSerializableExtra(EXTRAS.PRODUCT);
        String url = String.format(
                "https://messaging.example/v1/api/chat/product/%1$s/conversation/from/%2$s",
                product.getObjectId(), this.purchase.getBuyerId());
        this.httpClient.setTimeout(8 * 1000);

        CustomHttpHeaders.addRequiredHeaders(this.httpClient, ((ObmezaApplication) getApplication()).getVersionName());

        httpClient.get(this, url, new PurchaseSuccessAction(this,
                this.purchase, product));
    }

    /**
     * Receives events from the installment fragment. Every event gets user, product, category,
     * zipcode and screen name. An installment click also gets the selected installment key, which
     * is -1 when the label is not in the map.
     */
    @Override
    public void onTrackEvent(TrackingEvent event) {
        eventProperties.clear();
        Products product =
                (Products) getIntent().getSerializableExtra(EXTRAS.PRODUCT);
        ParseUser user = ParseUser.getCurrentUser();
        eventProperties.put(TrackingEventParamKey.USER_ID, user.getObjectId());
        eventProperties.put(TrackingEventParamKey.PRODUCT_ID,
                product.getObjectId());
        eventProperties.put(TrackingEventParamKey.CATEGORY_ID,
                String.valueOf(product.getCategory().getId()));
        eventProperties.put(TrackingEventParamKey.USER_ZIPCODE, user.getString("zipcode"));
        eventProperties.put(TrackingEventParamKey.SCREEN_NAME, SCREEN_NAME);
        InstallmentFragment installmentFragment = (InstallmentFragment) getFragmentManager().findFragmentByTag(InstallmentFragment.TAG);

        if (event == TrackingEvent.PAYMENTS_PRODUCT_INSTALLMENT_CLICK
                && installmentFragment != null && installmentFragment.isAdded()
                && installmentFragment.hasOptions()) {
            String selectedInstallment = installmentFragment.getSelectedOption();
            int installmentNumber =
                    this.getInstallmentNumber(selectedInstallment);
            eventProperties.put(TrackingEventParamKey.INSTALLMENTS,
                    String.valueOf(installmentNumber));
        }

        TrackerHelper.trackEvent(this, event, eventProperties);
    }

    @Override
    protected void onPause() {
        // Only when finishing, it dismisses the dialogs and nulls the error and loading dialogs.
        // Response callbacks arriving later check for null and then skip them; cvcDialog is
        // dismissed but kept.
        if (this.isFinishing()) {
            if (this.errorDialog != null) {
                this.errorDialog.dismiss();
                this.errorDialog = null;
            }
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
                this.loadingDialog = null;
            }

            if (this.cvcDialog != null) {
                this.cvcDialog.dismiss();
            }
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // If the CVC dialog was never canceled, it returns the abandon code with step 3 and
        // "payment_method"; otherwise no result is set here.
        if (this.mPurchaseTrackingResultCode == null) {
            this.setResult(RESULT_CODE_CART_TRACKING_ABANDONED, getCartTrackingResultIntent(
                    CART_STEP_NUMBER, CART_STEP_NAME));
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (this.httpClient != null) {
            this.httpClient = null;
        }

        super.onDestroy();
    }

    /**
     * Queues a failure event through EventScheduler instead of TrackerHelper. It carries buyer and
     * seller ids, product id, name and category, the error code (possibly null) and payment method
     * "cc".
     */
    private void sendPurchaseFailureEvent(String error) {
        Products product =
                (Products) getIntent().getSerializableExtra(EXTRAS.PRODUCT);
        Event event =
                new Event( "product-detail-buy-alert");

        event.putProperty(TrackingEventParamKey.USER_ID.toString(),
                ParseUser.getCurrentUser().getObjectId());
        event.putProperty(TrackingEventParamKey.USER_TO_ID.toString(),
                product.getUserId());
        event.putProperty(TrackingEventParamKey.PRODUCT_ID.toString(),
                product.getObjectId());
        event.putProperty(TrackingEventParamKey.PRODUCT_NAME.toString(),
                product.getName());
        event.putProperty(TrackingEventParamKey.CATEGORY_ID.toString(),
                String.valueOf(product.getCategory().getId()));
        event.putProperty(TrackingEventParamKey.ERROR_CODE.toString(), error);
        event.putProperty("payment-method",
                "cc");

        EventTrackingService.EventScheduler.getInstance(this).addEvent(event);
    }

    /**
     * Does nothing once onPause has cleared errorDialog. A non-blank message is wrapped in
     * parentheses and passed to the format string, e.g. "card declined" gives "(card declined)";
     * null or blank gives "".
     */
    private void showErrorDialog(@Nullable String rawErrorMessage) {

        if (this.errorDialog != null) {
            boolean hasErrorMessage =
                    rawErrorMessage != null && !rawErrorMessage.trim().isEmpty();

            String description =
                    getString(R.string.error_purchase_payment,
                            hasErrorMessage ? "(" + rawErrorMessage + ")" : "");

            this.errorDialog.setDescription(description);

            this.errorDialog.show();
        }
    }

    /**
     * Intent extra keys shared with the launching screen and with CreditCardFormActivity.
     */
    public interface EXTRAS {

        String PRODUCT = "product";

        String USER_ADDRESS = "user-address";

        String USER_WALLET = "user-wallet";

        String INSTALLMENTS = "installments";

        String DELIVERY = "useDelivery";
    }

    /**
     * Callback for the purchase POST. As an inner class it uses the activity's dialogs and methods
     * directly.
     */
    private final class PurchaseResponseHandler extends RetainedResponseHandler {

        @Override
        public void onStart() {
            super.onStart();

            if (loadingDialog != null) {
                Dialog dialog = loadingDialog;
                dialog.show();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                byte[] responseBody) {
            // The loading dialog is left up on success; the flow continues with the conversation
            // request.
            super.onSuccess(statusCode, headers, responseBody);

            CreditCardActivity.this.requestBuyerSellerConversation();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);

            // Taken from the "error" field of a JSON body, e.g. {"error":"x"} shows "(x)". A body
            // that is not JSON or lacks the field leaves null, and the generic description is
            // shown.
            String apiErrorMessage = null;

            if (responseBody != null) {
                String responseString = new String(responseBody);
                try {
                    apiErrorMessage = new JSONObject(responseString).getString("error");
                } catch (JSONException ignored) {

                }
            }

            sendPurchaseFailureEvent(apiErrorMessage);

            if (loadingDialog != null) {
                Dialog dialog = loadingDialog;
                dialog.dismiss();
            }

            showErrorDialog(apiErrorMessage);
        }
    }
}
