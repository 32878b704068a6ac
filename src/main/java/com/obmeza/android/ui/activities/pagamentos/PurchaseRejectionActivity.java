/*
 * Lets a buyer reject a received purchase by picking one of the reasons loaded from a string
 * array, or by typing a free-text reason under the separate "other" option, then posts that reason
 * to the server. Two listeners keep the choice exclusive: checking a listed reason unchecks
 * "other", and checking "other" clears the group. The reject button is enabled only once a listed
 * reason is checked or the typed text is non-blank. Submitting records a tracking event, then
 * sends a request keyed by the unformatted URL template, and the response either closes the screen
 * with RESULT_OK or shows a snackbar error.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.network.HttpRequest;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.handlers.CharacterCountTextWatcher;

import java.util.EnumMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRejectionActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, HttpRequestManager.HttpRawResponseCallback {

    /**
     * Also reused as the error code shown in the snackbar when the server answers with a
     * non-success status.
     */
    public static final int REQUEST_CODE_PURCHASE_REJECTION = 173;

    private static final String TAG = PurchaseRejectionActivity.class.getSimpleName();

    private static final String EXTRA_PURCHASE = "purchase";

    /**
     * Upper bound for the free-text reason, enforced by the length filter and shown by the
     * character counter.
     */
    private static final int EDIT_MAX_LENGTH = 255;

    // Used both as the URL format and as the request id
    private static final String PURCHASE_REJECTION_URL = "https://carrinho.marketplace.example/api/shipping/tracking/%s/received/bad";

    @InjectView(R.id.container)
    View mContainerView;
    @InjectView(R.id.radiogroup_purchase_rejection)
    RadioGroup mRadioGroup;
    @InjectView(R.id.compound_other)
    RadioButton mOtherRadio;
    @InjectView(R.id.edit_purchase_rejection_other)
    EditText mOtherEdit;
    @InjectView(R.id.button_purchase_rejection_other)
    Button mEditButton;
    @InjectView(R.id.text_character_count)
    TextView mCharCountText;
    @InjectView(R.id.action_reject)
    Button mActionButton;

    /**
     * Made non-cancelable so it cannot be dismissed while the rejection request runs; only
     * showProgress and hideProgress open and close it.
     */
    private DialogLoading mLoadingDialog;
    /**
     * One instance shared by the text field and the "other" radio listener, which both ask it
     * whether the typed reason is blank.
     */
    private final OtherFieldTextWatcher mOtherFieldTextWatcher = new OtherFieldTextWatcher();

    /**
     * Keeps in-flight requests by id, which lets onStart find out whether a rejection started
     * earlier is still running.
     */
    private final HttpRequestManager mHttpManager = HttpRequestManager.getInstance();
    /**
     * Reused on every submit; sendRejectionEvent clears it first so values from an earlier attempt
     * never carry into the next event.
     */
    private final EnumMap<TrackingEventParamKey, String> mEventProperties = new EnumMap<>(TrackingEventParamKey.class);

    /**
     * The purchase travels as a serializable extra; onClickEvent reads it back with
     * getSerializableExtra when the user submits.
     */
    public static Intent getStartIntent(Context context, @NonNull Purchase purchase) {
        Intent intent = new Intent(context, PurchaseRejectionActivity.class);
        intent.putExtra(EXTRA_PURCHASE, purchase);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_rejection);
        // Views must be bound before anything below touches mActionButton or the radio group.
        ButterKnife.inject(this);
        Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_action_bar_purchase_rejection);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
        mLoadingDialog.setCancelable(false);
        // Nothing is selected yet, so the button stays disabled until onCheckedChanged or the
        // "other" field enables it.
        mActionButton.setEnabled(false);
        showOptions();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A request started before the activity stopped or was recreated may still be running, so
        // the dialog that onStop hid is shown again.
        if (mHttpManager.isRequestInProgress(PURCHASE_REJECTION_URL)) {
            showProgress();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaves without setting a result, so the caller receives the default cancelled
                // result.
                finish();
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checked id of -1 means nothing is selected, as reported when the group is cleared, so
        // there is no button to look up.
        if (checkedId != -1) {
            final RadioButton checked = ButterKnife.findById(group, checkedId);
            // Listed reasons and "other" stay mutually exclusive; unchecking "other" fires its own
            // listener, which greys out the text field.
            if (checked.isChecked() && mOtherRadio.isChecked()) {
                mOtherRadio.setChecked(false);
            }

            // Any listed reason is a complete answer, so the button is enabled at once; nothing
            // here ever disables it again.
            if (checked.isChecked() && !mActionButton.isEnabled()) {
                mActionButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onHttpResponse(final int statusCode, @Nullable byte[] responseBody, @NonNull final HttpRequest request) {
        // Responses are routed by request id, which is the unformatted URL template and not the
        // URL actually requested.
        switch (request.getRequestId()) {
            case PURCHASE_REJECTION_URL: {
                // The dialog is dismissed on every outcome, success or failure.
                hideProgress();
                final String endpoint = "purchase/accept/not";
                if (HttpRequestManager.isSuccessStatus(statusCode)) {
                    // RESULT_OK tells the caller that the server accepted the rejection.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Log.v(TAG, String.format("Ocorreu um erro de conexão/status http - endpoint: %1$s, status: %2$d", endpoint, statusCode));
                    // The code shown is the value of REQUEST_CODE_PURCHASE_REJECTION turned into
                    // text, "173".
                    showErrorMessage(String.valueOf(REQUEST_CODE_PURCHASE_REJECTION));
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

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog closes when the screen leaves view; onStart shows it again if the request is
        // still pending.
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the callback stored under the request id before the activity goes away.
        mHttpManager.unregisterCallback(PURCHASE_REJECTION_URL);
        super.onDestroy();
    }

    @OnClick({R.id.button_purchase_rejection_other, R.id.action_reject})
    public void onClickEvent(final View view) {
        switch (view.getId()) {
            case R.id.button_purchase_rejection_other:
                // If "other" was already checked, setChecked fires no listener, so the field is
                // enabled explicitly here as well.
                mOtherRadio.setChecked(true);
                enableOtherOptionField();
                break;
            case R.id.action_reject:
                // Taps are ignored while a request with this id is running, so a second submit
                // cannot start a duplicate request.
                if (!mHttpManager.isRequestInProgress(PURCHASE_REJECTION_URL)) {
                    final Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
                    final RadioButton checked;
                    // When "other" is checked, its own button stands in for the selection;
                    // otherwise the checked group member is looked up by its id.
                    if (mOtherRadio.isChecked()) {
                        checked = mOtherRadio;
                    } else {
                        checked = ButterKnife.findById(mRadioGroup, mRadioGroup.getCheckedRadioButtonId());
                    }

                    final String reason;
                    // The "other" reason is the typed text as entered, untrimmed; a listed reason
                    // is the radio button's label.
                    if (mOtherRadio.isChecked()) {
                        reason = mOtherEdit.getText().toString();
                    } else {
                        reason = checked.getText().toString();
                    }

                    // The "other" option is reported right after the last listed reason
                    final int complaintId = mOtherRadio.isChecked() ? mRadioGroup.getChildCount() : mRadioGroup.indexOfChild(checked);
                    // Example: with four listed reasons, checking the third gives complaintId 2,
                    // its child index, and "other" gives 4. The event is tracked before the
                    // request is sent, whatever the server then answers.
                    sendRejectionEvent(purchase, complaintId, reason);
                    try {
                        requestPurchaseRejection(purchase, reason);
                    } catch (JSONException e) {
                        Log.w(TAG, "Ocorreu um erro inesperado: " + e.getMessage());
                        // A failure while building the JSON body shows code "168" instead of the
                        // request code.
                        showErrorMessage("168");
                    }
                }
                break;
        }
    }

    private void showOptions() {
        // Starting from an empty group means the only children are the inflated reasons, so child
        // indexes match positions in the string array.
        mRadioGroup.removeAllViews();

        // The "other" listener and field are set up first; the group listener is attached last,
        // after all buttons exist.
        mOtherRadio.setOnCheckedChangeListener(getOtherRadioCheckedListener());
        showOtherOptionField();

        final String[] options = getResources().getStringArray(R.array.purchase_rejection_reasons);
        for (int i = 0; i < options.length; i++) {
            final RadioButton radioButton = (RadioButton) LayoutInflater.from(this).inflate(R.layout.radio_button_nps, mRadioGroup, false);
            // Ids run from 1 to n, so the button for options[i] has id i + 1 and child index i;
            // for example, the third reason has id 3 and index 2.
            radioButton.setId(i + 1);
            radioButton.setText(options[i]);
            mRadioGroup.addView(radioButton);
        }
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    private CompoundButton.OnCheckedChangeListener getOtherRadioCheckedListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    // Clear the group's selection without triggering its listener
                    mRadioGroup.setOnCheckedChangeListener(null);
                    mRadioGroup.clearCheck();
                    mRadioGroup.setOnCheckedChangeListener(PurchaseRejectionActivity.this);

                    // With "other" selected the button follows the typed text: a blank or
                    // whitespace-only field keeps it disabled until OtherFieldTextWatcher sees a
                    // non-blank character.
                    mActionButton.setEnabled(!mOtherFieldTextWatcher.isFieldEmpty());
                    enableOtherOptionField();
                } else {
                    // Reached when a listed reason is checked, because onCheckedChanged unchecks
                    // "other".
                    disableOtherOptionField();
                }
            }
        };
    }

    private void enableOtherOptionField() {
        // The edit button is hidden while the field is active; disableOtherOptionField shows it
        // again.
        mEditButton.setVisibility(View.GONE);
        mOtherEdit.setTextColor(getResources().getColor(android.R.color.black));
        // Making the view focusable in touch mode also makes it focusable again, undoing
        // disableOtherOptionField; requestFocus needs this to succeed.
        mOtherEdit.setFocusableInTouchMode(true);
        mOtherEdit.requestFocus();

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline to
        // show it.
        imm.showSoftInput(mOtherEdit, InputMethodManager.SHOW_IMPLICIT);
        mCharCountText.setVisibility(View.VISIBLE);
    }

    private void disableOtherOptionField() {
        // The greyed-out text colour marks the field as inactive while its content is kept.
        mOtherEdit.setTextColor(Color.parseColor("#66000000"));
        mOtherEdit.clearFocus();
        // Once it is no longer focusable, the field cannot be typed into until
        // enableOtherOptionField runs.
        mOtherEdit.setFocusable(false);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token is used to hide the keyboard that enableOtherOptionField may
        // have opened.
        imm.hideSoftInputFromWindow(mOtherEdit.getWindowToken(), 0);

        mEditButton.setVisibility(View.VISIBLE);
        mCharCountText.setVisibility(View.GONE);
    }

    private void sendRejectionEvent(final Purchase purchase, final int complaintId, final String reason) {
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
        mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
        mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
        mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));
        // The seller's own fee wins when present; for example, sellerFee null and globalFee 10
        // gives FEE "10".
        final int fee = purchase.sellerFee == null ? purchase.globalFee : purchase.sellerFee;
        mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
        // Both delivery flags are fixed for this event, hand delivery true and the other false,
        // whatever the purchase holds.
        mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(true));
        mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(false));
        mEventProperties.put(TrackingEventParamKey.COMPLAINT_ID, String.valueOf(complaintId));
        mEventProperties.put(TrackingEventParamKey.COMPLAINT_REASON, reason);

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_PURCHASE_REJECTION_SUBMIT, mEventProperties);
    }

    private void showOtherOptionField() {
        // Wrapping instead of horizontal scrolling, together with unlimited lines, lets a long
        // reason grow downwards.
        mOtherEdit.setHorizontallyScrolling(false);
        mOtherEdit.setMaxLines(Integer.MAX_VALUE);
        final InputFilter editFilter = new InputFilter.LengthFilter(EDIT_MAX_LENGTH);
        // setFilters replaces any filters from the layout with a single 255-character cap; input
        // beyond it is cut off.
        mOtherEdit.setFilters(new InputFilter[]{editFilter});
        // Seeds the counter with the current length and the cap before the counting watcher keeps
        // it up to date.
        mCharCountText.setText(getString(R.string.character_count, mOtherEdit.getText().length(), EDIT_MAX_LENGTH));
        mOtherEdit.addTextChangedListener(new CharacterCountTextWatcher(mCharCountText, EDIT_MAX_LENGTH));
        // Both watchers stay attached for the activity's lifetime; this one drives the reject
        // button.
        mOtherEdit.addTextChangedListener(mOtherFieldTextWatcher);
        mOtherEdit.setVisibility(View.VISIBLE);
        // The field starts visible but inactive until "other" is chosen.
        disableOtherOptionField();
    }

    private void showErrorMessage(@Nullable String errorCode) {
        // The code is appended to the general error text, for example " (código173)" after a
        // server failure.
        final Snackbar snackbar = Snackbar.make(mContainerView, getString(R.string.error_general_code, " (código" + errorCode + ")"), Snackbar.LENGTH_LONG);
        snackbar.show();

    }

    private void requestPurchaseRejection(final Purchase purchase, final String reason) throws JSONException {
        // Progress is shown before the request starts, and onHttpResponse closes it.
        showProgress();
        // The purchase id fills the %s placeholder of the template.
        final String url = String.format(PURCHASE_REJECTION_URL, purchase.purchaseId);
        final JSONObject requestBody = new JSONObject();
        requestBody.put("reason", reason);

        // The third argument is the request id, the unformatted template, so isRequestInProgress,
        // unregisterCallback and onHttpResponse all match it whichever purchase is rejected.
        final HttpRequest request = new HttpRequest("POST", url, PURCHASE_REJECTION_URL);
        request.setBody(requestBody.toString());
        request.setTag("received/bad");

        // The activity is passed as the response callback, so the answer arrives in
        // onHttpResponse.
        mHttpManager.executeRequest(this, request, this);
    }

    /**
     * Watches the "other" text and keeps the reject button in step with whether the text is blank.
     */
    private final class OtherFieldTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit: typing a non-blank character enables the button, and deleting
            // down to only spaces disables it.
            mActionButton.setEnabled(!isFieldEmpty());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        private boolean isFieldEmpty() {
            // Because of the trim, a reason made only of spaces counts as empty.
            return mOtherEdit.getText().toString().trim().isEmpty();
        }
    }
}
