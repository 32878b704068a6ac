/*
 * Collects a card holder's name, CPF, card number, CVC and expiry date, checks each field when it
 * loses focus, and turns a valid form into a payment for the product passed in the starting
 * intent. Each EditText's tag holds a Boolean validity flag: the focus checks set it,
 * EmptyFieldWatcher clears it, and isFormValid reads it before anything is sent. Submitting chains
 * three requests on one shared AsyncHttpClient. The card is stored first, the returned Card and
 * the installment chosen in InstallmentFragment feed a purchase request, and a successful purchase
 * opens a buyer-seller conversation. All tracking calls share one EnumMap of event properties,
 * which each caller clears and refills.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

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
import com.obmeza.android.models.api.CreditCard_;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.Seller;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.tracking.Event;
import com.obmeza.android.tracking.EventTrackingService;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.EventTrackListener;
import com.obmeza.android.ui.fragments.InstallmentFragment;
import com.obmeza.android.ui.fragments.pagamentos.Mask;
import com.obmeza.android.ui.widgets.CreditCardEditMask;
import com.obmeza.android.utils.CardType;
import com.obmeza.android.utils.MoipValidator;
import com.obmeza.android.utils.PersonCodeUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the focus listener for all five inputs and as the EventTrackListener that
 * InstallmentFragment reports to, so the fragment's events are tracked with this screen's
 * properties.
 */
