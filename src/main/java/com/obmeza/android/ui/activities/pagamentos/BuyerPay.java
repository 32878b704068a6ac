/*
 * Runs the checkout screen for one product: it checks an optional delivery address and a CPF,
 * loads the user's wallet, then moves on to card payment screens or a bank slip purchase. Every
 * request sent through the shared HttpRequestManager uses its unformatted endpoint template as its
 * id, and onHttpResponse switches on that id. The fields purchaseNextStep and mPaymentMethod are
 * set before a wallet request and read when its reply arrives. Wallet creation goes through a
 * private Otto bus to create(). The card screens report back under request code 101.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.pagamentos.seller.DialogError;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Address;
import com.obmeza.android.models.api.Buyer;
import com.obmeza.android.models.api.Card;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.Seller;
import com.obmeza.android.models.api.UserWallet;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.network.HttpRequest;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.Event;
import com.obmeza.android.tracking.EventTrackingService;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.util.PaymentsUtil;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.ui.fragments.pagamentos.Mask;
import com.obmeza.android.ui.text.TextWatcherValidationManager;
import com.obmeza.android.utils.DiskCache;
import com.obmeza.android.utils.PersonCodeUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives replies for every managed request in onHttpResponse and field events through the focus,
 * text-validation and click interfaces. The activity has no Activity-level state saving, so all
 * flow state lives in plain fields.
 */
