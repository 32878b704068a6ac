/*
 * Lets the user confirm receipt of a purchase by retyping a displayed PIN into four one-digit
 * boxes, then posting it to the confirmation endpoint. The PIN and the Purchase arrive as Intent
 * extras. Each box gets its own PinFieldNavigationManager, which moves focus between boxes and
 * enables the submit button only while the typed digits equal the shown PIN. Submitting logs a
 * tracking event and sends a POST through the shared HttpRequestManager, which calls
 * onHttpResponse; success returns RESULT_OK and finishes, and failure shows an error dialog. The
 * loading dialog follows the request's in-progress state across onStart and onStop.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.parse.ParseUser;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.pagamentos.seller.DialogError;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.network.HttpRequest;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.widgets.CursorEditText;

import java.util.EnumMap;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedSignActivity extends AppCompatActivity implements
        HttpRequestManager.HttpRawResponseCallback {

    /**
     * Characters allowed per PIN box; onTextChanged also treats text of exactly this length as an
     * entry and any other length as a deletion.
     */
    private final static int EDIT_MAX_LENGTH = 1;

    private final static String EXTRA_PURCHASE = "purchase";

    private final static String EXTRA_PIN = "pin";

    /**
     * Request code for callers starting this screen for a result; RESULT_OK is set only after a
     * successful confirmation response.
     */
    public final static int REQUEST_CODE_SIGN_CONFIRMATION = 1222;

    // URL template of the confirmation endpoint, also used as its request id
    private final static String REQUEST_ID_RECEIVED_SIGN_CONFIRM =
            "https://api.store.example/api/shipping/tracking/%s/received/ok";

    /**
     * Shared instance whose in-progress state, keyed by REQUEST_ID_RECEIVED_SIGN_CONFIRM, is what
     * onStart and onClickEvent consult.
     */
    private final HttpRequestManager mHttpManager = HttpRequestManager.getInstance();

    /**
     * Reused for every tracking event; sendSubmitEvent clears it first so no values from an
     * earlier submit linger.
     */
    private final EnumMap<TrackingEventParamKey, String> mEventProperties =
            new EnumMap<>(TrackingEventParamKey.class);

    /**
     * Shows the expected PIN; isPinValid compares the typed digits against this view's text.
     */
    @InjectView(R.id.text_received_sign_pin) TextView mPinText;

    /**
     * First of four one-digit boxes, read in order 1 to 4 to build the typed PIN.
     */
    @InjectView(R.id.edit_received_sign_pin_1) CursorEditText mPinEdit1;

    @InjectView(R.id.edit_received_sign_pin_2) CursorEditText mPinEdit2;

    @InjectView(R.id.edit_received_sign_pin_3) CursorEditText mPinEdit3;

    @InjectView(R.id.edit_received_sign_pin_4) CursorEditText mPinEdit4;

    /**
     * Starts disabled and is toggled by afterTextChanged on every edit.
     */
    @InjectView(R.id.action_submit) Button mSubmitButton;

    /**
     * Made non-cancelable in onCreate, so the user cannot dismiss it while the request runs.
     */
    private DialogLoading mLoadingDialog;

    /**
     * The Purchase is read back with getSerializableExtra on submit, and the PIN is both displayed
     * and sent as the confirmation code.
     */
    public static Intent getStartIntent(final Context context, @NonNull final Purchase purchase,
                                        @NonNull final String pin) {
        Intent intent = new Intent(context, ReceivedSignActivity.class);
        intent.putExtra(EXTRA_PURCHASE, purchase);
        intent.putExtra(EXTRA_PIN, pin);
        return intent;
    }

    @Override protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_sign);
        ButterKnife.inject(this);
        Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_action_bar_puchase_confirm);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
        mLoadingDialog.setCancelable(false);
        mSubmitButton.setEnabled(false);
        mPinText.setText(getIntent().getStringExtra(EXTRA_PIN));
        setupPinField();
    }

    @Override protected void onStart() {
        super.onStart();
        // Shows the loader again if a confirmation request is still running, because onStop
        // dismissed it, and takes over its reply, as a screen recreated after a rotation must.
        if (mHttpManager.isRequestInProgress(REQUEST_ID_RECEIVED_SIGN_CONFIRM)) {
            mHttpManager.registerCallback(REQUEST_ID_RECEIVED_SIGN_CONFIRM, this);
            showProgress();
        }
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHttpResponse(final int statusCode, @Nullable final byte[] responseBody,
                               @NonNull final HttpRequest request) {
        // The id is the unformatted URL template rather than the final URL, so this case matches
        // whatever purchase id was sent.
        switch (request.getRequestId()) {
            case REQUEST_ID_RECEIVED_SIGN_CONFIRM: {
                hideProgress();
                if (HttpRequestManager.isSuccessStatus(statusCode)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showErrorDialog();
                }
                break;
            }
        }
    }

    public void showProgress() {
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
    }

    public void hideProgress() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // Hides the dialog while the screen is not visible; onStart shows it again if the request
        // is still pending.
        hideProgress();
    }

    @Override protected void onDestroy() {
        // A rotation keeps the request for the new screen, whose onStart takes it over.
        if (!isChangingConfigurations()) {
            mHttpManager.unregisterCallback(REQUEST_ID_RECEIVED_SIGN_CONFIRM);
        }
        super.onDestroy();
    }

    @OnClick(R.id.action_submit)
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.action_submit: {
                // Ignores taps while a confirmation is already in flight, preventing duplicate
                // POSTs; the tracking event fires before the request, whatever its outcome.
                if (!mHttpManager.isRequestInProgress(REQUEST_ID_RECEIVED_SIGN_CONFIRM)) {
                    Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
                    sendSubmitEvent(purchase);
                    try {
                        requestPurchaseStatusUpdate(purchase);
                    } catch (JSONException ex) {
                        // Reached only if building the JSON body fails; the code string is passed
                        // to the message unchanged.
                        showErrorMessage("113");
                    }
                }
            }
        }
    }

    private void setupPinField() {
        // One filter array is shared by all four boxes, capping each at a single character.
        final InputFilter[] inputFilters = new InputFilter[]{
                new InputFilter.LengthFilter(EDIT_MAX_LENGTH)
        };

        // Each box has its own manager acting as text watcher, cursor listener and key listener,
        // so all three callbacks share that box's mFocusCancel flag.
        final PinFieldNavigationManager manager1 = new PinFieldNavigationManager(mPinEdit1);
        mPinEdit1.setFilters(inputFilters);
        mPinEdit1.addTextChangedListener(manager1);
        mPinEdit1.setSelectionChangedListener(manager1);
        mPinEdit1.setOnKeyListener(manager1);

        final PinFieldNavigationManager manager2 = new PinFieldNavigationManager(mPinEdit2);
        mPinEdit2.setFilters(inputFilters);
        mPinEdit2.addTextChangedListener(manager2);
        mPinEdit2.setSelectionChangedListener(manager2);
        mPinEdit2.setOnKeyListener(manager2);

        final PinFieldNavigationManager manager3 = new PinFieldNavigationManager(mPinEdit3);
        mPinEdit3.setFilters(inputFilters);
        mPinEdit3.addTextChangedListener(manager3);
        mPinEdit3.setSelectionChangedListener(manager3);
        mPinEdit3.setOnKeyListener(manager3);

        final PinFieldNavigationManager manager4 = new PinFieldNavigationManager(mPinEdit4);
        mPinEdit4.setFilters(inputFilters);
        mPinEdit4.addTextChangedListener(manager4);
        mPinEdit4.setSelectionChangedListener(manager4);
        mPinEdit4.setOnKeyListener(manager4);
    }

    private void sendSubmitEvent(Purchase purchase) {
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser()
                .getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(
                purchase.product.getCategoryId()));
        mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
        mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
        mEventProperties.put(TrackingEventParamKey.PRICE,
                String.valueOf(purchase.product.getPrice()));
        // A seller fee overrides the global one when present; for example, sellerFee null and
        // globalFee 5 gives "5".
        final int fee = purchase.sellerFee != null ? purchase.sellerFee.intValue() : purchase.globalFee;
        mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
        // Delivery flags are constants, so this flow is always reported as hand delivery.
        mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(true));
        mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(false));
        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_PURCHASE_CAUGHT_SUBMIT,
                mEventProperties);
    }

    /**
     * Shows the loader, then POSTs {"code": pin} to the template filled with purchaseId, with
     * userId and optional coordinates as query parameters; the reply arrives in onHttpResponse.
     */
    private void requestPurchaseStatusUpdate(Purchase purchase) throws JSONException {
        showProgress();
        final HashMap<String, String> params = new HashMap<>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        final CurrentUserLocation userLocation = ObmezaApplication.getCachedLocation();
        // Location is optional; without a cached fix, only userId is sent.
        if (userLocation != null) {
            params.put("latitude", String.valueOf(userLocation.getLatitude()));
            params.put("longitude", String.valueOf(userLocation.getLongitude()));
        }
        final String url = AsyncHttpClient.getUrlWithQueryString(false,
                String.format(REQUEST_ID_RECEIVED_SIGN_CONFIRM,
                        purchase.purchaseId), new RequestParams(params));
        final JSONObject jsonBody = new JSONObject();
        jsonBody.put("code", getIntent().getStringExtra(EXTRA_PIN));
        // The template constant, not url, is the request id, so isRequestInProgress and
        // onHttpResponse can find the request by that constant.
        final HttpRequest request = new HttpRequest("POST", url,
                REQUEST_ID_RECEIVED_SIGN_CONFIRM);
        request.setBody(jsonBody.toString());
        request.setTag("received/ok");
        mHttpManager.executeRequest(this, request, this);
    }

    private void showErrorMessage(@Nullable String errorCode) {
        // Appends the code in parentheses to the general error text and shows it as a long
        // Snackbar.
        Snackbar.make(getWindow().getDecorView(),
                getString(R.string.error_general_code, " (código" + errorCode + ")"),
                Snackbar.LENGTH_LONG).show();
    }

    private void showErrorDialog() {
        DialogError dialog = new DialogError(this,
                getString(R.string.title_action_bar_purchases),
                getString(R.string.error_received_sign), null);
        dialog.show();
    }

    /**
     * Concatenates the boxes in order; for example, shown "4821" and boxes 4, 8, 2, 1 give "4821"
     * and true, while any empty box yields a shorter string and false.
     */
    private boolean isPinValid() {
        final String finalPin = mPinEdit1.getText().toString() + mPinEdit2.getText().toString() +
                mPinEdit3.getText().toString() + mPinEdit4.getText().toString();
        return finalPin.equals(mPinText.getText().toString());
    }

    /**
     * Per-box helper that moves focus forward after a digit is typed, steps back on deletion, and
     * keeps the caret at the end of the text.
     */
    private final class PinFieldNavigationManager implements TextWatcher,
            CursorEditText.OnSelectionChangedListener, View.OnKeyListener {

        private final EditText mEditText;

        /**
         * Set when delete is pressed on a non-empty box, so the resulting text change clears the
         * digit without also jumping to the previous box.
         */
        private boolean mFocusCancel;

        private PinFieldNavigationManager(EditText editText) {
            mEditText = editText;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count,
                                                int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            int nextFocusId;
            // Length 1 means a digit was just entered, so focus goes right; length 0 after a
            // deletion sends it left.
            if (s.length() == EDIT_MAX_LENGTH) { //input
                nextFocusId = mEditText.getNextFocusRightId();
            } else {//delete
                nextFocusId = mEditText.getNextFocusLeftId();
            }
            final int noFocusId = 0;
            // 0 and -1 (View.NO_ID) both mean no neighbour is configured in that direction, so no
            // focus move is attempted.
            final int elFocusId = -1;

            if (nextFocusId != noFocusId && nextFocusId != elFocusId && !mFocusCancel) {
                findViewById(nextFocusId).requestFocus();
            }
            // The flag is cleared after a single change, so the next delete on the now-empty box
            // moves left through onKey.
            if (mFocusCancel) mFocusCancel = false;
        }

        @Override public void afterTextChanged(Editable s) {
            // Runs after every edit in any box, keeping the button in step with the full
            // four-digit PIN.
            mSubmitButton.setEnabled(isPinValid());
        }

        @Override public void onCursorChange(CursorEditText editText, int selStart, int selEnd) {
            // Forces the caret after the existing character wherever the user taps, so typing and
            // deleting act on that one digit.
            mEditText.setSelection(mEditText.getText().length());
        }

        @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Example: box 3 holds "7"; the first delete sets mFocusCancel, removes the digit and
            // focus stays. A second delete on the empty box makes no text change, so onTextChanged
            // is called directly and its non-entry branch moves focus left.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (mEditText.getText().toString().isEmpty()) {
                    onTextChanged(v.toString(), 0, 0, 0);
                } else {
                    mFocusCancel = true;
                }
            }
            // Returning false lets the EditText still process the key itself.
            return false;
        }
    }
}
