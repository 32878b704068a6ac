/*
 * Runs a screen where a seller gives a product's shipping measures and delivery options, plus
 * wallet data when EXTRA_REGISTERED_SELLER is false. A registered seller sees only the measures
 * fragment in a frame. Any other seller pages through three fragments in a ViewPager with a page
 * indicator. On the last page the next button posts the wallet as JSON over HTTP. Only on success
 * does it fetch and save the product through Parse, and then a success dialog opens. Static
 * response handlers reach the activity through registerCallback, and onDestroy detaches them.
 * Every tracking sender fills one shared property map.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.pagamentos.seller.DialogError;
import com.obmeza.android.dialog.pagamentos.seller.DialogSucess;
import com.obmeza.android.models.Estados;
import com.obmeza.android.models.api.UserWallet;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.fragments.pagamentos.StepOne;
import com.obmeza.android.ui.fragments.pagamentos.StepThree;
import com.obmeza.android.ui.fragments.pagamentos.StepTwoOnly;
import com.obmeza.android.ui.widgets.PageIndicator;
import com.obmeza.android.utils.DiskCache;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.EnumMap;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

/**
 * Listens to its own pager, so onPageSelected can keep the indicator, the button label and the
 * per-step events in line with the visible step.
 */
public class ShippingInfo extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    public static final String EXTRA_EDITION = "is-edition";
    public static final String EXTRA_REGISTERED_SELLER = "registered-seller";

    /**
     * Bundle key for mInfoUpdateSucceeded. onSaveInstanceState writes it and onCreate reads it
     * back after recreation.
     */
    private static final String INFO_UPDATE_SUCCEEDED = "shipping-info-update-suceeded";

    public static final int REQUEST_CODE_SHARE_AFTER_SUBMIT = 117;
    /**
     * Sets the adapter's page count, the offscreen limit and the number of indicator dots. The
     * step switches throughout the class assume positions 0 to 2.
     */
    private static final int NUMBER_OF_STEPS = 3;

    /**
     * One map shared by all tracking senders. Each sender clears it before filling it, so no
     * sender can count on keys left by an earlier one.
     */
    private final EnumMap<TrackingEventParamKey, String> mEventProperties = new EnumMap<>(TrackingEventParamKey.class);

    /**
     * Package-visible rather than private because the injector assigns these fields directly.
     */
    @InjectView(R.id.viewpager) ViewPager mViewPager;
    @InjectView(R.id.fragment_step2) ViewGroup mStep2Frame;
    @InjectView(R.id.button_next) TextView mNextButton;

    private PageIndicator mPageIndicator;

    private DialogLoading mLoadingDialog;
    private AsyncHttpClient mHttpClient;

    /**
     * Kept as fields so onDestroy can detach the activity from callbacks that are still pending.
     */
    private WalletResponseHandler mWalletResponse;
    private ProductResponseHandler mProductResponse;

    /**
     * Copied from the measures fragment when the seller advances or submits. Delivery events read
     * them, and so does the product save.
     */
    private boolean mPaymentChecked;
    private boolean mShipmentChecked;
    /**
     * Parse object id from the "productId" extra. It is the Products row that gets fetched and
     * updated, and it is also the DiskCache key.
     */
    private String mInsertedProductId;

    /**
     * Indica que todos os dados necessários para cadastro inicial estão presentes,
     * impedindo que o usuário retorne para tela de edição de produto.
     */
    private boolean mInfoUpdateSucceeded;

    /**
     * indispensável para reportar eventos.
     */
    private String mCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_info);
        // Must run after setContentView, because it looks up the bound views in the inflated
        // layout.
        ButterKnife.inject(this);
        // Every exit reports RESULT_OK, including an abandoned flow.
        setResult(RESULT_OK);

        Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.title_action_bar_additional_info);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The frame starts hidden. Only showSingleStepView makes it visible, and in the multi-step
        // flow the pager stands in its place.
        mStep2Frame.setVisibility(View.GONE);
        mPageIndicator = new PageIndicator((ViewGroup) ButterKnife.findById(this, R.id.page_indicator));
        mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
        // The loader is not cancelable, so the user cannot dismiss it while a request is running.
        // It closes only through dismissLoadingDialog or onPause.
        mLoadingDialog.setCancelable(false);
        mInsertedProductId = getIntent().getStringExtra("productId");
        // Reads the category id as an int and stores it as text for tracking. For example, 42
        // becomes "42", and a missing value becomes "0".
        mCategoryId = String.valueOf(getIntent().getExtras().getInt(TrackingEventParamKey.CATEGORY_ID.toString(), 0));

        if (savedInstanceState != null) {
            // True means the success dialog was already shown before recreation. The activity then
            // finishes instead of showing the form again.
            mInfoUpdateSucceeded = savedInstanceState.getBoolean(INFO_UPDATE_SUCCEEDED);

            if (mInfoUpdateSucceeded) {
                finish();
            }
        }

        // Sent on every onCreate, recreations included.
        sendScreenEvent();

        if (isSellerRegistered()) {
            // Receives the saved state so that the fragment is added only on a first creation.
            showSingleStepView(savedInstanceState);
        } else {
            showStepsView();
        }
    }

    /**
     * UNIQUE is true for a seller who is not yet registered, that is, one who goes through the
     * full three-step flow.
     */
    private void sendScreenEvent() {
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
        mEventProperties.put(TrackingEventParamKey.UNIQUE, String.valueOf(!isSellerRegistered()));
        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_INFO_SCREEN, mEventProperties);
    }

    private void showSingleStepView(Bundle savedInstanceState) {
        mViewPager.setVisibility(View.GONE);
        mPageIndicator.getContainer().setVisibility(View.INVISIBLE);
        mNextButton.setText(R.string.action_done);

        mStep2Frame.setVisibility(View.VISIBLE);
        // After recreation the FragmentManager restores the StepTwoOnly under its tag by itself.
        // Adding it again would create a second copy in the frame.
        if (savedInstanceState == null) {
            showStep2View();
        }

        // Registered sellers report the measures step with UNIQUE false. In the pager flow,
        // onPageSelected sends the same event with true.
        sendStep2Event(false);
    }

    /**
     * Adds StepTwoOnly without the "step-number" argument that the pager's copy receives. Later
     * lookups find it through StepTwoOnly.TAG.
     */
    private void showStep2View() {
        Bundle args = new Bundle();
        StepTwoOnly step2Fragment = new StepTwoOnly();
        step2Fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().add(mStep2Frame.getId(), step2Fragment, StepTwoOnly.TAG).commit();
    }

    private void showStepsView() {
        StepAdapter stepAdapter = new StepAdapter();
        mViewPager.setAdapter(stepAdapter);
        // A limit of 3 keeps all three pages alive, so getFragment can return any step's fragment
        // whatever page is showing.
        mViewPager.setOffscreenPageLimit(NUMBER_OF_STEPS);
        mViewPager.addOnPageChangeListener(this);

        mPageIndicator.inflateViews(R.layout.view_page_indicator, NUMBER_OF_STEPS, true);
        mPageIndicator.addSpaces(getResources().getDimensionPixelSize(R.dimen.elevation_default));

        // Posted so it runs after the pager has instantiated its pages. Page 0 is never "selected"
        // through onPageSelected, so this is where the step-one event is sent.
        mViewPager.post(new Step1EventAction(this));
    }

    private void showLoadingDialog() {
        // Null after onPause has run while finishing, so late handler callbacks then do nothing.
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;

        switch (item.getItemId()) {
            // The home arrow goes through onBackPressed. It therefore steps back a page or asks to
            // cancel, just like the back key.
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

    @OnClick(R.id.button_next)
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.button_next:

                if (isSellerRegistered()) {
                    StepTwoOnly step2Fragment = (StepTwoOnly) getSupportFragmentManager().findFragmentByTag(StepTwoOnly.TAG);

                    if (step2Fragment != null && step2Fragment.isAdded()) {
                        submitOnClickEvent(step2Fragment);
                    }
                } else {
                    nextOnClickEvent();
                }

                break;
        }
    }

    /**
     * Read from the intent on every call. Without the extra, the default false selects the
     * three-step flow.
     */
    private boolean isSellerRegistered() {
        return getIntent().getBooleanExtra(EXTRA_REGISTERED_SELLER, false);
    }

    private void submitOnClickEvent(@NonNull StepTwoOnly fragment) {
        // The flags are captured and the delivery event is sent before validation, so the event
        // fires even for invalid input.
        mShipmentChecked = fragment.isShipmentChecked();
        mPaymentChecked = fragment.isPaymentWithoutShipmentChecked();
        sendDeliveryEvent();

        if (fragment.isValid()) {
            showLoadingDialog();
            // Registered sellers already have a wallet, so the flow goes straight to the product
            // update and skips the HTTP call.
            requestProductUpdate();
        } else {
            sendMeasureErrorEvent(fragment);
            Snackbar.make(getWindow().getDecorView(), "Corrigir os campos informados..", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void requestProductUpdate() {
        // A new handler for each request. It continues in ProductResponseHandler.done(ParseObject,
        // ParseException) once the background fetch by id completes.
        mProductResponse = new ProductResponseHandler();
        mProductResponse.registerCallback(this);
        ParseQuery<ParseObject> queryProducts = ParseQuery.getQuery("Products");
        queryProducts.getInBackground(mInsertedProductId, mProductResponse);
    }

    private void sendMeasureErrorEvent(@NonNull StepTwoOnly fragment) {
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
        mEventProperties.put(TrackingEventParamKey.UNIQUE, String.valueOf(false));
        mEventProperties.put(TrackingEventParamKey.ERROR_CODE, "unsupported-measures");

        // The fragment names which measure failed. ERROR_VALUE is added only when it names one.
        // For example, "weight" with a weight of 35 gives ERROR_VALUE "35", and an unrecognized
        // name gives "0".
        String errorMeasure = fragment.getErrorReason();
        mEventProperties.put(TrackingEventParamKey.ERROR_MEASURE, errorMeasure);

        if (errorMeasure != null) {
            int errorValue = 0;

            switch (errorMeasure) {
                case "weight":
                    errorValue = fragment.getWeight();
                    break;
                case "height":
                    errorValue = fragment.getHeight();
                    break;
                case "length":
                    errorValue = fragment.getLength();
                    break;
                case "width":
                    errorValue = fragment.getWidth();
                    break;
            }

            mEventProperties.put(TrackingEventParamKey.ERROR_VALUE, String.valueOf(errorValue));
        }

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_INFO_FAIL, mEventProperties);
    }

    /**
     * The error code is either a Parse exception message or a fixed text from the wallet handler.
     */
    private void sendOnlinePaymentSaleFailureEvent(String errorMessage) {
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
        mEventProperties.put(TrackingEventParamKey.UNIQUE, String.valueOf(!isSellerRegistered()));
        mEventProperties.put(TrackingEventParamKey.ERROR_CODE, errorMessage);
        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_INFO_FAIL, mEventProperties);
    }

    private void nextOnClickEvent() {
        // Validates the fragment on the current page before moving on. A null fragment, meaning
        // the page is not instantiated, is treated as invalid and shows the snackbar.
        int position = mViewPager.getCurrentItem();
        StepAdapter stepAdapter = (StepAdapter) mViewPager.getAdapter();
        StepOne step1Fragment;
        StepTwoOnly step2Fragment;
        StepThree step3Fragment;

        switch (position) {
            case 0:
                step1Fragment = (StepOne) stepAdapter.getFragment(position);

                if (step1Fragment != null && step1Fragment.isValid()) {
                    //prox fragment
                    mViewPager.setCurrentItem(position + 1, true);
                } else {
                    Snackbar.make(getWindow().getDecorView(), "Corrija os campos informados...", Snackbar.LENGTH_SHORT).show();
                }

                break;
            case 1:
                step2Fragment = (StepTwoOnly) stepAdapter.getFragment(position);

                // On page 1 the flags are taken only when the input is valid. The delivery event
                // below still fires on a failure, carrying the flags from earlier.
                if (step2Fragment != null && step2Fragment.isValid()) {
                    mViewPager.setCurrentItem(position + 1, true);
                    mShipmentChecked = step2Fragment.isShipmentChecked();
                    mPaymentChecked = step2Fragment.isPaymentWithoutShipmentChecked();
                } else {
                    Snackbar.make(getWindow().getDecorView(), "Corrija os campos informados...", Snackbar.LENGTH_SHORT).show();
                }

                sendDeliveryEvent();
                break;
            case 2:
                //registra o usuario no wallet
                step3Fragment = (StepThree) stepAdapter.getFragment(position);

                // A null step-three fragment still leads to the failure event, which then has no
                // ERROR_CODE.
                if (step3Fragment != null && step3Fragment.isValid()) {
                    requestUserWalletUpdate(stepAdapter);
                } else {
                    Snackbar.make(getWindow().getDecorView(), "Corrija os campos informados...", Snackbar.LENGTH_SHORT).show();
                    sendSubmissionFailureEvent(step3Fragment);
                }

                break;
        }
    }

    /**
     * Builds the wallet from step one, step three and the current Parse user, then posts it. If
     * either fragment is not found, nothing is sent.
     */
    private void requestUserWalletUpdate(StepAdapter stepAdapter) {
        StepOne step1Fragment = (StepOne) stepAdapter.getFragment(0);
        StepThree step3Fragment = (StepThree) stepAdapter.getFragment(2);

        if (step1Fragment != null && step3Fragment != null) {
            UserWallet userWallet = new UserWallet();
            userWallet.setUserId(ParseUser.getCurrentUser().getObjectId());

            //1- step
            userWallet.setEmail(ParseUser.getCurrentUser().getEmail());
            String name = ParseUser.getCurrentUser().getString("username_public");
            userWallet.setName(name);
            userWallet.setLastName(name);

            userWallet.setCountry("BRA");
            userWallet.setPhoneCountry("55");

            // The phone is split on a space. For example, "(21) 98765-4321" gives the area "21"
            // from characters 1–2 of "(21)" and the number "987654321" once the hyphen is removed.
            String phoneCodeArea = step1Fragment.getPhone().split(" ")[0].substring(1, 3);
            userWallet.setPhoneArea(phoneCodeArea);

            String phoneNumber = step1Fragment.getPhone().split(" ")[1].replace("-", "");
            userWallet.setPhoneNumber(phoneNumber);

            //Nascimento
            String birthDate = step1Fragment.getBirth();
            // The birth date is read as day/month/year and rewritten as year-month-day. For
            // example, "05/03/1990" becomes "1990-03-05".
            String dayBirth = birthDate.split("/")[0];
            String monthBirth = birthDate.split("/")[1];
            String yearBirth = birthDate.split("/")[2];
            userWallet.setBirthDate(yearBirth + "-" + monthBirth + "-" + dayBirth);
            userWallet.setTaxDocumentNumber(step1Fragment.getCpf());

            //3 step
            userWallet.setSellerName(step3Fragment.getSellerName());
            // Address slots as read here: 0 is the postal code, 1 the address, 2 the street
            // number, 3 the complement, 4 the city and 5 the state name. Estados.getSigla turns
            // the state name into the value sent.
            String[] address = step3Fragment.getAddress();
            userWallet.setPostalCode(address[0]);
            userWallet.setAddress(address[1]);
            userWallet.setStreetNumber(address[2]);
            userWallet.complement = address[3];
            String city = ParseUser.getCurrentUser().getString("city");

            // The typed city is used when present, otherwise the fallback city. The Parse user's
            // city field, which may be null, is sent as the district.
            if (address[4] != null) {
                userWallet.setCity(address[4]);
            } else {
                userWallet.setCity("rio de janeiro");//Default padrao
            }

            userWallet.setDistrict(city);
            userWallet.setState(Estados.getSigla(address[5]));// "sp"


            // The street is copied from the address set from slot 1 above.
            userWallet.setStreet(userWallet.getAddress());

            String headerEntityString;
            StringEntity entity;

            try {
                // Gson serializes the wallet's fields into the JSON body. If building the entity
                // fails, the method returns before any loader is shown or any event is sent.
                headerEntityString = new Gson().toJson(userWallet);
                entity = new StringEntity(headerEntityString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return;
            }

            String contentType = "application/json";
            entity.setContentType(new BasicHeader("Content-Type", contentType));

            String url = "https://cart-api.example/api/wallet/" + ParseUser.getCurrentUser().getObjectId();//chamdo api

            // Registered before the post so that onStart can already show the loader.
            mWalletResponse = new WalletResponseHandler();
            mWalletResponse.registerCallback(this);

            mHttpClient = new AsyncHttpClient();
            // Adds the required headers, including the app's version name, to this client.
            CustomHttpHeaders.addRequiredHeaders(mHttpClient, ((ObmezaApplication) getApplication()).getVersionName());
            // Posting with this activity as the context lets onPause cancel the request by
            // context.
            mHttpClient.post(this, url, entity, contentType, mWalletResponse);
        }
    }

    /**
     * UNIQUE is always true, because only the three-step flow reaches this event.
     */
    private void sendSubmissionFailureEvent(StepThree step3Fragment) {
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
        mEventProperties.put(TrackingEventParamKey.UNIQUE, String.valueOf(true));

        if (step3Fragment != null) {
            mEventProperties.put(TrackingEventParamKey.ERROR_CODE, step3Fragment.getErrorReason());
        }

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_INFO_FAIL, mEventProperties);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Highlights the indicator dot for the selected step.
        mPageIndicator.enableChildAt(position);

        switch (position) {
            case 0:
                sendStep1Event();
                mNextButton.setText(R.string.action_next);
                break;
            case 1:
                sendStep2Event(true);

                mNextButton.setText(R.string.action_next);
                break;
            case 2:
                sendStep3Event();

                mNextButton.setText(R.string.action_done);
                break;
        }
    }

    private void sendStep1Event() {
        StepAdapter stepAdapter = (StepAdapter) mViewPager.getAdapter();
        StepOne step1Fragment = (StepOne) stepAdapter.getFragment(0);

        if (step1Fragment != null) {
            // Each selection increments the fragment's view counter before it is read, so
            // VIEW_COUNT includes the current view.
            step1Fragment.incrementUserView();

            mEventProperties.clear();
            mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
            mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
            mEventProperties.put(TrackingEventParamKey.UNIQUE, String.valueOf(true));
            mEventProperties.put(TrackingEventParamKey.VIEW_COUNT, String.valueOf(step1Fragment.getUserViewCount()));

            TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_STEP_1, mEventProperties);
        }
    }

    private void sendStep2Event(boolean unique) {
        StepTwoOnly step2Fragment;

        // Registered sellers have the fragment in the frame under its tag. Otherwise it sits in
        // pager slot 1.
        if (isSellerRegistered()) {
            step2Fragment = (StepTwoOnly) getSupportFragmentManager().findFragmentByTag(StepTwoOnly.TAG);
        } else {
            StepAdapter stepAdapter = (StepAdapter) mViewPager.getAdapter();
            step2Fragment = (StepTwoOnly) stepAdapter.getFragment(1);
        }

        if (step2Fragment != null) {
            step2Fragment.incrementUserView();

            mEventProperties.clear();
            mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
            mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
            mEventProperties.put(TrackingEventParamKey.UNIQUE, String.valueOf(unique));
            mEventProperties.put(TrackingEventParamKey.VIEW_COUNT, String.valueOf(step2Fragment.getUserViewCount()));

            TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_STEP_2, mEventProperties);
        }
    }

    private void sendStep3Event() {
        StepAdapter stepAdapter = (StepAdapter) mViewPager.getAdapter();
        StepThree step3Fragment = (StepThree) stepAdapter.getFragment(2);

        if (step3Fragment != null) {
            step3Fragment.incrementUserView();

            mEventProperties.clear();
            mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
            mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
            mEventProperties.put(TrackingEventParamKey.UNIQUE, String.valueOf(true));
            mEventProperties.put(TrackingEventParamKey.VIEW_COUNT, String.valueOf(step3Fragment.getUserViewCount()));

            TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_STEP_3, mEventProperties);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void showSuccessDialog(String title, String description) {
        // Set before the dialog shows so that a later save records it. After recreation, onCreate
        // then finishes instead of showing the form again.
        mInfoUpdateSucceeded = true;
        DialogSucess sucess = new DialogSucess(getWindow().getContext(), title, description, this);
        sucess.setCancelable(false);
        sucess.setCanceledOnTouchOutside(false);
        sucess.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the flag goes into the same bundle the framework saves.
        outState.putBoolean(INFO_UPDATE_SUCCEEDED, mInfoUpdateSucceeded);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The cleanup runs only when the activity is really finishing, not on a rotation.
        if (isFinishing()) {
            if (mHttpClient != null) {
                // Cancels this activity's pending HTTP requests, interrupting any that are
                // running. The Parse fetch or save is not cancelled here. It is only detached in
                // onDestroy.
                mHttpClient.cancelRequests(this, true);
            }

            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
                // Nulled so that later handler calls to showLoadingDialog or dismissLoadingDialog
                // do nothing.
                mLoadingDialog = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Registered sellers have one screen, so back always asks to cancel. In the pager flow,
        // pages 1 and 2 step back one page, and only page 0 asks.
        if (isSellerRegistered()) {
            showCancelDialog();
        } else {
            int position = mViewPager.getCurrentItem();

            switch (position) {
                case 0:
                    showCancelDialog();
                    break;
                case 1:
                    mViewPager.setCurrentItem(position - 1, true);
                    break;
                case 2:
                    mViewPager.setCurrentItem(position - 1, true);
                    break;
            }
        }
    }

    private void showCancelDialog() {
        // Cancel only closes the dialog. OK reports the abandon event with the current screen
        // label and then runs the default back, which finishes the activity with the RESULT_OK set
        // in onCreate.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mEventProperties.clear();
                    mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                    mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
                    mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
                    mEventProperties.put(TrackingEventParamKey.SCREEN_NAME, getAmplitudeScreenName());
                    TrackerHelper.trackEvent(ShippingInfo.this, TrackingEvent.PAYMENTS_SHIPPING_INFO_ABANDON, mEventProperties);

                    //back do android :D
                    ShippingInfo.super.onBackPressed();
                }
            })
            .create();

        alertDialog.setIcon(android.R.drawable.stat_notify_error);
        alertDialog.setTitle(R.string.title_dialog_online_payment_cancel);
        alertDialog.setMessage(getString(R.string.dialog_online_payment_cancel));
        alertDialog.show();
    }

    @NonNull
    private String getAmplitudeScreenName() {
        String currentScreen = "unknown";

        if (isSellerRegistered()) {
            currentScreen = "measures";
        } else {
            switch (mViewPager.getCurrentItem()) {
                case 0:
                    currentScreen = "user-info";
                    break;
                case 1:
                    currentScreen = "measures";
                    break;
                case 2:
                    currentScreen = "user-address";
                    break;
            }
        }

        return currentScreen;
    }

    @Override
    protected void onDestroy() {
        // Detaching makes late Parse or HTTP callbacks find a null activity and return without
        // touching the destroyed screen.
        if (mWalletResponse != null) {
            mWalletResponse.registerCallback(null);
        }

        if (mProductResponse != null) {
            mProductResponse.registerCallback(null);
        }

        super.onDestroy();
    }

    /**
     * HAND_DELIVERY carries the payment-without-shipment flag, and the other delivery key carries
     * the shipment flag. Both keep their last captured values.
     */
    private void sendDeliveryEvent() {
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
        mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(mPaymentChecked));
        mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(mShipmentChecked));

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_INFO_DELIVERY, mEventProperties);
    }

    private void sendSuccessfulProductUpdateEvent() {
        mEventProperties.clear();
        mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, mInsertedProductId);
        mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, mCategoryId);
        // UNIQUE is true unless the activity was opened with EXTRA_EDITION.
        mEventProperties.put(TrackingEventParamKey.UNIQUE, String.valueOf(!getIntent().getBooleanExtra(EXTRA_EDITION, false)));
        mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(mPaymentChecked));
        mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(mShipmentChecked));

        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_INFO_COMPLETE, mEventProperties);

        // DiskCache marks each product id once. The unique-completion event therefore fires only
        // the first time a product completes with this cache. It reuses the map just filled, with
        // UNIQUE overwritten to true.
        DiskCache diskCache = DiskCache.get(this);
        boolean alreadySaved = diskCache.getAsBoolean(mInsertedProductId, false);

        if (!alreadySaved) {
            diskCache.put(mInsertedProductId, Boolean.valueOf(true));
            mEventProperties.put(TrackingEventParamKey.UNIQUE, String.valueOf(true));
            TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SHIPPING_INFO_COMPLETE_UNIQUE, mEventProperties);
        }
    }

    /**
     * Holds the activity weakly, so a posted runnable that has not yet run does not keep a
     * finished activity in memory. The reference is cleared after the one send.
     */
    private static final class Step1EventAction implements Runnable {
        private final WeakReference<ShippingInfo> mActivityReference;

        private Step1EventAction(ShippingInfo activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            ShippingInfo activity = mActivityReference.get();

            if (activity != null) {
                activity.sendStep1Event();
                mActivityReference.clear();
            }
        }
    }

    /**
     * Handles both phases of the product update. The fetch result comes into done(ParseObject,
     * ParseException), and the save result into done(ParseException). Both check for a detached
     * activity.
     */
    private static final class ProductResponseHandler implements GetCallback<ParseObject>, SaveCallback {
        private ShippingInfo mActivity;

        private void registerCallback(@Nullable ShippingInfo activity) {
            mActivity = activity;
        }

        @Override
        public void done(ParseObject parseObject, ParseException e) {
            // Read once into a local, so each branch below uses the same reference.
            ShippingInfo activity = mActivity;

            if (activity != null) {
                if (e == null) {
                    updateProductInfo(activity, parseObject);
                } else {
                    activity.sendOnlinePaymentSaleFailureEvent(e.getMessage());
                    activity.dismissLoadingDialog();

                    DialogError dialogError = new DialogError(activity.getWindow().getContext(),
                        "Cadastro das informações de envio", "Erro 31 : tivemos um probleminha durante o cadastro das informações. =\\ Tente novamente.", null);
                    dialogError.show();
                }
            }
        }

        private void updateProductInfo(ShippingInfo activity, ParseObject parseObject) {
            // The measures stay 0 when the measures fragment is missing or not added. Zeros are
            // then saved.
            int width = 0;
            int height = 0;
            int length = 0;
            int weight = 0;
            StepTwoOnly step2Fragment;

            if (activity.isSellerRegistered()) {
                step2Fragment = (StepTwoOnly) activity.getSupportFragmentManager().findFragmentByTag(StepTwoOnly.TAG);
            } else {
                StepAdapter stepAdapter = (StepAdapter) activity.mViewPager.getAdapter();
                step2Fragment = (StepTwoOnly) stepAdapter.getFragment(1);
            }

            if (step2Fragment != null && step2Fragment.isAdded()) {
                width = step2Fragment.getWidth();
                height = step2Fragment.getHeight();
                length = step2Fragment.getLength();
                weight = step2Fragment.getWeight();
            }

            parseObject.put("width", width);
            parseObject.put("height", height);
            parseObject.put("lenght", length);
            parseObject.put("weight", weight);
            parseObject.put("shipment", activity.mShipmentChecked);
            parseObject.put("paymentWithoutShipment", activity.mPaymentChecked);

            // Passing this handler as the SaveCallback sends the save result to
            // done(ParseException) below.
            parseObject.saveInBackground(this);
        }

        @Override
        public void done(ParseException e) {
            ShippingInfo activity = mActivity;

            if (activity != null) {
                if (e == null) {
                    activity.sendSuccessfulProductUpdateEvent();

                    // The title differs because unregistered sellers have just had their wallet
                    // created in the same flow.
                    if (activity.isSellerRegistered()) {
                        activity.showSuccessDialog("Produto postado com sucesso!", "Boa! Agora você pode receber pela venda desse produto online, aproveita e posta mais produtos assim.");
                    } else {
                        activity.showSuccessDialog("Cofrinho criado e Produto postado com sucesso!", "Agora você pode receber pagamentos online e postar mais produtos nesse formato.");
                    }
                } else {
                    e.printStackTrace();
                    DialogError dialogError = new DialogError(activity.getWindow().getContext(),
                        "Cadastro das informações de envio", "Erro 32 : tivemos um probleminha durante o cadastro das informações. =\\ Tente novamente.", null);
                    dialogError.show();
                }

                // Runs after success and after failure alike. The loader shown before the wallet
                // post or the product update therefore always closes here once the save completes.
                activity.dismissLoadingDialog();
            }
        }
    }

    /**
     * Chains the wallet response into the product update. The product is saved only after the
     * wallet call succeeds, and a failure shows an error and reports the fixed message.
     */
    private static final class WalletResponseHandler extends RetainedResponseHandler {
        private ShippingInfo mActivity;

        public void registerCallback(@Nullable ShippingInfo activity) {
            mActivity = activity;
        }

        @Override
        public void onStart() {
            super.onStart();

            ShippingInfo activity = mActivity;

            if (activity != null) {
                // The loader appears when the request starts, not when the post is queued.
                activity.showLoadingDialog();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);

            ShippingInfo activity = mActivity;

            if (activity != null) {
                activity.sendOnlinePaymentSaleFailureEvent("Falha ao criar cofrinho! Informar Erro(90)");
                activity.dismissLoadingDialog();
                DialogError dialogError = new DialogError(activity.getWindow().getContext(), "Falha ao criar cofrinho!", "Informar Erro(90)", null);
                dialogError.show();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);

            ShippingInfo activity = mActivity;

            if (activity != null) {
                // The loader stays up through the product fetch and save. ProductResponseHandler
                // dismisses it.
                activity.requestProductUpdate();
            }
        }
    }

    /**
     * An inner class so it can use getSupportFragmentManager. It remembers the instantiated
     * fragment for each position, because the rest of the activity needs to reach each step's
     * fragment.
     */
    private final class StepAdapter extends FragmentPagerAdapter {
        private final SparseArray<Fragment> mFragments = new SparseArray<>();

        private StepAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new StepOne();
                    break;
                case 1:
                    Bundle args = new Bundle();
                    // Marks the pager's measures fragment. The single-step copy is built without
                    // this flag.
                    args.putBoolean("step-number", true);

                    StepTwoOnly step2Fragment = new StepTwoOnly();
                    fragment = step2Fragment;
                    step2Fragment.setArguments(args);
                    break;
                case 2:
                    fragment = new StepThree();
                    break;
                default:
                    // Not reached while getCount returns 3, because the pager asks only for
                    // positions 0 to 2.
                    fragment = new StepTwoOnly();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUMBER_OF_STEPS;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the manager already holds for this position, restored
            // after recreation, or else one from getItem. That instance is what gets stored.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed so getFragment returns null for a destroyed page rather than a stale
            // fragment.
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        private Fragment getFragment(int position) {
            return mFragments.get(position);
        }
    }
}