public class BuyerPay extends AppCompatActivity implements View.OnFocusChangeListener,
        TextWatcherValidationManager.TextChangeListener, HttpRequestManager.HttpJsonResponseCallback, View.OnClickListener {
    /**
     * Represents arguments consumed by the Activity.
     */
    public static interface EXTRAS {
        /**
         * Key for the Products extra, read as Serializable. If it is absent, onCreate finishes the
         * activity.
         */
        String PRODUCT = "productFromExtra";
        /**
         * Key for the boolean delivery flag, which defaults to false. When false, the address form
         * and freight views are hidden and only the CPF may be asked for.
         */
        String DELIVERY = "useDelivery";
    }

    /**
     * Serves two purposes: it is the URL prefix to which the user id is appended, and it is the
     * request id matched in onHttpResponse and unregisterHttpCallbacks.
     */
    private static final String WALLET_REQUEST_ID = "https://cart.shop.example/api/wallet/";
    /**
     * Key under which the fetched wallet is stored in this activity's own intent and passed on to
     * CreditCardActivity.
     */
    private static final String ARG_WALLET = "user-wallet";

    /**
     * The next two values are compared with equals() after a wallet or wallet-creation success.
     * Any other value, including null, makes that success path just finish the activity.
     */
    private static final String PAYMENT_METHOD_CARD = "cartão de crédito";
    private static final String PAYMENT_METHOD_BANK_SLIP = "boleto bancário";

    /**
     * Step number and name reported as the cart-abandon point when the user backs out before a
     * card screen has returned.
     */
    private static final String CART_STEP_NAME = "address";
    private static final int CART_STEP_NUMBER = 2;

    /**
     * Private bus created per instance, so only this activity's create() subscriber receives the
     * posted UserWallet.
     */
    Bus bus;
    /**
     * Built by isFormValid only when delivery is used. Otherwise it stays null and is sent as null
     * to the card screens and to the bank slip purchase.
     */
    Address userAddress;
    private TextView mAddressLabelText;

    @InjectView(R.id.button_buyer_pay_bank_slip)
    Button mBankSlipButton;

    private ViewGroup mFormViewGroup;

    Products productFromExtra = null;
    DialogError dialogError;
    DialogLoading loadingdialog;
    /**
     * Calls back onValidationTextChanged for the views added to it, here only the CPF field.
     */
    private TextWatcherValidationManager mTextWatcherValidationManager;

    TextView value1, total, productPrice;

    TextView titleProduct, descriptionProduct;

    private ViewGroup mCpfViewGroup;
    private EditText mCpfEdit;

    EditText numero;
    EditText complemento;
    EditText endereco;
    EditText nome, cep;
    private Spinner complementSpinner;

    private TextView mTitleText;
    private View mConfirmButton;

    DiskCache mCache;

    private final EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);

    private final ZipCodeFocusChangeListener zipCodeFocusChangeListener = new ZipCodeFocusChangeListener();

    private final HttpRequestManager mHttpManager = HttpRequestManager.getInstance();

    /**
     * False for the background wallet prefetch in onCreate and true when a buy button started the
     * request. It decides what a wallet reply or a 404 leads to.
     */
    private boolean purchaseNextStep;

    private String mPaymentMethod;

    /**
     * Set by requestBankSlipPurchase and read later, when the chat reply arrives, for the buyer id
     * and the success screen.
     */
    private Purchase mPurchase;

    /**
     * Stays null when the purchase reply lacks a boletoLink string; OrderSuccess receives it
     * either way.
     */
    private String mBankSlipUrl;

    /**
     * Null until a card screen returns under request code 101. While it is null, onBackPressed
     * reports the abandon step as this activity's result.
     */
    private Integer mPurchaseTrackingResultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_before_buy);

        ButterKnife.inject(this);

        // Subscribers are registered at the end of onCreate, so nothing posted before that reaches
        // create().
        bus = new Bus();
        mCache = DiskCache.get(getApplicationContext());
        loadingdialog = new DialogLoading(this, R.style.MyDialogLoader);
        loadingdialog.setCancelable(false);
        String errorMessage = getString(R.string.error_purchase);
        dialogError = new DialogError(this, "Compra online", errorMessage, null);

        // Any failure while setting up the toolbar is swallowed, so the rest of the screen still
        // initialises without an action bar.
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
            toolbar.setTitle(R.string.online_purchase);
            toolbar.setTitleTextColor(getResources().getColor(R.color.obmeza_pink));
            setSupportActionBar(toolbar);

        } catch (Exception e) {
        }

        // The delivery flag is read again from the intent wherever it is needed rather than cached
        // in a field.
        final boolean useDelivery = getIntent().getBooleanExtra(EXTRAS.DELIVERY, false);

        mTextWatcherValidationManager = new TextWatcherValidationManager(this);

        mAddressLabelText = (TextView) findViewById(R.id.text_purchase_address_label);
        mFormViewGroup = (ViewGroup) findViewById(R.id.viewgroup_purchase_form);

        total = (TextView) findViewById(R.id.total);
        value1 = (TextView) findViewById(R.id.value1);
        productPrice = (TextView) findViewById(R.id.priceProduct);

        mCpfViewGroup = (ViewGroup) findViewById(R.id.viewgroup_cpf_field);
        mCpfViewGroup.setVisibility(View.GONE);

        // The CPF view's tag holds its validity as a Boolean. It starts false, is updated by
        // onValidationTextChanged and is read by isFormValid.
        mCpfEdit = (EditText) findViewById(R.id.cpf);
        mCpfEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.shape_circle_grey), null);
        mCpfEdit.setTag(false);
        // The mask inserts dots and a dash into the text, which is why getCpfValue and the
        // validator strip them before counting digits.
        mCpfEdit.addTextChangedListener(Mask.insert("###.###.###-##", mCpfEdit));
        mTextWatcherValidationManager.addView(mCpfEdit);
        mCpfEdit.setOnFocusChangeListener(this);

        titleProduct = (TextView) findViewById(R.id.titleProduct);
        descriptionProduct = (TextView) findViewById(R.id.descriptionProduct);

        //preenchimento do endereco do usuario
        nome = (EditText) findViewById(R.id.name);
        nome.setOnFocusChangeListener(this);

        endereco = (EditText) findViewById(R.id.endereco);
        endereco.setOnFocusChangeListener(this);

        numero = (EditText) findViewById(R.id.numero);
        numero.setOnFocusChangeListener(this);

        complemento = (EditText) findViewById(R.id.complemento);
        complemento.setOnFocusChangeListener(this);

        cep = (EditText) findViewById(R.id.cep);
        // On the keyboard's done action, a CEP of exactly 8 characters starts the address lookup
        // and returns false, so the default done handling still runs. Any other length shows a
        // toast and consumes the action.
        cep.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consume = false;

                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE: {
                        final CharSequence cepValue = v.getText();
                        if (cepValue != null && cepValue.length() == 8) {
                            requestAddress(cepValue.toString());
                        } else {
                            consume = true;
                            Toast.makeText(BuyerPay.this, "O CEP deve conter 8 dígitos.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                }

                return consume;
            }
        });

        // Focus loss also starts the lookup. requestAddress detaches this listener while a lookup
        // is in flight and onHttpResponse reattaches it, so focus moving to the number field does
        // not start a second lookup.
        cep.setOnFocusChangeListener(zipCodeFocusChangeListener);

        // getExtras() is expected to be non-null; only the product key is checked.
        if (getIntent().getExtras().containsKey(EXTRAS.PRODUCT)) {

            productFromExtra = (Products) getIntent().getExtras().get(EXTRAS.PRODUCT);

            eventProperties.clear();
            // A logged-in Parse user is assumed here and in every other tracking and request
            // method.
            eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            eventProperties.put(TrackingEventParamKey.PRODUCT_ID, productFromExtra.getObjectId());
            eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(productFromExtra.getCategory().getId()));

            TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_BUY_SCREEN, eventProperties);

            mTitleText = (TextView) findViewById(R.id.text_purchase_title);
            mConfirmButton = findViewById(R.id.bt_confirm_review);

            if (!useDelivery) {
                mTitleText.setText(R.string.confirm_your_order_in_hands);
                mAddressLabelText.setVisibility(View.GONE);
                mFormViewGroup.setVisibility(View.GONE);
            }

            // The prefetch runs with purchaseNextStep false. On success it only hides the progress
            // dialog; on a 404 it reveals the CPF field so a wallet can be created on purchase.
            requestUserWallet(false);
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The card path uses the same wallet request but with purchaseNextStep true.
                    // Its reply then leads to installments and the card screens.
                    if (isFormValid()) {
                        mPaymentMethod = PAYMENT_METHOD_CARD;
                        requestUserWallet(true);
                    }
                }
            });

            // Prices are shown as the raw price string prefixed with "R$ ", with no number
            // formatting.
            total.setText("R$ " + productFromExtra.getPrice());
            value1.setText("R$ " + productFromExtra.getPrice());
            total.setText("R$ " + productFromExtra.getPrice());
            productPrice = (TextView) findViewById(R.id.priceProduct);
            // Any exception from a missing description or an empty image list is only printed,
            // leaving the rest of the product card unfilled.
            try {

                titleProduct.setText(productFromExtra.getName());
                // A description longer than 19 characters is cut to its first 20 and trimmed. For
                // example, a 25-character text shows its first 20 characters, and a 20-character
                // one shows whole.
                if (productFromExtra.getDescription().length() > 19) {
                    descriptionProduct.setText(productFromExtra.getDescription().substring(0, 20).trim());
                } else descriptionProduct.setText(productFromExtra.getDescription().trim());

                productPrice.setText("R$ " + productFromExtra.getPrice());

                final String urlImage = StringsUtil.proxyImageURL(productFromExtra.getImages().get(0), 320);
                final ImageView mainProduct = (ImageView) findViewById(R.id.main_product_image);
                Picasso.with(getApplicationContext()).
                        load(urlImage)
                        .into(mainProduct, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The loader is hidden and the image shown only on success; on
                                // error the loader stays visible.
                                findViewById(R.id.productLoader).setVisibility(View.GONE);
                                mainProduct.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError() {
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // finish() does not return from onCreate, so the listener setup below still runs on
            // the finishing activity.
            finish();
        }

        findViewById(R.id.freteLabel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = WebViewActivity.getHelpCenterPageStartedIntent(BuyerPay.this,
                        "articles/115006473667-Comprando-com-cart%C3%A3o-de-cr%C3%A9dito-no-App", "product-detail-buy-address");
                startActivity(intent);
            }
        });

        // From here on, bus.post(UserWallet) in requestUserWalletCreation is delivered to
        // create().
        bus.register(this);

        final View freightViewGroup = findViewById(R.id.viewgroup_buy_freight);

        if (!useDelivery) {
            freightViewGroup.setVisibility(View.GONE);
        }

        // Bank slip clicks go to this activity's onClick, which switches on the view id.
        mBankSlipButton.setOnClickListener(this);
    }

    /**
     * Requests the address with the given zip code.
     *
     * @param zipCode the zip code of the address which is being queried
     *                for.
     */
    private void requestAddress(@NonNull String zipCode) {
        // The progress dialog is hidden in the address case of onHttpResponse.
        showProgress();
        cep.setOnFocusChangeListener(null);

        final String endpointFormat = "https://cart.shop.example/api/shipping/address/%s";
        final String requestUrl = String.format(endpointFormat, zipCode);
        // The third argument is the unformatted template, which becomes the request id that
        // onHttpResponse and unregisterHttpCallbacks match against.
        final HttpRequest request = new HttpRequest("GET", requestUrl, endpointFormat);
        request.setTag("shipping/address");
        mHttpManager.executeRequest(this, request, this);
    }

    /**
     * Records why the wallet is being fetched before sending the request, because the reply
     * handler in onHttpResponse reads purchaseNextStep.
     */
    private void requestUserWallet(boolean purchaseNextStep) {
        showProgress();

        this.purchaseNextStep = purchaseNextStep;

        final String requestUrl = WALLET_REQUEST_ID + ParseUser.getCurrentUser().getObjectId();
        final HttpRequest request = new HttpRequest("GET", requestUrl, WALLET_REQUEST_ID);
        request.setTag("wallet");
        mHttpManager.executeRequest(this, request, this);
    }

    /**
     * Called only after a purchase-triggered wallet fetch returns 404. It builds a UserWallet from
     * the Parse user, fixed phone, district, birth date and street number values, and the unmasked
     * CPF, then caches it and posts it on the bus.
     */
    private void requestUserWalletCreation() {

        final UserWallet userAccount = new UserWallet();
        userAccount.setUserId(ParseUser.getCurrentUser().getObjectId());

        final String userName = ParseUser.getCurrentUser().getString("username_public");
        final String areaPhone = "21";
        final String numberPhone = "9999-9999";
        final String cidade = "rio de janeiro";
        final String dayBirth = "06";
        final String monthBirth = "06";
        final String yearBirth = "2015";

        // Assembles year-month-day, giving "2015-06-06" from the values above.
        userAccount.setBirthDate(yearBirth + "-" + monthBirth + "-" + dayBirth);
        userAccount.setCountry("BRA");
        userAccount.setPhoneArea(areaPhone);
        userAccount.setPhoneNumber(numberPhone);
        userAccount.setEmail(ParseUser.getCurrentUser().getEmail());
        userAccount.setTaxDocumentNumber(getCpfValue());
        userAccount.setPhoneNumber(numberPhone);
        userAccount.setPhoneArea(areaPhone);

        userAccount.setName(userName);
        userAccount.setLastName(userName);
        userAccount.setPhoneCountry("55");

        userAccount.setDistrict(cidade);
        userAccount.setStreetNumber("0");

        final boolean useDelivery = getIntent().getBooleanExtra(EXTRAS.DELIVERY, false);
        // The CEP typed on this screen is passed only with delivery; otherwise PaymentsUtil
        // receives null.
        final String cep = useDelivery ? this.cep.getText().toString() : null;

        PaymentsUtil.setUserAddress(userAccount, getApplicationContext(), cep);

        // Caches the wallet JSON under "userWallet" before it is sent.
        mCache.put("userWallet", new Gson().toJson(userAccount));

        // Otto delivers this to create() on the calling thread, which starts the creation request.
        bus.post(userAccount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consume;

        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed, so abandon tracking and the
            // result code are applied the same way as with the system back button.
            case android.R.id.home:
                onBackPressed();
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;

        }

        return consume;
    }

    /**
     * Otto subscriber that POSTs the new wallet to the wallet endpoint for the current user with
     * buyer=true. It uses its own AsyncHttpClient, so its reply is handled by the anonymous
     * handler below rather than by onHttpResponse.
     */
    @Subscribe
    public void create(final UserWallet userWallet) {

        try {

            final Gson gson = new Gson();
            final String json = gson.toJson(userWallet);
            final String data = new String(json.getBytes(), "UTF-8");

            // Sends the body as UTF-8 JSON with an explicit Content-Type header.
            StringEntity httpEntity = new StringEntity(data, "UTF-8");
            httpEntity.setContentType(new BasicHeader("Content-Type", "application/json"));

            final String userId = ParseUser.getCurrentUser().getObjectId();
            final String requestUrl = WALLET_REQUEST_ID + userId + "?buyer=true";

            final AsyncHttpClient httpClient = new AsyncHttpClient();
            // Adds the app's required headers, including its version name, to this standalone
            // client.
            CustomHttpHeaders.addRequiredHeaders(httpClient, ((ObmezaApplication) getApplication()).getVersionName());
            httpClient.post(getApplicationContext(), requestUrl, httpEntity, "application/json", new RetainedResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    showLoadingDialog();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);

                    // Continues with the same branch that a successful wallet fetch takes. The
                    // loading dialog is left showing, since the next request shows progress again.
                    if (PAYMENT_METHOD_CARD.equals(mPaymentMethod)) {
                        requestProductPriceInstallments();
                    } else if (PAYMENT_METHOD_BANK_SLIP.equals(mPaymentMethod)) {
                        requestBankSlipPurchase();
                    } else {
                        unregisterHttpCallbacks();
                        finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    dismissLoadingDialog();

                    // A failure body is expected to look like {"error": "..."}. A missing body,
                    // non-JSON text or a missing key leaves the message null, which gives the
                    // generic error text.
                    String errorMessage = null;

                    if (responseBody != null) {
                        try {
                            final JSONObject errorJson = new JSONObject(new String(responseBody));
                            errorMessage = errorJson.getString("error");
                        } catch (JSONException ignore) { /* no-op, just keep error message null */ }
                    }

                    // Failure events are tracked only for bank slip purchases; card failures only
                    // show the dialog.
                    if (PAYMENT_METHOD_BANK_SLIP.equals(mPaymentMethod)) {
                        sendPurchaseFailureEvent(errorMessage);
                    }

                    showErrorDialog(errorMessage);
                }
            });

        } catch (Exception e) {
            // Errors while building the request, such as entity encoding, show the generic dialog
            // with "código 190".
            e.printStackTrace();

            dismissLoadingDialog();
            showErrorDialog("código 190");
        }

    }

    /**
     * Opens the card entry form under request code 101, the same code as the card selection
     * screen, so onActivityResult handles both alike.
     */
    private void showCreditCardFormScreen(@Nullable HashMap<Integer, String> installments) {
        final Intent intent = new Intent(this, CreditCardFormActivity.class);
        intent.putExtra("product", productFromExtra);
        intent.putExtra("user-address", userAddress);
        intent.putExtra(CreditCardFormActivity.EXTRAS.EVENT_ATTR_UNIQUE, true);

        final boolean useDelivery = getIntent().getBooleanExtra(EXTRAS.DELIVERY, false);
        intent.putExtra(EXTRAS.DELIVERY, useDelivery);

        // An empty or null installment map is left out of the extras entirely.
        if (installments != null && !installments.isEmpty()) {
            intent.putExtra("installments", installments);
        }

        startActivityForResult(intent, 101);
    }

    private void showLoadingDialog() {
        if (loadingdialog != null) {
            loadingdialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (loadingdialog != null) {
            loadingdialog.dismiss();
        }
    }

    /**
     * Fills R.string.error_purchase with the API message in parentheses, or with an empty string
     * when the message is null or blank. For example, "limite" becomes "(limite)". The null check
     * matters because onPause clears dialogError when the activity is finishing.
     */
    private void showErrorDialog(@Nullable String apiErrorMessage) {
        if (dialogError != null) {
            final boolean hasApiErrorMessage = !(apiErrorMessage == null || apiErrorMessage.trim().isEmpty());
            final String errorMessage = getString(R.string.error_purchase, hasApiErrorMessage ? "(" + apiErrorMessage + ")" : "");
            dialogError.setDescription(errorMessage);
            dialogError.show();
        }
    }

    private void dismissErrorDialog() {
        if (dialogError != null) {
            dialogError.dismiss();
        }
    }

    /**
     * Used for in-hand delivery when the wallet prefetch returns 404. It hides every child of the
     * button container, relabels the address heading as personal data with a top margin, and shows
     * the form and CPF groups with a bottom margin.
     */
    private void showCpfEditOnly() {

        final ViewGroup formViewGroupChild = (ViewGroup) findViewById(R.id.contentBt);

        // Hides every child of the container, whatever it holds, including the buy buttons.
        for (int i = 0; i < formViewGroupChild.getChildCount(); i++) {
            formViewGroupChild.getChildAt(i).setVisibility(View.GONE);
        }

        mAddressLabelText.setVisibility(View.VISIBLE);
        mAddressLabelText.setText("Dados pessoais");
        mAddressLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) mAddressLabelText.getLayoutParams();
        labelParams.topMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        mCpfViewGroup.setVisibility(View.VISIBLE);

        final RelativeLayout.LayoutParams formParams = (RelativeLayout.LayoutParams) mFormViewGroup.getLayoutParams();
        formParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);

        mFormViewGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Public wrappers over the loading dialog, used by the request and response code.
     */
    public void showProgress() {
        showLoadingDialog();
    }

    public void hideProgress() {
        dismissLoadingDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Any result from either card screen is recorded, so a later back press no longer
            // overrides the result with this screen's abandon step.
            case 101:
                mPurchaseTrackingResultCode = resultCode;

                // RESULT_FIRST_USER means the user abandoned a card screen. Its data must carry
                // the step number and name, which are forwarded with the product id to the
                // cart-abandon register.
                if (resultCode == RESULT_FIRST_USER) {
                    final Products product = (Products) getIntent().getSerializableExtra(BuyerPay.EXTRAS.PRODUCT);
                    final int stepNumber = data.getIntExtra("step-number", 0);
                    final String stepName = data.getStringExtra("step-name");
                    CreditCardActivity.requestCartAbandonRegister(this, stepNumber, stepName, product.getObjectId(),
                            BuyerPay.class.getSimpleName());
                }

                break;

            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onHttpResponse(int statusCode, @Nullable JSONObject responseBody, @NonNull HttpRequest request) {
        // The request id is the endpoint template each request was created with. The string case
        // labels must match those templates exactly, or the reply is silently ignored.
        final String requestId = request.getRequestId();

        switch (requestId) {
            case "https://cart.shop.example/api/shipping/address/%s": {

                hideProgress();

                // An address lookup succeeds only when the status is a success and the body parses
                // to a non-null Address. That address fills the street field and moves focus to
                // the number. Every other outcome clears the street field through
                // showAddressErrorDialog.
                if (HttpRequestManager.isSuccessStatus(statusCode)) {
                    if (responseBody != null) {
                        try {
                            final Gson gson = new Gson();
                            final String data = responseBody.toString();
                            final Address address = gson.fromJson(data, Address.class);

                            if (address != null) {
                                endereco.setText(address.address);
                                numero.requestFocus();
                            } else {
                                showAddressErrorDialog(null);
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            showAddressErrorDialog(null);
                        }
                    } else {
                        showAddressErrorDialog(null);
                    }
                } else {
                    String apiErrorMessage = null;

                    if (responseBody != null) {
                        try {
                            apiErrorMessage = responseBody.getString("error");
                        } catch (JSONException ignore) { /* nothing to do */ }
                    }

                    showAddressErrorDialog(apiErrorMessage);
                }

                // Reattached in every outcome of this case, undoing the detach done in
                // requestAddress.
                cep.setOnFocusChangeListener(zipCodeFocusChangeListener);
                break;
            }
            case WALLET_REQUEST_ID: {

                // A success status with a null body falls to the else branch and is handled like a
                // failure with that status code.
                if (HttpRequestManager.isSuccessStatus(statusCode) && responseBody != null) {
                    try {
                        if (purchaseNextStep) {
                            final Gson gson = new Gson();
                            final UserWallet userWallet = gson.fromJson(responseBody.toString(), UserWallet.class);

                            // Stored in this activity's own intent so that
                            // onProductPriceInstallmentsResponse can read it later. A wallet
                            // created through requestUserWalletCreation is never stored here.
                            getIntent().putExtra(ARG_WALLET, userWallet);

                            if (PAYMENT_METHOD_CARD.equals(mPaymentMethod)) {
                                requestProductPriceInstallments();
                            } else if (PAYMENT_METHOD_BANK_SLIP.equals(mPaymentMethod)) {
                                requestBankSlipPurchase();
                            } else {
                                unregisterHttpCallbacks();
                                finish();
                            }
                        } else {
                            // For the prefetch, a successful fetch only ends the progress dialog;
                            // the wallet itself is not kept.
                            hideProgress();
                        }

                    } catch (JsonSyntaxException ignore) {
                        hideProgress();

                        // A parse error reaches the user only for a purchase attempt, with "código
                        // 192"; for the prefetch it is silent.
                        if (purchaseNextStep) {
                            showErrorDialog("código 192");
                        }
                    }
                } else {
                    hideProgress();
                    onWalletResponseFail(statusCode);
                }

                break;
            }
            case "https://cart.shop.example/api/purchase": {
                if (HttpRequestManager.isSuccessStatus(statusCode)) {
                    if (responseBody != null) {
                        try {
                            // On success the bank slip link is captured and the flow goes straight
                            // to the chat lookup, keeping the progress dialog up until that reply.
                            mBankSlipUrl = responseBody.getString("boletoLink");
                        } catch (JSONException ignore) { /* keep mBankSlipUrl null */ }
                    }

                    requestBuyerSellerConversation();
                } else {
                    String apiErrorMessage = null;

                    if (responseBody != null) {
                        try {
                            apiErrorMessage = responseBody.getString("error");
                        } catch (JSONException ignore) { /* keep apiErrorMessage null */ }
                    }

                    sendPurchaseFailureEvent(apiErrorMessage);
                    hideProgress();

                    // A 400 whose error message contains "boleto", ignoring case, shows a
                    // dedicated limit-reached dialog instead of the generic purchase error.
                    if (statusCode == 400 && apiErrorMessage != null && apiErrorMessage.toLowerCase().contains("boleto")) {
                        final DialogError errorDialog = new DialogError(this, "Boleto não foi emitido",
                                "Limite de boletos emitidos alcançado", null);

                        errorDialog.show();
                    } else {
                        showErrorDialog(apiErrorMessage);
                    }
                }

                break;
            }
            // The purchase has already succeeded when this reply arrives. Whatever the status, the
            // user is sent to OrderSuccess; the status only sets the chat flag in the completion
            // event.
            case "http://chat.shop.example/v1/api/chat/product/%1$s/conversation/from/%2$s": {
                hideProgress();
                sendPurchaseEvent(HttpRequestManager.isSuccessStatus(statusCode));

                final Intent orderSuccessIntent = OrderSuccess.getStartIntent(this, mPurchase, productFromExtra, mBankSlipUrl);
                startActivity(orderSuccessIntent);

                finish();
                break;
            }
            case "https://api.shop.example/v1/api/product/%s/installments": {
                hideProgress();
                onProductPriceInstallmentsResponse(statusCode, responseBody);
                break;
            }
        }
    }

    /**
     * Fetches the installment options for the product before any card screen is opened. The reply
     * arrives in the installments case of onHttpResponse.
     */
    private void requestProductPriceInstallments() {
        showProgress();

        final String endpointFormat = "https://api.shop.example/v1/api/product/%s/installments";
        final String requestUrl = String.format(endpointFormat, productFromExtra.getObjectId());
        final HttpRequest request = new HttpRequest("GET", requestUrl, endpointFormat);
        request.setTag("product/installments");

        mHttpManager.executeRequest(this, request, this);
    }

    /**
     * Builds a map from installment count to its label and then picks the card screen. For
     * example, {"installments":[{"installments":3,"text":"3x"}]} gives {3:"3x"}. A later entry
     * with the same count overwrites an earlier one. A JSON error partway through keeps the
     * entries parsed so far, and a failed request leaves the map null.
     */
    private void onProductPriceInstallmentsResponse(int statusCode, JSONObject responseBody) {
        HashMap<Integer, String> installments = null;

        if (HttpRequestManager.isSuccessStatus(statusCode) && responseBody != null) {
            try {
                final JSONArray json = responseBody.getJSONArray("installments");

                installments = new HashMap<>();

                for (int i = 0; i < json.length(); i++) {
                    final JSONObject installment = json.getJSONObject(i);
                    installments.put(installment.getInt("installments"), installment.getString("text"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // No stored wallet, which is the case after wallet creation, or a wallet with no cards,
        // leads to the entry form. Otherwise the saved-card selection screen opens. getWallet() is
        // expected to be non-null.
        final UserWallet userWallet = (UserWallet) getIntent().getSerializableExtra(BuyerPay.ARG_WALLET);

        if (userWallet == null) {
            showCreditCardFormScreen(installments);
        } else {
            final List<Card> creditCards = userWallet.getWallet().getCards();

            if (creditCards.isEmpty()) {
                showCreditCardFormScreen(installments);
            } else {
                showCreditCardSelectionScreen(userWallet, installments);
            }
        }
    }

    /**
     * Passes the wallet under the same ARG_WALLET key and uses request code 101, matching the form
     * screen's result handling.
     */
    private void showCreditCardSelectionScreen(UserWallet userWallet, @Nullable HashMap<Integer, String> installments) {
        final Intent intent = new Intent(this, CreditCardActivity.class);
        intent.putExtra(ARG_WALLET, userWallet);
        intent.putExtra("product", productFromExtra);
        intent.putExtra("user-address", userAddress);

        final boolean useDelivery = getIntent().getBooleanExtra(EXTRAS.DELIVERY, false);
        intent.putExtra(EXTRAS.DELIVERY, useDelivery);

        if (installments != null && !installments.isEmpty()) {
            intent.putExtra("installments", installments);
        }

        startActivityForResult(intent, 101);
    }

    /**
     * Purchase-triggered failures either create a wallet on a 404 or show a connection error. For
     * the prefetch, a 404 reveals the CPF field: just the CPF group with delivery, or through
     * showCpfEditOnly without it. Any other prefetch failure shows a toast and finishes.
     */
    private void onWalletResponseFail(int statusCode) {
        if (purchaseNextStep) {
            if (statusCode == 404) {
                requestUserWalletCreation();
            } else {
                showErrorDialog("verifique sua conexão e tente novamente");
            }
        } else if (statusCode == 404) {
            final boolean useDelivery = getIntent().getBooleanExtra(EXTRAS.DELIVERY, false);

            if (useDelivery) {
                mCpfViewGroup.setVisibility(View.VISIBLE);
            } else {
                showCpfEditOnly();
            }
        } else {
            Toast.makeText(this, "Ocorreu um erro. =(", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shared by the CPF, name, street, number and complement fields; the CEP field has its own
     * listener, which also tracks focus.
     */
    @Override
    public void onFocusChange(final View v, final boolean hasFocus) {
        if (hasFocus) {
            sendFieldFocusEvent(v.getId());
        }
    }

    /**
     * Every finish path, including those inside response handlers, detaches this activity's
     * callbacks from the shared request manager first.
     */
    @Override
    public void finish() {
        unregisterHttpCallbacks();
        super.finish();
    }

    /**
     * Refills the shared eventProperties map before tracking the abandon event, because other
     * methods reuse and clear the same map.
     */
    @Override
    public void onBackPressed() {
        eventProperties.clear();
        eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        eventProperties.put(TrackingEventParamKey.PRODUCT_ID, productFromExtra.getObjectId());
        eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(productFromExtra.getCategory().getId()));

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_BUY_ABANDON, eventProperties);

        // Reports step 2, "address", as the caller's abandon result only if no card screen has
        // returned a result yet.
        if (mPurchaseTrackingResultCode == null) {
            setResult(RESULT_FIRST_USER, CreditCardActivity.getCartTrackingResultIntent(CART_STEP_NUMBER, CART_STEP_NAME));
        }

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Dialogs are dismissed and nulled only when finishing. The show and dismiss helpers
        // null-check them, so replies arriving late do not touch dismissed dialogs.
        if (isFinishing()) {
            if (loadingdialog != null) {
                loadingdialog.dismiss();
                loadingdialog = null;
            }

            if (dialogError != null) {
                dialogError.dismiss();
                dialogError = null;
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Also unregisters here for destruction that does not go through finish(). The call is
        // repeated when finish() already ran.
        unregisterHttpCallbacks();
        super.onDestroy();
    }

    /**
     * These literals must stay identical to the templates used when building each request and to
     * the case labels in onHttpResponse.
     */
    private void unregisterHttpCallbacks() {
        mHttpManager.unregisterCallback("https://cart.shop.example/api/shipping/address/%s");
        mHttpManager.unregisterCallback("https://cart.shop.example/api/wallet/");
        mHttpManager.unregisterCallback("https://cart.shop.example/api/purchase");
        mHttpManager.unregisterCallback("https://api.shop.example/v1/api/product/%s/installments");
        mHttpManager.unregisterCallback("http://chat.shop.example/v1/api/chat/product/%1$s/conversation/from/%2$s");
    }

    /**
     * Maps a field id to its edit event. An unknown id still refills eventProperties but sends
     * nothing.
     */
    private void sendFieldFocusEvent(int viewId) {
        TrackingEvent event = null;

        switch (viewId) {
            case R.id.cpf:
                event = TrackingEvent.PAYMENTS_EDIT_CPF;
                break;
            case R.id.name:
                event = TrackingEvent.PAYMENTS_EDIT_RECIPIENT;
                break;
            case R.id.cep:
                event = TrackingEvent.PAYMENTS_EDIT_POSTAL_CODE;
                break;
            case R.id.endereco:
                event = TrackingEvent.PAYMENTS_EDIT_ADDRESS;
                break;
            case R.id.numero:
                event = TrackingEvent.PAYMENTS_EDIT_ADDRESS_NUMBER;
                break;
            case R.id.complemento:
                event = TrackingEvent.PAYMENTS_EDIT_ADDRESS_COMPLEMENT;
                break;
        }

        final ParseUser user = ParseUser.getCurrentUser();

        eventProperties.clear();
        eventProperties.put(TrackingEventParamKey.USER_ID, user.getObjectId());
        eventProperties.put(TrackingEventParamKey.PRODUCT_ID, productFromExtra.getObjectId());
        eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(productFromExtra.getCategory().getId()));

        if (event != null) {
            TrackerHelper.trackEvent(this, event, eventProperties);
        }
    }

    /**
     * Obtains the text from the edit text which inputs the CPF digits.
     *
     * @return the CPF digits without any mask.
     */
    @NonNull
    private String getCpfValue() {
        // Removes the mask punctuation, so "123.456.789-01" becomes "12345678901".
        return mCpfEdit.getText().toString().replaceAll("\\.", "").replace("-", "");
    }

    @Override
    public void onValidationTextChanged(TextView view, String text) {
        switch (view.getId()) {
            case R.id.cpf:
                // The tag becomes true only for exactly 11 digits that pass
                // PersonCodeUtils.isCpfValid. Empty text resets the grey marker, and anything else
                // shows the error icon with the tag set to false.
                final String only_num = text.trim().replaceAll("\\.", "").replace("-", "");

                if (only_num.length() == 11 && PersonCodeUtils.isCpfValid(only_num)) {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_ok, 0);
                    view.setTag(true);
                } else if (only_num.isEmpty()) {
                    view.setTag(false);
                    view.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.shape_circle_grey), null);
                } else {
                    view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_error, 0);
                    view.setTag(false);
                }
                break;
        }
    }

    /**
     * Runs the address lookup when the CEP field loses focus with exactly 8 characters. Otherwise
     * it shows a toast, even for an empty field. Gaining focus only sends the tracking event.
     */
    private final class ZipCodeFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                final CharSequence cepValue = ((TextView) v).getText();
                if (cepValue != null && cepValue.length() == 8) {
                    requestAddress(cepValue.toString());
                } else {
                    Toast.makeText(BuyerPay.this, "O CEP deve conter 8 dígitos.", Toast.LENGTH_SHORT).show();
                }
            } else {
                sendFieldFocusEvent(v.getId());
            }
        }
    }

    /**
     * Clears the street field and focuses it so the user can type the address by hand. Any
     * non-blank API message is placed in front of the standard description.
     */
    private void showAddressErrorDialog(@Nullable String apiErrorMessage) {
        endereco.requestFocus();
        endereco.getText().clear();

        final DialogError dialogError = new DialogError(this, "Endereço não encontrado",
                "Veja se você digitou corretamente. Se o CEP está correto, digite seu endereço manualmente.", null);

        if (apiErrorMessage != null && !apiErrorMessage.trim().isEmpty()) {
            dialogError.setDescription(apiErrorMessage + " " + dialogError.getDescription());
        }

        dialogError.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_buyer_pay_bank_slip:
                // The form must be valid before the confirmation dialog opens, and the payment
                // method is set only when the user confirms, so cancelling leaves the flow
                // untouched.
                if (isFormValid()) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.online_purchase)
                            .setMessage(getString(R.string.buyer_pay_bank_slip_dialog_message,
                                    productFromExtra.getName(),
                                    getString(R.string.format_price_string, productFromExtra.getPrice())))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.action_buy, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPaymentMethod = PAYMENT_METHOD_BANK_SLIP;
                                    requestUserWallet(true);
                                }
                            })
                            .show();
                }
                break;
        }
    }

    /**
     * With delivery, the CEP must be exactly 8 characters and the number and street non-empty;
     * name and complement may be empty. The CPF is checked only when its group is visible. Filling
     * userAddress is a side effect that later purchases and card screens depend on.
     */
    private boolean isFormValid() {
        final boolean useDelivery = getIntent().getBooleanExtra(EXTRAS.DELIVERY, false);

        if (useDelivery) {
            if (cep.getText().toString().isEmpty() || cep.getText().length() != 8 ||
                    numero.getText().toString().isEmpty() || endereco.getText().toString().isEmpty()) {
                Toast.makeText(getApplicationContext(), "Dados incorretos", Toast.LENGTH_SHORT).show();
                return false;
            }

            // The cast relies on the Boolean tag set in onCreate and kept up to date by
            // onValidationTextChanged.
            if (mCpfViewGroup.getVisibility() == View.VISIBLE && !(Boolean) mCpfEdit.getTag()) {
                Toast.makeText(getApplicationContext(), "Dados incorretos", Toast.LENGTH_SHORT).show();
                return false;
            }

            userAddress = new Address();
            userAddress.name = nome.getText().toString();
            userAddress.cep = cep.getText().toString();
            userAddress.number = numero.getText().toString();
            userAddress.complement = complemento.getText().toString();
            userAddress.address = endereco.getText().toString();
        } else if (mCpfViewGroup.getVisibility() == View.VISIBLE && !(Boolean) mCpfEdit.getTag()) {
            Toast.makeText(getApplicationContext(), "Dados incorretos", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Builds the purchase from the product, the current user and userAddress, with useBoleto set.
     * It POSTs it through the manager using a dedicated client with a 60-second timeout and the
     * required headers. The request id is the URL itself, with no format arguments.
     */
    private void requestBankSlipPurchase() {
        showProgress();

        final Buyer buyer = new Buyer();
        buyer.setName(ParseUser.getCurrentUser().getString("username_public"));

        final Seller seller = new Seller();
        seller.setUserId(productFromExtra.getUserId());
        seller.setName(productFromExtra.getNameUser());

        mPurchase = new Purchase();
        mPurchase.buyer = buyer;
        mPurchase.seller = seller;
        mPurchase.setProductId(productFromExtra.getObjectId());
        // The price string must parse as a double; for example "150.00" becomes 150.0.
        mPurchase.amount = Double.parseDouble(productFromExtra.getPrice());
        mPurchase.setBuyerId(ParseUser.getCurrentUser().getObjectId());
        mPurchase.address = userAddress;

        final boolean useDelivery = getIntent().getBooleanExtra(EXTRAS.DELIVERY, false);
        mPurchase.delivery = useDelivery;

        mPurchase.useBoleto = true;

        final String requestUrl = "https://cart.shop.example/api/purchase";
        final HttpRequest request = new HttpRequest("POST", requestUrl, requestUrl);

        request.setBody(new Gson().toJson(mPurchase));
        request.setTag("/purchase");

        final AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(60 * 1000);
        CustomHttpHeaders.addRequiredHeaders(httpClient, ((ObmezaApplication) getApplication()).getVersionName());

        mHttpManager.executeRequest(this, httpClient, request, this);
    }

    /**
     * Called only after a successful purchase, so mPurchase is set. It fills the template with the
     * product id and then the buyer id, in that order.
     */
    private void requestBuyerSellerConversation() {
        final String requestUrlFormat = "http://chat.shop.example/v1/api/chat/product/%1$s/conversation/from/%2$s";
        final String requestUrl = String.format(requestUrlFormat, productFromExtra.getObjectId(),
                mPurchase.getBuyerId());
        final HttpRequest request = new HttpRequest("GET", requestUrl, requestUrlFormat);
        request.setTag("chat/conversation");
        mHttpManager.executeRequest(this, request, this);
    }

    /**
     * Queued through EventScheduler rather than sent directly. The error code may be null when the
     * API gave no message.
     */
    private void sendPurchaseFailureEvent(String apiErrorMessage) {
        final Event event = new Event("product-detail-buy-alert");

        event.putProperty(TrackingEventParamKey.USER_ID.toString(), ParseUser.getCurrentUser().getObjectId());
        event.putProperty(TrackingEventParamKey.USER_TO_ID.toString(), productFromExtra.getUserId());
        event.putProperty(TrackingEventParamKey.PRODUCT_ID.toString(), productFromExtra.getObjectId());
        event.putProperty(TrackingEventParamKey.PRODUCT_NAME.toString(), productFromExtra.getName());
        event.putProperty(TrackingEventParamKey.CATEGORY_ID.toString(), String.valueOf(productFromExtra.getCategory().getId()));
        event.putProperty(TrackingEventParamKey.ERROR_CODE.toString(), apiErrorMessage);
        event.putProperty("payment-method", "slip");

        EventTrackingService.EventScheduler.getInstance(this).addEvent(event);
    }

    /**
     * Sent only on the bank slip path, after the chat lookup. The two delivery properties are
     * always opposites, both derived from the delivery extra.
     */
    private void sendPurchaseEvent(boolean chatFound) {
        final Event event = new Event(TrackingEvent.PAYMENTS_BUY_COMPLETE.getEventName());

        event.putProperty(TrackingEventParamKey.USER_ID.toString(), ParseUser.getCurrentUser().getObjectId());
        event.putProperty(TrackingEventParamKey.USER_TO_ID.toString(), productFromExtra.getUserId());
        event.putProperty(TrackingEventParamKey.PRODUCT_ID.toString(), productFromExtra.getObjectId());
        event.putProperty(TrackingEventParamKey.PRODUCT_NAME.toString(), productFromExtra.getName());
        event.putProperty(TrackingEventParamKey.CATEGORY_ID.toString(), String.valueOf(productFromExtra.getCategory().getId()));
        event.putProperty(TrackingEventParamKey.CATEGORY_NAME.toString(), productFromExtra.getCategory().getName());
        event.putProperty(TrackingEventParamKey.PRICE.toString(), productFromExtra.price);
        event.putProperty(TrackingEventParamKey.CHAT.toString(), String.valueOf(chatFound));
        event.putProperty(TrackingEventParamKey.CORREIOS_DELIVERY.toString(), String.valueOf(getIntent().getBooleanExtra(EXTRAS.DELIVERY, false)));
        event.putProperty(TrackingEventParamKey.HAND_DELIVERY.toString(), String.valueOf(!getIntent().getBooleanExtra(EXTRAS.DELIVERY, false)));
        event.putProperty("payment-method", "slip");

        EventTrackingService.EventScheduler.getInstance(this).addEvent(event);
    }
}