public class CreditCardFormActivity extends AppCompatActivity
        implements View.OnFocusChangeListener, EventTrackListener {

    /**
     * Sent as the SCREEN_NAME property only on events forwarded through onTrackEvent.
     */
    private static final String SCREEN_NAME = "add-card-info";
    /**
     * Step number and name go into the result intent that onBackPressed returns to the caller.
     */
    private static final String CART_STEP_NAME = "credit_card";
    private static final int CART_STEP_NUMBER = 4;

    private static final String TAG = "Cartao";

    /**
     * Shared scratch map for tracking properties. Every method that fills it clears it first, so
     * keys such as INSTALLMENTS or USER_ZIPCODE never carry over from one event into the next.
     */
    private final EnumMap<TrackingEventParamKey, String> eventProperties =
            new EnumMap<>(TrackingEventParamKey.class);

    /**
     * Each of the five inputs carries a Boolean tag meaning the last check passed. It starts false
     * in onCreate, and only onFocusChange or validateField set it to true.
     */
    @InjectView(R.id.edit_holder_name)
    EditText holderNameEdit;
    @InjectView(R.id.edit_holder_cpf)
    EditText holderCpfEdit;
    @InjectView(R.id.edit_credit_card)
    EditText creditCardEdit;
    @InjectView(R.id.edit_cvc)
    EditText cvcEdit;
    @InjectView(R.id.edit_expiration_date)
    EditText expirationEdit;

    @InjectView(R.id.faq)
    Button faqButton;
    @InjectView(R.id.faq2)
    Button faqButton2;

    /**
     * Both dialogs are set to null in onPause when finishing, so every use goes through a null
     * check and late network callbacks do nothing.
     */
    private DialogLoading loadingDialog;
    private DialogError errorDialog;

    /**
     * One client serves all three requests, so a timeout set for one request stays in effect for
     * the later ones.
     */
    private AsyncHttpClient httpClient;

    /**
     * Written by requestProductPurchase and read by requestBuyerSellerConversation, so the
     * conversation request can only follow a built purchase.
     */
    private Purchase purchase;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_form);

        // Must come after setContentView, because the injected views are looked up in the inflated
        // layout.
        ButterKnife.inject(this);

        Products product;

        // The PRODUCT extra is required: sendScreenEvent and showInstallments both dereference it.
        product = (Products) getIntent().getSerializableExtra(EXTRAS.PRODUCT);
        sendScreenEvent(product);

        httpClient = new AsyncHttpClient();

        Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.credit_card_info);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Not cancelable, so the user cannot dismiss it while the card and purchase requests are
        // in flight.
        loadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
        loadingDialog.setCancelable(false);

        String errorMessage = getString(R.string.error_purchase_payment);
        // The description is replaced on every showErrorDialog call, so the message passed here is
        // only the initial text.
        errorDialog = new DialogError(this, "Compra no cart\u00e3o", errorMessage, null);

        faqButton.setPaintFlags(faqButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        faqButton2.setText("?");

        holderNameEdit.setOnFocusChangeListener(this);
        holderNameEdit.setTag(Boolean.valueOf(false));
        holderNameEdit.addTextChangedListener(new EmptyFieldWatcher(holderNameEdit));

        holderCpfEdit.setOnFocusChangeListener(this);
        holderCpfEdit.setTag(Boolean.valueOf(false));
        holderCpfEdit.addTextChangedListener(new EmptyFieldWatcher(holderCpfEdit));
        // The mask formats the CPF as ###.###.###-##, which is why the CPF check and
        // requestCreditCardAddition strip the dots and the dash.
        holderCpfEdit.addTextChangedListener(Mask.insert("###.###.###-##", holderCpfEdit));

        creditCardEdit.setOnFocusChangeListener(this);
        creditCardEdit.setTag(Boolean.valueOf(false));
        creditCardEdit.addTextChangedListener(new EmptyFieldWatcher(creditCardEdit));
        // The card number is grouped with spaces, so every reader strips the spaces before
        // validating or sending it.
        creditCardEdit.addTextChangedListener(new CreditCardEditMask(creditCardEdit, ' '));

        cvcEdit.setOnFocusChangeListener(this);
        cvcEdit.setTag(Boolean.valueOf(false));
        cvcEdit.addTextChangedListener(new EmptyFieldWatcher(cvcEdit));
        // max length is set when focus is set to this field as it needs the credit card info

        expirationEdit.setTag(Boolean.valueOf(false));
        expirationEdit.setOnFocusChangeListener(this);
        // ExpirationDateMask keeps the text in MM/YY form, and requestCreditCardAddition relies on
        // that shape when it slices out the month and year.
        expirationEdit.addTextChangedListener(new ExpirationDateMask());
        expirationEdit.setOnEditorActionListener(new DoneKeyboardAction());

        // Passes the state bundle so the installment fragment is created only on first launch.
        showInstallments(product.price, savedInstanceState);
    }

    /**
     * Tracks the screen-open event with the user, product, category and the UNIQUE flag, which is
     * false when the intent lacks the extra. A logged-in ParseUser is needed because
     * getCurrentUser() is dereferenced directly.
     */
    private void sendScreenEvent(Products product) {
        this.eventProperties.clear();
        this.eventProperties.put(TrackingEventParamKey.USER_ID,
                ParseUser.getCurrentUser().getObjectId());
        this.eventProperties.put(TrackingEventParamKey.PRODUCT_ID, product.getObjectId());
        this.eventProperties.put(TrackingEventParamKey.CATEGORY_ID,
                String.valueOf(product.getCategory().getId()));
        this.eventProperties.put(TrackingEventParamKey.UNIQUE,
                String.valueOf(getIntent().getBooleanExtra(EXTRAS.EVENT_ATTR_UNIQUE, false)));
        TrackerHelper
                .trackEvent(this, TrackingEvent.PAYMENTS_BUY_CREDIT_CARD_SCREEN, eventProperties);
    }

    private void showInstallments(String price, Bundle savedInstanceState) {
        InstallmentFragment fragment;

        // On first launch the fragment is built and added. After recreation the FragmentManager
        // has already restored it under its tag, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager;
            FragmentTransaction fragmentTransaction;
            String[] availableInstallments = null;

            // Without this extra, availableInstallments stays null and the fragment receives no
            // options.
            if (getIntent().hasExtra(EXTRAS.INSTALLMENTS)) {
                @SuppressWarnings("unchecked")
                HashMap<Integer, String> possibleInstallments =
                        (HashMap<Integer, String>) getIntent()
                                .getSerializableExtra(EXTRAS.INSTALLMENTS);

                // The extra maps an installment count to its label. Copying it into a TreeMap
                // orders the labels by ascending count, so {6:"6x", 1:"1x", 3:"3x"} becomes ["1x",
                // "3x", "6x"].
                TreeMap<Integer, String> orderedInstallments =
                        new TreeMap<>(possibleInstallments);

                availableInstallments = orderedInstallments
                        .values()
                        .toArray(new String[possibleInstallments.size()]);
            }
            fragment = InstallmentFragment.newInstance(price, availableInstallments);

            fragmentManager = getFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_installment, fragment, InstallmentFragment.TAG);
            fragmentTransaction.commit();
        } else {
            fragment = (InstallmentFragment) getFragmentManager()
                    .findFragmentByTag(InstallmentFragment.TAG);
        }
        // Runs on both paths because a recreated activity is a new instance and must register
        // itself again.
        fragment.setOnSpinnerOpenListener(this);
    }

    /**
     * When a field loses focus with text in it, its content is checked. When a field gains focus,
     * the focus is tracked and the CVC limit is set. Each check sets both the right-hand icon
     * (check or error) and the Boolean tag. A blank field is skipped, so it keeps the false tag
     * and grey circle left by EmptyFieldWatcher. onClickEvent and DoneKeyboardAction call this
     * directly with hasFocus false to force a check.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText editField;
        String input;

        editField = (EditText) v;
        // The text is trimmed, so input made only of whitespace counts as empty and is not
        // checked.
        input = editField.getText().toString().trim();
        if (!hasFocus && !input.isEmpty()) {
            // if any of the fields loses focus, check it
            switch (v.getId()) {
                case R.id.edit_holder_name:
                    // A name needs at least one space, meaning two words; a single word goes
                    // straight to the error state. The regex then allows only A–Z letters,
                    // characters in the U+00C0–U+00FF range and spaces, so any digit fails.
                    if (input.contains(" ")) {
                        final String regex = "^[a-zA-Z\\u00C0-\\u00FF ]+$";
                        validateField(editField, regex);
                    } else {
                        editField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.ic_check_error, 0);
                        editField.setTag(Boolean.valueOf(false));
                    }
                    break;

                case R.id.edit_holder_cpf:
                    // Removes the mask's dots and dash, so "123.456.789-09" becomes "12345678909".
                    // The result must be exactly 11 digits before the PersonCodeUtils test runs.
                    input = input.replaceAll("\\.", "").replace("-", "");
                    if (input.length() == 11 && PersonCodeUtils.isCpfValid(input)) {
                        editField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.ic_check_ok, 0);
                        editField.setTag(Boolean.valueOf(true));
                    } else {
                        editField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.ic_check_error, 0);
                        editField.setTag(Boolean.valueOf(false));
                    }
                    break;

                case R.id.edit_credit_card:
                    // The number must pass MoipValidator and also map to a known CardType. A
                    // number that passes the first test but whose type is UNKNOWN still fails.
                    input = input.replace(" ", "");
                    if (MoipValidator.isValidCreditCard(input)
                            && CardType.detect(input) != CardType.UNKNOWN) {
                        editField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.ic_check_ok, 0);
                        editField.setTag(Boolean.valueOf(true));
                    } else {
                        editField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.ic_check_error, 0);
                        editField.setTag(Boolean.valueOf(false));
                    }
                    break;

                case R.id.edit_cvc:
                    // Accepts three or four digits whatever the card type; the per-type limit
                    // comes only from the length filter set on focus.
                    final String regex = "^([0-9]{3,4})$";
                    validateField(editField, regex);
                    break;

                case R.id.edit_expiration_date:
                    // Month 01–12 followed by a two- or four-digit year, with the slash optional:
                    // "08/27" passes and "13/25" fails.
                    final String dateRegex =
                            "^(0[1-9]|1[0-2])\\/?(([0-9]{4}|[0-9]{2})$)";
                    validateField(editField, dateRegex);

                    // also verify that the expiration date has not passed
                    int separatorIndex = input.indexOf('/');
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy", new Locale("pt", "BR"));
                    Date from, today;

                    // Without a slash, indexOf returns -1 and substring throws. In that case, and
                    // for an unparsable date, the catch leaves only the regex result standing.
                    try {
                        // transform MM/AA to MM/20AA
                        input = input.substring(0, separatorIndex) + "/20"
                                + input.substring(separatorIndex + 1);

                        // With the pattern MM/yyyy, "08/27" is first rewritten to "08/2027" and
                        // then parses to midnight on 1 August 2027 in the default time zone.
                        from = sdf.parse(input);
                        today = Calendar.getInstance().getTime();

                        // Only a month start earlier than now marks the field invalid. A date that
                        // passes leaves the tag that validateField set untouched.
                        if (from.before(today)) {
                            // it is not a valid credit card expiration date
                            editField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                    R.drawable.ic_check_error, 0);
                            editField.setTag(Boolean.valueOf(false));
                        }
                    } catch (IndexOutOfBoundsException ignored) {
                    } catch (ParseException ignored) {
                    }
                    break;
            }
        } else if (hasFocus) {
            // Focus gains are tracked for every field, even though only the CVC case below needs
            // further work.
            sendFieldFocusEvent(v.getId());

            switch (v.getId()) {
                case R.id.edit_cvc:
                    // The card type is read from the card field's current text. setFilters
                    // replaces the whole filter array, so returning here after changing the card
                    // number swaps a limit of 4 for 3 or back.
                    String cardNum =
                            creditCardEdit.getText().toString().replace(" ", "");
                    if (CardType.detect(cardNum) == CardType.AMEX
                            || CardType.detect(cardNum) == CardType.DISCOVER) {
                        // max length should be 4 if it is Discover or AMEX
                        editField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    } else {
                        editField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    }
                    break;
            }
        }
    }

    /**
     * Maps a field id to its tracking event. Any id outside the five fields leaves the event null:
     * the properties are still rebuilt, but nothing is sent. Unlike screen-open tracking, this
     * adds the user's "zipcode".
     */
    private void sendFieldFocusEvent(int viewId) {
        TrackingEvent event = null;

        switch (viewId) {
            case R.id.edit_holder_name:
                event = TrackingEvent.PAYMENTS_EDIT_HOLDER;
                break;

            case R.id.edit_holder_cpf:
                event = TrackingEvent.PAYMENTS_EDIT_CARD_CPF;
                break;

            case R.id.edit_credit_card:
                event = TrackingEvent.PAYMENTS_EDIT_CARD_NUMBER;
                break;

            case R.id.edit_cvc:
                event = TrackingEvent.PAYMENTS_EDIT_CVC;
                break;

            case R.id.edit_expiration_date:
                event = TrackingEvent.PAYMENTS_EDIT_EXPIRATION_DATE;
                break;
        }

        ParseUser user = ParseUser.getCurrentUser();
        Products product = (Products) getIntent()
                .getSerializableExtra(EXTRAS.PRODUCT);

        this.eventProperties.clear();
        this.eventProperties.put(TrackingEventParamKey.USER_ID, user.getObjectId());
        this.eventProperties.put(TrackingEventParamKey.PRODUCT_ID, product.getObjectId());
        this.eventProperties.put(TrackingEventParamKey.CATEGORY_ID,
                String.valueOf(product.getCategory().getId()));
        this.eventProperties.put(TrackingEventParamKey.USER_ZIPCODE, user.getString("zipcode"));

        if (event != null) {
            TrackerHelper.trackEvent(this, event, eventProperties);
        }
    }

    /**
     * Matches the trimmed text against the regex case-insensitively and sets the icon and tag to
     * match. find() is used, so it is the patterns' own ^ and $ anchors that force a match on the
     * whole text.
     */
    private static void validateField(EditText editField, String regex) {
        final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher;

        matcher = pattern.matcher(editField.getText().toString().trim());
        if (matcher.find()) {
            editField
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_ok, 0);
            editField.setTag(Boolean.valueOf(true));
        } else {
            editField
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_error, 0);
            editField.setTag(Boolean.valueOf(false));
        }
    }

    /**
     * Routes the toolbar up arrow through onBackPressed, so it returns the same cart-tracking
     * result as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;

        switch (item.getItemId()) {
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
     * Both help buttons open the same help-center page. The order button submits only when every
     * field passes.
     */
    @OnClick({
            R.id.faq,
            R.id.faq2,
            R.id.button_credit_card_order
    })
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.faq:
            case R.id.faq2:
                Intent intent = WebViewActivity
                        .getHelpCenterPageStartedIntent(this,
                                "articles/115006473667-Comprando-com-cart%C3%A3o-de-cr%C3%A9dito-no-app",
                                "product-detail-buy-add-card-info");
                startActivity(intent);
                break;

            case R.id.button_credit_card_order:
                // Re-runs every check before reading the tags. Tapping the button need not take
                // focus from the field being edited, so a tag set on an earlier focus loss could
                // describe text that has since changed.
                onFocusChange(holderNameEdit, false);
                onFocusChange(holderCpfEdit, false);
                onFocusChange(creditCardEdit, false);
                onFocusChange(cvcEdit, false);
                onFocusChange(expirationEdit, false);

                if (isFormValid()) {
                    requestCreditCardAddition();
                }
                break;
        }
    }

    /**
     * Walks the tags in screen order (name, CPF, card, CVC, expiry) and focuses the first invalid
     * field with the keyboard shown. Later fields are not examined once one fails, so the user
     * fixes one field at a time.
     */
    private boolean isFormValid() {
        boolean valid = true;

        if (!((Boolean) holderNameEdit.getTag())) {
            holderNameEdit.requestFocus();
            showKeyboard(holderNameEdit);
            valid = false;
        } else if (!((Boolean) holderCpfEdit.getTag())) {
            holderCpfEdit.requestFocus();
            showKeyboard(holderCpfEdit);
            valid = false;
        } else if (!((Boolean) creditCardEdit.getTag())) {
            creditCardEdit.requestFocus();
            showKeyboard(creditCardEdit);
            valid = false;
        } else if (!((Boolean) cvcEdit.getTag())) {
            cvcEdit.requestFocus();
            showKeyboard(cvcEdit);
            valid = false;
        } else if (!((Boolean) expirationEdit.getTag())) {
            expirationEdit.requestFocus();
            showKeyboard(expirationEdit);
            valid = false;
        }
        return valid;
    }

    /**
     * SHOW_IMPLICIT is a request that the input method may decline, for example when a hardware
     * keyboard is attached.
     */
    private void showKeyboard(EditText editText) {
        InputMethodManager imm
                = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Posts the card as JSON to the current Parse user's wallet endpoint.
     * CreditCardResponseHandler then shows the loading dialog and continues with the purchase. The
     * CVC is not part of this payload; it is attached later from the form.
     */
    private void requestCreditCardAddition() {
        final String userId = ParseUser.getCurrentUser().getObjectId();
        final String url = String.format("https://payments.example/api/wallet/%s/cards", userId);
        CreditCard_ creditCard;
        StringEntity entity;
        String creditCardJson;
        String contentType = "application/json";

        creditCard = new CreditCard_();
        // The number and the CPF are sent as digits only, with the masks' spaces, dots and dash
        // removed.
        creditCard.setNumber(creditCardEdit.getText().toString().replace(" ", ""));
        creditCard.setAreaCode("21");
        creditCard.setCpf(holderCpfEdit.getText().toString()
                .replaceAll("\\.", "").replace("-", ""));
        creditCard.setCountryCode("55");
        creditCard.setPhone("99999999");
        // Relies on the mask's MM/YY shape: "08/27" gives month "08" and year "2027".
        creditCard.setExpirationMonth(expirationEdit.getText().toString().substring(0, 2));
        creditCard.setExpirationYear("20" + expirationEdit.getText().toString().substring(3));
        creditCard.setFullname(holderNameEdit.getText().toString());
        creditCardJson = new Gson().toJson(creditCard);

        // If the encoding is rejected, the error dialog is shown and nothing is sent.
        try {
            entity = new StringEntity(creditCardJson, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showErrorDialog(null);
            return;
        }
        entity.setContentType(new BasicHeader("Content-Type", contentType));

        // The required headers are applied to the shared client again before each of the three
        // requests.
        CustomHttpHeaders.addRequiredHeaders(httpClient,
                ((ObmezaApplication) getApplication()).getVersionName());
        httpClient.post(this, url, entity, contentType, new CreditCardResponseHandler());
    }

    /**
     * Builds the Purchase from the product, the stored card (its id plus the CVC attached in
     * onSuccess), the delivery address and the installment count. It stores the result in purchase
     * and posts it for PurchaseResponseHandler. A null installmentNumber means the product has no
     * installment options. Gson leaves null fields out by default, so the installments key is then
     * absent from the JSON.
     */
    private void requestProductPurchase(@NonNull Products product, @NonNull Card creditCard,
                                        @NonNull Address userAddress,
                                        @Nullable Integer installmentNumber) {
        String url;
        String contentType = "application/json";
        String headerEntityString;

        Buyer buyer = new Buyer();
        buyer.setName(ParseUser.getCurrentUser().getString("username_public"));

        StringEntity entity;

        purchase = new Purchase();
        purchase.buyer = buyer;

        Seller seller = new Seller();
        seller.setUserId(product.getUserId());
        seller.setName(product.getNameUser());
        purchase.seller = seller;

        purchase.setProductId(product.getObjectId());
        // The price is a string parsed as a double, so "150.50" becomes 150.5.
        purchase.amount = Double.parseDouble(product.getPrice());
        purchase.setCvc(creditCard.getCvc());
        purchase.setBuyerId(ParseUser.getCurrentUser().getObjectId());
        purchase.setCardId(creditCard.getObjectId());
        purchase.address = userAddress;
        // Delivery defaults to false when the intent lacks the extra.
        purchase.delivery = getIntent().getBooleanExtra(EXTRAS.DELIVERY, false);
        purchase.installments = installmentNumber;

        try {
            headerEntityString = new Gson().toJson(purchase);
            entity = new StringEntity(headerEntityString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        entity.setContentType(new BasicHeader("Content-Type", contentType));

        url = "https://payments.example/api/purchase";

        // This value stays on the shared client until the next setTimeout call, which only
        // requestBuyerSellerConversation makes.
        httpClient.setTimeout(60000);    // 60s timeout for this request
        CustomHttpHeaders.addRequiredHeaders(httpClient,
                ((ObmezaApplication) getApplication()).getVersionName());
        httpClient.post(this, url, entity, contentType, new PurchaseResponseHandler());
    }

    /**
     * GETs the chat conversation between the product and the buyer id stored in purchase.
     * PurchaseSuccessAction receives the purchase and product to handle the response.
     */
    private void requestBuyerSellerConversation() {
        if (this.httpClient == null) {
            return;
        }
        Products product = (Products) getIntent().getSerializableExtra(EXTRAS.PRODUCT);
        String url = String.format(
                "https://messaging.example/v1/api/chat/product/%1$s/conversation/from/%2$s",
                product.getObjectId(), purchase.getBuyerId());

        httpClient.setTimeout(8000); // 8 second timeout for this request
        CustomHttpHeaders.addRequiredHeaders(httpClient,
                ((ObmezaApplication) getApplication()).getVersionName());
        httpClient.get(this, url,
                new PurchaseSuccessAction(this, purchase, product));
    }

    /**
     * Maps a label shown in InstallmentFragment back to its installment count by scanning the
     * INSTALLMENTS map, so "3x" with {1:"1x", 3:"3x"} gives 3. Returns -1 when no label equals
     * option. If two labels are the same, the match depends on HashMap iteration order, which is
     * not defined.
     */
    public int getInstallmentNumber(String option) {
        @SuppressWarnings("unchecked")
        HashMap<Integer, String> possibleInstallments =
                (HashMap<Integer, String>) getIntent()
                        .getSerializableExtra(EXTRAS.INSTALLMENTS);

        for (Map.Entry<Integer, String> entry : possibleInstallments.entrySet()) {
            if (option.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return -1;
    }

    private void showLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    /**
     * Fills the error string's format argument with the server message in parentheses, or with an
     * empty string when the message is null or blank, so "card declined" becomes "(card
     * declined)".
     */
    private void showErrorDialog(@Nullable String errorMessage) {
        if (errorDialog != null) {
            boolean isErrorMessageSet = !(errorMessage == null || errorMessage.trim().isEmpty());

            errorDialog.setDescription(getString(R.string.error_purchase_payment,
                    isErrorMessageSet ? "(" + errorMessage + ")" : ""));
            errorDialog.show();
        }
    }

    /**
     * Receives InstallmentFragment's events and adds the zipcode and SCREEN_NAME. For an
     * installment click it also adds the chosen count, which is -1 when the selected label is not
     * in the map. The INSTALLMENTS key is left out unless an attached fragment has options.
     */
    @Override
    public void onTrackEvent(TrackingEvent event) {
        this.eventProperties.clear();
        final Products product = (Products) this.getIntent()
                .getSerializableExtra(EXTRAS.PRODUCT);
        this.eventProperties.put(TrackingEventParamKey.USER_ID,
                ParseUser.getCurrentUser().getObjectId());
        this.eventProperties.put(TrackingEventParamKey.PRODUCT_ID, product.getObjectId());
        this.eventProperties.put(TrackingEventParamKey.CATEGORY_ID,
                String.valueOf(product.getCategory().getId()));
        this.eventProperties.put(TrackingEventParamKey.USER_ZIPCODE,
                ParseUser.getCurrentUser().getString("zipcode"));
        this.eventProperties.put(TrackingEventParamKey.SCREEN_NAME, SCREEN_NAME);

        InstallmentFragment fragment = (InstallmentFragment) getFragmentManager()
                .findFragmentByTag(InstallmentFragment.TAG);

        if (event == TrackingEvent.PAYMENTS_PRODUCT_INSTALLMENT_CLICK) {
            if (fragment != null && fragment.isAdded() && fragment.hasOptions()) {
                int installmentNumber = getInstallmentNumber(fragment.getSelectedOption());
                eventProperties.put(TrackingEventParamKey.INSTALLMENTS,
                        String.valueOf(installmentNumber));
            }
        }
        TrackerHelper.trackEvent(this, event, eventProperties);
    }

    /**
     * The dialogs are dismissed and dropped only when the activity is finishing, so nothing stays
     * attached to a departing window. On an ordinary pause they are kept.
     */
    @Override
    protected void onPause() {
        if (isFinishing()) {
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }

            dismissLoadingDialog();
            loadingDialog = null;
        }
        super.onPause();
    }

    /**
     * The result is set before super runs, because super finishes the activity and a result set
     * after finishing would not reach the caller.
     */
    @Override
    public void onBackPressed() {
        Intent intent =
                CreditCardActivity.getCartTrackingResultIntent(CART_STEP_NUMBER, CART_STEP_NAME);
        setResult(RESULT_FIRST_USER, intent);
        super.onBackPressed();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Only the reference is dropped; requests already sent are not cancelled here.
     */
    @Override
    protected void onDestroy() {
        if (httpClient != null) {
            httpClient = null;
        }
        super.onDestroy();
    }

    /**
     * Queues a "product-detail-buy-alert" event through EventTrackingService's scheduler rather
     * than the shared property map. The seller is recorded as USER_TO_ID, and errorMessage becomes
     * ERROR_CODE, which may be null when the server sent no message.
     */
    private void sendPurchaseFailureEvent(String errorMessage) {
        Products product = (Products) this.getIntent()
                .getSerializableExtra(EXTRAS.PRODUCT);
        Event event = new Event("product-detail-buy-alert");
        event.putProperty(TrackingEventParamKey.USER_ID.toString(),
                ParseUser.getCurrentUser().getObjectId());
        event.putProperty(TrackingEventParamKey.USER_TO_ID.toString(),
                product.getUserId());
        event.putProperty(TrackingEventParamKey.PRODUCT_ID.toString(), product.getObjectId());
        event.putProperty(TrackingEventParamKey.PRODUCT_NAME.toString(), product.getName());
        event.putProperty(TrackingEventParamKey.CATEGORY_ID.toString(),
                String.valueOf(product.getCategory().getId()));
        event.putProperty(TrackingEventParamKey.ERROR_CODE.toString(), errorMessage);
        event.putProperty("payment-method", "cc");

        EventTrackingService.EventScheduler.getInstance(this).addEvent(event);
    }

    /**
     * Intent keys read by this activity: PRODUCT (Products, required), USER_ADDRESS (Address),
     * DELIVERY (boolean), INSTALLMENTS (HashMap<Integer, String>) and EVENT_ATTR_UNIQUE (boolean).
     */
    public interface EXTRAS {
        String PRODUCT = "product";
        String USER_ADDRESS = "user-address";
        String DELIVERY = "useDelivery";
        String INSTALLMENTS = "installments";
        String EVENT_ATTR_UNIQUE = TrackingEventParamKey.UNIQUE.toString();
    }

    /**
     * Handles the card-storage response. The loading dialog shown in onStart stays up through the
     * purchase request on success. Every failure path closes it and shows the error dialog.
     */
    private final class CreditCardResponseHandler extends RetainedResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
            showLoadingDialog();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);

            String errorMessage = null;
            String responseString;

            dismissLoadingDialog();

            // The message is taken from an "error" key in a JSON body. A non-JSON body or a
            // missing key leaves it null, which gives the generic text. Unlike a purchase failure,
            // no failure event is recorded here.
            if (responseBody != null) {
                responseString = new String(responseBody);
                try {
                    errorMessage = new JSONObject(responseString).getString("error");
                } catch (JSONException e) {
                    // no error message
                }
            }
            showErrorDialog(errorMessage);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);

            Card creditCard;
            Products product;
            InstallmentFragment fragment;
            Address userAddress;
            int installmentNumber;
            String responseBodyString;
            Intent intent;

            // A null body only closes the loading dialog; no error is shown.
            if (responseBody != null) {
                responseBodyString = new String(responseBody);

                intent = getIntent();
                try {
                    // Gson returns null for an empty body, so setCvc then throws the
                    // NullPointerException caught below. The same catch also covers missing intent
                    // extras.
                    creditCard = new Gson().fromJson(responseBodyString, Card.class);
                    // The CVC comes from the form, not from the response, and is carried into the
                    // purchase.
                    creditCard.setCvc(cvcEdit.getText().toString());

                    product = (Products) intent.getSerializableExtra(EXTRAS.PRODUCT);
                    userAddress = (Address) intent.getSerializableExtra(EXTRAS.USER_ADDRESS);

                    fragment = (InstallmentFragment) getFragmentManager()
                            .findFragmentByTag(InstallmentFragment.TAG);
                    if (fragment != null && fragment.isAdded()) {
                        // the product may have no installment options
                        if (fragment.hasOptions()) {
                            String opt = fragment.getSelectedOption();
                            installmentNumber = getInstallmentNumber(opt);
                            // -1 means the selected label had no match in the INSTALLMENTS map, so
                            // no purchase is sent.
                            if (installmentNumber != -1) {
                                requestProductPurchase(
                                        product, creditCard, userAddress, installmentNumber);
                            } else {
                                sendPurchaseFailureEvent("erro no processamento das parcelas");
                                dismissLoadingDialog();
                                showErrorDialog(null);
                            }
                        } else {
                            // With no options, the purchase is sent with a null installment count.
                            requestProductPurchase(product, creditCard, userAddress, null);
                        }
                    } else {
                        sendPurchaseFailureEvent("Fragment error");
                        dismissLoadingDialog();
                        showErrorDialog(null);
                    }
                } catch (NullPointerException | JsonSyntaxException e) {
                    // getMessage() may be null, which then becomes the event's error code.
                    sendPurchaseFailureEvent(e.getMessage());
                    dismissLoadingDialog();
                    showErrorDialog(null);
                }
            } else {
                dismissLoadingDialog();
            }
        }
    }

    /**
     * There is no onStart here because the loading dialog from the card request is still showing.
     * Failure mirrors the card handler but also records a failure event. Success only starts the
     * conversation request; this class never closes the loading dialog.
     */
    private final class PurchaseResponseHandler extends RetainedResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);

            String responseString;
            String errorMessage = null;

            if (responseBody != null) {
                responseString = new String(responseBody);
                try {
                    errorMessage = new JSONObject(responseString).getString("error");
                } catch (JSONException e) {
                    // no error message
                }
            }

            sendPurchaseFailureEvent(errorMessage);
            dismissLoadingDialog();
            showErrorDialog(errorMessage);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);
            requestBuyerSellerConversation();
        }
    }

    /**
     * Rewrites every change into a five-character "MM/YY" text, filling missing positions from
     * MASK_STRING, so a field with no digits would read "MM/AA" and is cleared instead. current
     * holds the last text written. Because setText re-enters onTextChanged, the equality check at
     * the top is what stops the recursion.
     */
    private final class ExpirationDateMask implements TextWatcher {
        private static final String MASK_STRING = "MMAAAAAA";

        private String current = "";
        private final Calendar calendar = Calendar.getInstance();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to be done
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String clean, cleanC;
            int sel, cl, year, mon, day;

            // current is assigned before setText, so the nested call sees equal text and returns
            // at once.
            if (!s.toString().equals(current)) {
                // Keeps only digits and dots, so slashes and mask letters drop out.
                clean = s.toString().replaceAll("[^\\d.]", "");
                cleanC = current.replaceAll("[^\\d.]", "");

                cl = clean.length();
                // Adds one cursor step past the slash once two digits exist. "12" gives cl 2 and
                // sel 3, just after "12/"; "1225" gives sel 6, which is clamped to 5 below.
                sel = cl;

                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a forward slash
                if (clean.equals(cleanC)) {
                    // If the digits did not change, a slash was deleted, so the cursor steps back
                    // one and delete keeps moving left.
                    sel--;
                }

                // Short input is padded from the mask, so "1" becomes "1MAAAAAA" and finally
                // "1M/AA".
                if (clean.length() < 8) {
                    // pad mask string to the right
                    clean = clean + MASK_STRING.substring(clean.length());
                } else {
                    //This part makes sure that when we finish entering numbers
                    //the date is correct, fixing it otherwise
                    day = Integer.parseInt(clean.substring(0, 2));
                    // Reached only when eight or more digits are present at once. The month is
                    // capped at 12 (15 becomes 12) and the year is clamped to 1900–2100 (2150
                    // becomes 2100).
                    mon = Integer.parseInt(clean.substring(2, 4));
                    year = Integer.parseInt(clean.substring(4, 8));

                    if (mon > 12) {
                        mon = 12;
                    }

                    calendar.set(Calendar.MONTH, mon - 1);

                    // clamp year between 1900 and 2100
                    if (year < 1900) {
                        year = 1900;
                    } else if (year > 2100) {
                        year = 2100;
                    }
                    calendar.set(Calendar.YEAR, year);

                    // ^ first set year for the line below to work correctly
                    //with leap years - otherwise, date e.g. 29/02/2012
                    //would be automatically corrected to 28/02/2012

                    day = (day > calendar.getActualMaximum(Calendar.DATE)) ?
                            calendar.getActualMaximum(Calendar.DATE) : day;

                    clean = String.format("%02d%02d%02d", day, mon, year);
                }
                // Only the first four characters survive, formatted as "XX/XX".
                clean = String.format("%s/%s", clean.substring(0, 2),
                        clean.substring(2, 4));

                // sel reaches -1 when no digits remain and none changed, so it is raised to 0.
                sel = (sel < 0) ? 0 : sel;
                current = clean;
                expirationEdit.setText(current);
                // set exact cursor position, (if needed set to last position)
                expirationEdit.setSelection((sel < current.length()) ? sel : current.length());

                // All-placeholder text means no digits, so the tag is reset to false, the field is
                // emptied and the grey circle restored, as EmptyFieldWatcher does. The empty
                // setText re-enters with current already "" and stops.
                if ("MM/AA".equals(current)) {
                    expirationEdit.setTag(Boolean.valueOf(false));
                    current = "";
                    expirationEdit.setText(current);
                    Drawable editDefaultDrawable =
                            getResources().getDrawable(R.drawable.shape_circle_grey);
                    expirationEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, editDefaultDrawable, null);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // nothing to be done
        }
    }

    /**
     * A {@link TextWatcher} to keep track if an edit text is empty or not.
     */
    private final static class EmptyFieldWatcher implements TextWatcher {

        private final EditText editText;
        /**
         * The grey circle is loaded once per watcher and reused as the neutral icon.
         */
        private final Drawable editDefaultDrawable;

        private EmptyFieldWatcher(EditText editText) {
            this.editText = editText;
            this.editDefaultDrawable = this.editText.getContext().getResources()
                    .getDrawable(R.drawable.shape_circle_grey);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to be done here
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the change to empty is handled: a blank field is forced back to invalid with
            // the neutral icon. Any non-empty edit leaves the tag and icon as the last focus check
            // set them.
            if (s.toString().trim().isEmpty()) {
                this.editText.setTag(Boolean.valueOf(false));
                this.editText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        this.editDefaultDrawable, null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // nothing to be done here
        }
    }

    /**
     * Runs the expiry check as soon as the keyboard's go, send, next or done action fires, giving
     * feedback without waiting for focus to move. Returning false leaves the action unconsumed, so
     * the system's default handling still runs.
     */
    private final class DoneKeyboardAction implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_SEND:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    onFocusChange(expirationEdit, false);
                    break;
            }
            return false;
        }
    }
}
