/*
 * Drives the form for creating or editing a product listing: a five-slot image strip, title,
 * description, a masked price, category and currency spinners, and an online-payment block.
 * onCreate builds the views and starts AcquireProductPostingData; bus events then fill the form
 * through updateViews and drive location handling. Online-payment settings come back through one
 * shared PostConfigResponseHandler that every HTTP config request reuses. Tapping sell runs
 * checkForm, then insertNewProduct, which may look up a location first, then startProductUpload,
 * which hands a ProductToInsert to a service. The service reports progress and the result through
 * the messenger's IncomingHandler, and image picks return through onActivityResult into the slot
 * held in editedImage.
 */
package com.obmeza.android.ui.activities.posting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.laevatein.Laevatein;
import com.laevatein.MimeType;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.androidlibs.os.SystemVersion;
import com.obmeza.android.core.exceptions.OutOfMemoryException;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.dialog.DialogFashion;
import com.obmeza.android.events.FailedToUpdateLocation;
import com.obmeza.android.events.LocationUpdatedEvent;
import com.obmeza.android.events.ProductInsertionEnded;
import com.obmeza.android.events.ProductPostingDataAcquisitionEndedEvent;
import com.obmeza.android.events.ProductPostingDataAcquisitionStartedEvent;
import com.obmeza.android.models.AmbatanaImage;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.ProductInserted;
import com.obmeza.android.models.ProductToInsert;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.services.ProductCreationService;
import com.obmeza.android.services.ProductEditionService;
import com.obmeza.android.tasks.AcquireProductPostingData;
import com.obmeza.android.tasks.ProductIpLocationTask;
import com.obmeza.android.tasks.ProductPostingTaskResult;
import com.obmeza.android.tracking.ProductCreateOrEditDelegateFactory;
import com.obmeza.android.tracking.ProductEditOrCreateTrackingDelegate;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.DrawableBase;
import com.obmeza.android.ui.activities.Navigator;
import com.obmeza.android.ui.activities.pagamentos.WebViewActivity;
import com.obmeza.android.ui.adapters.CategoriesAdapterSpinner;
import com.obmeza.android.ui.adapters.NewProductImageAdapter;
import com.obmeza.android.ui.listeners.RecyclerViewItemClickListener;
import com.obmeza.android.ui.widgets.CursorEditText;
import com.obmeza.android.ui.widgets.RecyclerViewWithEmpty;
import com.obmeza.android.utils.BitmapUtils;
import com.obmeza.android.utils.DiskCache;
import com.obmeza.android.utils.ImageFileUtils;
import com.obmeza.android.utils.UserDataHandler;
import com.obmeza.android.utils.Utils;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.angmarch.views.NiceSpinner;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Fields and methods used here but not declared in this class, such as currentUser, languageCode,
 * countryCurrencyInfoCache, shareViaFacebook and startUserManualLocationActivity, are inherited
 * from DrawableBase. The bus subscription is opened in onCreate and onResume and closed in
 * onPause, so events are handled only while the activity is in the foreground.
 */
public class ProductNewActivity extends DrawableBase {

    /**
     * Inclusive upper bound of the price range for online payment; mOnlinePaymentMaxPrice starts
     * from this value.
     */
    public static final int DEFAULT_ONLINE_PAYMENT_MAX_PRICE = 500;
    /**
     * Inclusive lower bound of the same range. With the defaults, a price of 20 or 500 enables
     * online payment and 19 or 501 does not.
     */
    public static final int DEFAULT_ONLINE_PAYMENT_MIN_PRICE = 20;
    /**
     * Percentage taken from the price when the server's profit value is not used, e.g. 15 on a
     * price of 100 leaves 85.0 in getDefaultSellerProfitValue.
     */
    public static final int DEFAULT_OBMEZA_FEE = 15;
    public static final String CURRENCY_USD = "USD";
    public static final String CURRENCY_EUR = "EUR";
    public static final String CURRENCY_BR = "BRL";
    public static final String EXTRA_CATEGORIES = "api-categories";
    /**
     * updateCurrency builds the currency spinner from this array alone. It has one entry, so the
     * spinner offers a single choice and its first selection sets selected_currency to that code.
     */
    public static final String[] DEFAULT_CURRENCIES = {
            CURRENCY_BR
    };
    public static final String[] DEFAULT_CURRENCIES_US = {
            CURRENCY_BR
    };
    private static final String[] DEFAULT_CURRENCIES_EUR = {
            CURRENCY_BR
    };
    /**
     * States keys
     */
    private static final String STATE_CHECKED = "online-payment-checked";
    private static final String STATE_CLEAR_BUTTON = "clear-text-button-visible";
    public static final int MAX_SIZE_FOR_UPLOAD = 1280;
    public static String colorSelectedFromAdapter = "";
    @InjectView(R.id.new_product_submit)
    Button btnProductSubmit;
    @InjectView(R.id.checkbox_share_facebook)
    CheckBox cbFacebookShare;
    @InjectView(R.id.new_product_description)
    EditText etProductDescription;
    @InjectView(R.id.new_product_price_2)
    CursorEditText etProductPrice;
    @InjectView(R.id.new_product_title)
    EditText etProductTitle;
    @InjectView(R.id.spinner_category)
    Spinner spCategory;
    @InjectView(R.id.spinner_currency)
    Spinner spCurrency;
    RecyclerViewWithEmpty colors;
    List<String> dataset;
    NiceSpinner niceSpinner;
    NiceSpinner niceSpinnerSubtypes;
    NiceSpinner niceSpinnerSex;
    DialogFashion fashion;
    /**
     * ViewGroup with CheckBox to active online payments for user
     */
    @InjectView(R.id.viewgroup_produt_online_payment)
    ViewGroup mOnlinePaymentViewGroup;
    /**
     * Button to clear price value
     */
    @InjectView(R.id.action_clear_text)
    ImageButton mClearTextButton;
    /**
     * View displayed upon online payment compound button click if digitated price is out of range
     */
    @InjectView(R.id.view_online_payment_disabled)
    View mOnlinePaymentDisabledView;
    /**
     * Seller profit text message
     */
    @InjectView(R.id.text_fee_msg)
    TextView mFeeMessageText;
    /**
     * Online payment compound button
     */
    @InjectView(R.id.compound_online_payment)
    CheckBox mOnlinePaymentCheckBox;
    /**
     * Button to submit product form data
     */
    @InjectView(R.id.tv_product_submit)
    Button mSubmitButton;
    @InjectView(R.id.compound_receipt_method_edition)
    Switch mReceiptMethodSwitch;
    /**
     * Progress for seller profit value HTTP request
     */
    @InjectView(R.id.progress)
    ProgressBar mProgress;
    /**
     * Its text is set from the live min and max in showOnlinePaymentOption, and the same text is
     * shown as a toast when the disabled overlay is tapped.
     */
    @InjectView(R.id.text_price_range)
    TextView mPriceRangeText;
    /**
     * Help Center Button
     */
    @InjectView(R.id.faq)
    Button mFaqButton;
    View toGetTagSelected;
    String[] sexos;
    String[] tamanhosDeRoupas;
    /**
     * Online payment checkbox state, null while not set
     */
    Boolean mOnlinePayment;
    /**
     * Indicates if seller is eligible for receive pick up in person payments
     */
    boolean mPaymentWithoutShipmentConfig;
    /**
     * Set when the user unchecked online payment manually
     */
    boolean mManualOnlinePaymentUncheck;
    /**
     * Highest price allowed for online payment
     */
    int mOnlinePaymentMaxPrice = DEFAULT_ONLINE_PAYMENT_MAX_PRICE;
    /**
     * Lowest price allowed for online payment
     */
    int mOnlinePaymentMinPrice = DEFAULT_ONLINE_PAYMENT_MIN_PRICE;
    /**
     * Matches a whole string of digits followed by ",00". For example "150,00" matches, while
     * "150", "1,50" and ",00" do not; PriceEditMask and the validator both rely on it.
     */
    private final Pattern priceFormatRegex = Pattern.compile("[0-9]+,00");
    /**
     * Config requests responses handler
     */
    private final PostConfigResponseHandler mPostConfigResponse = new PostConfigResponseHandler();
    /**
     * Default properties injected into tracking event parameters
     */
    private final EnumMap<TrackingEventParamKey, String> mEventProperties = new EnumMap<>(TrackingEventParamKey.class);
    public boolean checkOpen = false;
    /**
     * Edit mode comes from the IS_EDITION intent extra and decides where price listeners are
     * attached and which tracking events fire. Which service runs is decided separately by
     * productParseObjectId.
     */
    public boolean isEdition = false;
    Integer discount = 0;
    /**
     * Option indexes
     */
    private static final int OPTION_TAKE_PHOTO_FROM_CAMERA = 0;
    private static final int OPTION_TAKE_PHOTO_FROM_GALLERY = 1;
    private static final int OPTION_REMOVE_PHOTO = 2;
    private static final String STATE_FEE_MSG_VISIBLE = "fee-message-visible";
    private static final String STATE_FEE_MSG_TEXT = "fee-message-text";
    /**
     * HTTP client to execute requests
     */
    private final AsyncHttpClient mHttpClient = new AsyncHttpClient();
    public File tempImageFile = null;
    /**
     * Progress dialog.
     */
    private ProgressDialog postingProgressDialog = null;
    ProductToInsert mProductInserted;
    /**
     * Selected category id, 0 when none is selected
     */
    private int selectedCategoryId = DEFAULT_SELECTED_CATEGORY;
    /**
     * Messenger used to receive updates from the ProductCreationService.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Progress count
     */
    private int progress = 1;
    /**
     * Alert dialog that holds errors found on the form insertion. This is kept as field
     * so it can be dismissed on destroy.
     */
    private AlertDialog errorDialog;
    /**
     * Adapter of the image strip
     */
    private NewProductImageAdapter imageAdapter;
    /**
     * Images shown in the image strip.
     */
    private List<AmbatanaImage> imagesToAdd;
    /**
     * Used to keep track of the image that is being edited by the user.
     */
    private AmbatanaImage editedImage;
    /**
     * User seller profit on creating product. Default seller profit is 15% of product
     * price.
     */
    private double mSellerProfit;
    /**
     * Set once startProductUpload runs. After that, checkForm schedules the delayed finish and
     * onDestroy skips the abandon event.
     */
    private boolean productCreationStarted;
    private ProductEditOrCreateTrackingDelegate productCreationTrackingDelegate;
    /**
     * Current product id of being edited.
     */
    @Nullable
    private String productParseObjectId;
    private boolean firstPhoto = true;
    /**
     * User clicked to sell the product. This flag is used to check validation
     * after current user location was updated.
     */
    private boolean userClickedSell;
    /**
     * Currency to use in the sell.
     */
    private String selected_currency;
    /**
     * Set from a background count query in onCreate. It is true only when the user had no products
     * at that time, and it may still be false if the query has not finished when insertion ends.
     */
    private boolean isFirst = false;
    String propertySex = "";
    String propertySize = "";
    String propertySubCategory = "";
    String propertyColor = "";
    String propertyTybe = "";
    String propertyOriginalPrice = "";
    String pathCropedImage;
    private CallbackManager callbackManager;
    private Navigator navigator;
    int count = 0;
    /**
     * A compile-time constant, so the earlier field initializer of selectedCategoryId can use it.
     * It also stands for the hint row in the category spinner.
     */
    private static final int DEFAULT_SELECTED_CATEGORY = 0;
    int cameraTakeCount = 0;
    public static Uri uriWk;
    String imageCroped = "";
    private FaceDetector myFaceDetect;
    private FaceDetector.Face[] myFace;

    /**
     * updateEditedImageAndShowThumbnail appends to this list on each accepted image; nothing in
     * this class removes entries.
     */
    List<Object> listEditedImages = new ArrayList<>();
    ParseObject property;
    String urlToDown = "";

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_product_new);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean hasFinished) {
        // Must run before any injected view is touched below; otherwise every @InjectView field is
        // still null.
        ButterKnife.inject(this);
        final ObmezaApplication application = (ObmezaApplication) getApplication();
        application.verifyParseUserFunctioning();

        // The receipt switch, the payment block and the fee text start hidden, and the checkbox
        // starts disabled, until showOnlinePaymentOption and the price validator change them.
        mReceiptMethodSwitch.setVisibility(View.GONE);
        mOnlinePaymentViewGroup.setVisibility(View.GONE);
        mOnlinePaymentCheckBox.setEnabled(false);
        mFeeMessageText.setVisibility(View.GONE);

        mProgress.setVisibility(View.GONE);

        mClearTextButton.setVisibility(View.INVISIBLE);
        mClearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers the price watchers. The mask leaves empty text alone,
                // and the validator sees price 0 and disables online payment.
                etProductPrice.getText().clear();
                v.setVisibility(View.INVISIBLE);
            }
        });

        /**
         * Show toast
         */
        mOnlinePaymentDisabledView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ProductNewActivity.this, mPriceRangeText.getText().toString(), Toast.LENGTH_SHORT).show();
            }
        });

        // The cast requires the FAQ button's background to be a GradientDrawable; any other
        // drawable type throws ClassCastException here.
        final GradientDrawable faqButtonBg = (GradientDrawable) mFaqButton.getBackground();
        faqButtonBg.setColor(Color.parseColor("#e8e8e8"));

        // Devices at API 16 or lower get extra left padding on the checkbox through
        // setCompoundButtonHugePadding.
        if (SystemVersion.API_LEVEL <= 16) {
            setCompoundButtonHugePadding(mOnlinePaymentCheckBox);
        }

        // The full setup runs only when the base class did not finish the activity. The else
        // branch still creates the tracking delegate so that onDestroy can report an abandon.
        if (!hasFinished) {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            callbackManager = CallbackManager.Factory.create();
            navigator = new Navigator(this);
            showBackIconAndHideDrawerButton(R.drawable.ic_back_black);
            DiskCache.get(getApplicationContext());

            // The share checkbox is shown only when the share dialog can present link content.
            int checkboxVisibility = (ShareDialog.canShow(ShareLinkContent.class)) ? View.VISIBLE : View.GONE;
            cbFacebookShare.setVisibility(checkboxVisibility);

            // The five blank slots must exist before initializeImageStripe, because the adapter is
            // built on the imagesToAdd list.
            createImageStripeData(5);
            initializeImageStripe();
            Utils.registerBus(this);

            // A null id means a new product. The id picks the window title, the submit text, the
            // tracking delegate and, later, the creation or edition service.
            productParseObjectId = getIntent().getStringExtra("product_to_edit_id");
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                PushNotification push = (PushNotification) (extras.get("push-notification"));
                if (push != null) {
                    TrackerHelper.trackPushClicked(ProductNewActivity.this, push, productParseObjectId);
                }
            }
            ArrayList<Category2> categories = getIntent().getParcelableArrayListExtra(EXTRA_CATEGORIES);
            // With no categories in the intent, a single fallback category with a fixed name is
            // used. updateViews and getSelectedCategoryName repeat this same fallback.
            if (categories == null || categories.isEmpty()) {
                Category2 category = new Category2(8);
                category.setName("Outros");
                categories = new ArrayList<>();
                categories.add(category);
            }

            // Nothing is preselected at first. updateViews calls this again with the product's
            // category once the posting data arrives.
            setSpinnerCategories(categories, DEFAULT_SELECTED_CATEGORY);

            productCreationTrackingDelegate = ProductCreateOrEditDelegateFactory.createDelegate(productParseObjectId, new TrackerHelper());
            if (getIntent().getBooleanExtra(ProductNewActivity.EXTRAS.IS_EDITION, false)) {
                isEdition = true;
            }
            // Loads the posting data in the background. The
            // ProductPostingDataAcquisitionEndedEvent handler later fills the form from a
            // ProductPostingTaskResult.
            new AcquireProductPostingData(getString(R.string.new_product_spinner_category_default),
                    this, countryCurrencyInfoCache, productParseObjectId).execute();

            String sourceScreen = getIntent().getStringExtra(TrackingEventParamKey.SCREEN_NAME.toString());

            // A missing source screen is reported to tracking as the literal text "null".
            if (sourceScreen == null) {
                sourceScreen = "null";
            }

            Log.d("LOGD", "Tela do novo produto acionada a partir da tela " + sourceScreen);

            productCreationTrackingDelegate.trackProductSellIsVisited(ProductNewActivity.this, currentUser, sourceScreen);

            setTrackEvents();

            mSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSellButtonClicked();
                }
            });
            btnProductSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            int titleRes = (productParseObjectId == null) ? R.string.new_product_window_title : R.string.edit_product_window_title;
            setTitle(titleRes);

            int submitTextRes = (productParseObjectId == null) ? R.string.new_product_btn_sell2 : R.string.new_product_edit_button_submit;
            btnProductSubmit.setText(submitTextRes);

            // submit button text is shown in lower case
            btnProductSubmit.setText(btnProductSubmit.getText().toString().toLowerCase());
        } else {
            productCreationTrackingDelegate = ProductCreateOrEditDelegateFactory.createDelegate(productParseObjectId, new TrackerHelper());
        }
        // Swaps the toolbar's navigation icon. Any failure, for example a missing toolbar view, is
        // ignored.
        try {
            ((Toolbar) findViewById(R.id.toolbar_actionbar)).setNavigationIcon(R.mipmap.ic_back_pink);
        } catch (Exception ignored) {
        }
        // request config to displayed correct UI
        if (!isEdition) {
            // In edit mode this request waits until the posting data has loaded; see the
            // ProductPostingDataAcquisitionEndedEvent handler.
            requestUserOnlinePaymentConfig();
        }

        // In create mode the mask and cursor listeners are attached now. In edit mode updateViews
        // attaches them after filling in the loaded price, so that text is not reformatted.
        if (etProductPrice != null && !isEdition) {
            final PriceEditMask priceEditMask = new PriceEditMask();
            etProductPrice.addTextChangedListener(priceEditMask);
            final PriceFieldCursorAction priceFieldCursorAction = new PriceFieldCursorAction();
            etProductPrice.setOnFocusChangeListener(priceFieldCursorAction);
            etProductPrice.setSelectionChangedListener(priceFieldCursorAction);
        }

        try {
            // Counts the current user's products. Only a successful count of zero sets isFirst;
            // query errors and exceptions, such as a missing current user, are ignored.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Products");
            query.whereEqualTo("user_id", ParseUser.getCurrentUser().getObjectId());
            query.countInBackground(new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    if (e == null && count == 0) {
                        isFirst = true;
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Gives the compound button a huge left padding, used on API 16 and lower.
     *
     * @param radioButton
     */
    public void setCompoundButtonHugePadding(final CompoundButton radioButton) {
        // The right and bottom arguments keep the view's current padding.
        int hugePadding = getResources().getDimensionPixelSize(R.dimen.padding_huge);
        radioButton.setPadding(hugePadding, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
    }

    /**
     * Requests whether the user is eligible for online payment
     */
    private void requestUserOnlinePaymentConfig() {
        // The endpoint template is formatted with the user's object id. registerCallback binds
        // this activity to the shared handler before the first request, and the later config
        // requests depend on that binding.
        final String userObjectId = ParseUser.getCurrentUser().getObjectId();
        final String endpoint = "https://api.shop-app.example/v1/api/config/sellers/boolean/%s";
        final String url = String.format(endpoint, userObjectId);
        mPostConfigResponse.registerCallback(ProductNewActivity.this);
        // The template and the concrete URL are recorded together on the shared handler, which
        // receives the response.
        mPostConfigResponse.addEndpoint(endpoint, url);
        mHttpClient.get(ProductNewActivity.this, url, mPostConfigResponse);
    }

    /**
     * Verifies if user is eligible to receive payments on pick up in person.
     * <p/>
     * This is just a verification for show/hide the Receipt Method config block.
     */
    void requestPaymentWithoutShipmentStatus() {
        RequestParams requestParams = new RequestParams();
        // Sends the user id as a userId query parameter rather than in the path. The activity is
        // not registered again here.
        requestParams.put("userId", ParseUser.getCurrentUser().getObjectId());
        final String endpoint = "https://api.shop-app.example/v1/api/config/payments/boolean/paymentWithoutShipping";
        final String url = AsyncHttpClient.getUrlWithQueryString(false, endpoint, requestParams);
        mPostConfigResponse.addEndpoint(endpoint, url);
        mHttpClient.get(ProductNewActivity.this, url, mPostConfigResponse);
    }

    /**
     * Online payment range price (user can choice between {min, max} for online payment.
     */
    void requestOnlinePaymentPriceRange() {

        RequestParams requestParams = new RequestParams();
        // Same query-string form as the pickup-payment request, sent to the payment-config
        // endpoint.
        requestParams.put("userId", ParseUser.getCurrentUser().getObjectId());
        final String endpoint = "https://api.shop-app.example/v1/api/config/payments";
        final String url = AsyncHttpClient.getUrlWithQueryString(false, endpoint, requestParams);
        mPostConfigResponse.addEndpoint(endpoint, url);
        mHttpClient.get(ProductNewActivity.this, url, mPostConfigResponse);
    }

    void requestSellerProfit() {

        // Shows the spinner before the request is built. It stays visible if building the body
        // fails and the method returns early.
        mProgress.setVisibility(View.VISIBLE);

        // build request body
        JSONObject requestJson = new JSONObject();
        StringEntity entity;

        try {
            requestJson.put("user", ParseUser.getCurrentUser().getObjectId());
            // getPriceValue strips the mask suffix, e.g. "150,00" becomes "150" and then 150. A
            // non-numeric value throws NumberFormatException, which is not caught here.
            final int price = Integer.parseInt(getPriceValue());
            requestJson.put("price", price);
            // fills stringEntity
            entity = new StringEntity(requestJson.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            // nothing to handle here, request was not created.
            return;
        }

        final String endpoint = "https://api.shop-app.example/v1/api/product/fee";
        // For this POST the endpoint itself is recorded as both the template and the URL.
        mPostConfigResponse.addEndpoint(endpoint, endpoint);

        // Cancel other profit request in mHttpClient instance if any.
        if (mPostConfigResponse.isProfitRequestInProgress()) {
            // cancelRequests on this context cancels every request started here, not only the
            // earlier profit request, so any config requests still pending are cancelled too.
            mHttpClient.cancelRequests(ProductNewActivity.this, true);
        }

        // Sends the body {"user": id, "price": int} as JSON; the shared handler processes the
        // response.
        mHttpClient.post(ProductNewActivity.this, endpoint, entity, "application/json", mPostConfigResponse);
    }

    void showOnlinePaymentOption() {
        // In edit mode the validator was already added in updateViews, so adding it again here is
        // skipped.
        if (!isEdition) {
            etProductPrice.addTextChangedListener(new OnlinePaymentPriceValidator());
        }
        // The range text uses the current min and max, which may differ from the defaults by the
        // time this runs.
        mPriceRangeText.setText(getString(R.string.product_new_price_range, mOnlinePaymentMinPrice, mOnlinePaymentMaxPrice));

        mOnlinePaymentViewGroup.setVisibility(View.VISIBLE);

        // Check changes are handled from this point on; before this, checking the box updated no
        // state.
        mOnlinePaymentCheckBox.setOnCheckedChangeListener(new OnlinePaymentCheckListener());
    }

    /**
     * Handler for online payment compound button. Updates mOnlinePayment with {TRUE, FALSE}
     * status according with compound button check/uncheck action.
     */
    private final class OnlinePaymentCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores the new state before any tracking, so sendCheckChangeEvent can unbox it
            // safely.
            mOnlinePayment = isChecked;
            if (isChecked) {
                // make seller profit fee request
                if (mManualOnlinePaymentUncheck) {
                    requestSellerProfit();
                }
                // A visible disabled overlay means the validator caused this change after the
                // price left the range. For example, typing 10 shows the overlay first and then
                // unchecks the box, so the manual flag and tracking are skipped.
                if (mOnlinePaymentDisabledView.getVisibility() != View.VISIBLE) {
                    mManualOnlinePaymentUncheck = false;
                    sendCheckChangeEvent();
                    Log.v("LOGD", "Pagamento online foi reabilitado manualmente");
                }
            } else {
                // hide fee message
                mFeeMessageText.setVisibility(View.GONE);

                if (mOnlinePaymentDisabledView.getVisibility() != View.VISIBLE) {
                    mManualOnlinePaymentUncheck = true;
                    sendCheckChangeEvent();
                    Log.v("LOGD", "Uncheck manual do campo de pagamento online");
                }
            }
        }

        public void sendCheckChangeEvent() {
            // The shared property map is cleared and refilled with only the user id. One of four
            // events is then chosen by edit or create mode and by checked or unchecked.
            mEventProperties.clear();
            mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            if (isEdition) {
                if (mOnlinePayment) {
                    TrackerHelper.trackEvent(ProductNewActivity.this, TrackingEvent.PRODUCT_EDIT_ONLINE_PAYMENT_CHECK, mEventProperties);
                } else {
                    TrackerHelper.trackEvent(ProductNewActivity.this, TrackingEvent.PRODUCT_EDIT_ONLINE_PAYMENT_UNCHECK, mEventProperties);
                }
            } else {
                if (mOnlinePayment) {
                    TrackerHelper.trackEvent(ProductNewActivity.this, TrackingEvent.PRODUCT_SELL_ONLINE_PAYMENT_CHECK, mEventProperties);
                } else {
                    TrackerHelper.trackEvent(ProductNewActivity.this, TrackingEvent.PRODUCT_SELL_ONLINE_PAYMENT_UNCHECK, mEventProperties);
                }
            }
        }
    }

    /**
     * Shows seller profit message to user.
     *
     * @param sellerProfit the total profit seller should receive.
     */
    public void showSellerProfitValue(double sellerProfit) {
        // Stores the value and formats it as currency for the pt-BR locale, with a comma as the
        // decimal separator, inside the localized fee message.
        mSellerProfit = sellerProfit;
        final Locale myLocale = new Locale("pt", "BR");
        NumberFormat df = NumberFormat.getCurrencyInstance(myLocale);
        mFeeMessageText.setText(String.format(getString(R.string.product_new_fee_msg), df.format(sellerProfit)));
        mFeeMessageText.setVisibility(View.VISIBLE);
    }

    /**
     * @return the default seller profit value, if something goes wrong with HTTP request we
     * should inform user the approximated value of profit.
     */
    public double getDefaultSellerProfitValue() {
        // Example: a price text of "200,00" gives 200, and 200 - 200*15/100 = 170.0. A price that
        // does not parse throws NumberFormatException.
        final int price = Integer.parseInt(getPriceValue());
        return price - (price * (double) DEFAULT_OBMEZA_FEE / 100.0);
    }

    @OnClick(R.id.new_product_btn_sell)
    public void onSellButtonClicked() {
        Timber.i("sell button clicked");
        // Remembering the click lets a later location update run validation again without a second
        // tap.
        userClickedSell = true;
        checkForm();
    }

    @OnClick(R.id.faq)
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.faq:
                // Opens the help-center page for listing and enabling online sales, with a fixed
                // source tag.
                Intent intent = WebViewActivity.getHelpCenterPageStartedIntent(this,
                        "articles/115006447807-Anunciando-e-habilitando-para-vender-online", "product-sell");

                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Matches the unregister call in onPause, so bus events resume when the activity returns
        // to the foreground.
        Utils.registerBus(this);
    }

    public void desmarcarTodosESelecionarEnviado(View enviado, View texto) {
        // Clears the selection of the three fashion-type views, resets their labels to gray, then
        // selects the passed view, colors its label pink and keeps it in toGetTagSelected.
        fashion.findViewById(R.id.roupas).setSelected(false);
        fashion.findViewById(R.id.acessorios).setSelected(false);
        fashion.findViewById(R.id.calcados).setSelected(false);
        ((TextView) fashion.findViewById(R.id.roupasText)).setTextColor(getResources().getColor(R.color.gray));
        ((TextView) fashion.findViewById(R.id.acessoriosText)).setTextColor(getResources().getColor(R.color.gray));
        ((TextView) fashion.findViewById(R.id.calcadosText)).setTextColor(getResources().getColor(R.color.gray));
        ((TextView) texto).setTextColor(getResources().getColor(R.color.obmeza_pink));
        enviado.setSelected(true);
        toGetTagSelected = enviado;

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the online-payment state only in create mode, where the price listeners are
        // attached in onCreate.
        if (!isEdition) {
            final int clearTextVisibility = savedInstanceState.getInt(STATE_CLEAR_BUTTON);

            mClearTextButton.setVisibility(clearTextVisibility);
            // A checked box at save time enables the checkbox again and hides the overlay without
            // checking the price.
            if (savedInstanceState.getBoolean(STATE_CHECKED)) {
                mOnlinePaymentDisabledView.setVisibility(View.GONE);
                mOnlinePaymentCheckBox.setEnabled(true);
            } else {
                // Otherwise the price decides. Empty text counts as 0, which is out of range. For
                // example "35,00" gives 35, which lies within 20 to 500 with the default bounds,
                // so the checkbox is enabled again.
                final int currentPrice = etProductPrice.getText().toString().isEmpty() ? 0 : Integer.parseInt(getPriceValue());

                if (currentPrice >= mOnlinePaymentMinPrice && currentPrice <= mOnlinePaymentMaxPrice) {
                    mOnlinePaymentCheckBox.setEnabled(true);
                    mOnlinePaymentDisabledView.setVisibility(View.GONE);
                }
            }
            if (savedInstanceState.getBoolean(STATE_FEE_MSG_VISIBLE)) {
                // If no text was saved, the raw fee template string is shown instead.
                mFeeMessageText.setText(savedInstanceState.getString(STATE_FEE_MSG_TEXT, getString(R.string.product_new_fee_msg)));
                mFeeMessageText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Requests are cancelled only when the activity is really finishing, so a configuration
        // change keeps them running.
        if (isFinishing()) {
            // cancel all pending requests safely, Activity may finishing by user-action
            mHttpClient.cancelRequests(ProductNewActivity.this, true);
        }
        // The progress dialog is dismissed on every pause, while the bus is unregistered.
        Utils.dismissDialogIfNeeded(postingProgressDialog);
        Utils.unregisterBus(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CLEAR_BUTTON, mClearTextButton.getVisibility());
        outState.putBoolean(STATE_CHECKED, mOnlinePaymentCheckBox.isChecked());
        outState.putBoolean(STATE_FEE_MSG_VISIBLE, mFeeMessageText.getVisibility() == View.VISIBLE);
        outState.putString(STATE_FEE_MSG_TEXT, mFeeMessageText.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        Timber.d("On destroy logging fb events ...");
        // Reports an abandon only if the upload never started.
        trackProductSellAbandon();

        Utils.dismissDialogIfNeeded(errorDialog);
        // Unregisters this activity from the shared response handler before teardown, so its
        // stored reference no longer points at this activity.
        mPostConfigResponse.registerCallback(null);
        super.onDestroy();
    }

    private void detectFaces(final File imageFile) {
        try {
            int MAX_FACES = 5;
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // FaceDetector works only on RGB_565 bitmaps, so the file is decoded in that format
            // without scaling or dithering.
            bfo.inPreferredConfig = Bitmap.Config.RGB_565;
            bfo.inScaled = false;
            bfo.inDither = false;
            Bitmap bitmap0 = BitmapFactory.decodeStream(new FileInputStream(imageFile), null, bfo);

            int width = bitmap0.getWidth();
            int height = bitmap0.getHeight();

            FaceDetector fd = new FaceDetector(width, height, MAX_FACES);
            FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
            // Looks for up to five faces and logs the eye distance and confidence of each one
            // found. Any failure, including a file that cannot be decoded, is printed and ignored.
            int found_faces = fd.findFaces(bitmap0, faces);

            for (int i = 0; i < found_faces; i++) {
                Log.d("TAG FACEx", (Float.toString((faces[i].eyesDistance()))));
                Log.d("TAG FACE 2x", (faces[i].confidence() + ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("KeyDown", "keycode is" + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Works in two steps: it reads the MediaStore _ID of the picked image, then looks up that id's
     * mini thumbnail and returns its file path. The loader runs synchronously on the calling
     * thread.
     */
    public static String getThumbnailPath(Uri uri, Activity act) {
        String[] projection = {MediaStore.Images.ImageColumns._ID};
        CursorLoader loader = new CursorLoader(act, uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        // The uri must resolve to at least one row. A null or empty first cursor makes the
        // following calls throw.
        cursor.moveToFirst();
        long imageId = cursor.getLong(column_index);
        cursor.close();
        String thumbnailPath = "";
        cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(act.getContentResolver(),
                imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            thumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        // Returns an empty string when no mini thumbnail exists, unlike the private one-argument
        // overload, which returns null.
        return thumbnailPath;
    }

    /**
     * Uses the same _ID lookup as getThumbnailPath, then asks MediaStore for the mini-kind
     * thumbnail bitmap of that id.
     */
    public Bitmap getThumbnailBitmap(Uri uri) {
        String[] projection = {MediaStore.Images.ImageColumns._ID};
        CursorLoader loader = new CursorLoader(ProductNewActivity.this, uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        cursor.moveToFirst();
        long imageId = cursor.getLong(column_index);
        cursor.close();
        Bitmap bmThumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, (BitmapFactory.Options) null);
        return bmThumbnail;
    }

    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is how absence is detected.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    private boolean isPackageInstalled(String packagename, Context context) {
        // The context argument is not used; the check goes through this activity's package
        // manager.
        return appInstalledOrNot(packagename);
    }

    /**
     * Returns true only when all five slots are marked used. For example, 3 used slots give false.
     * It also returns true if counting throws, because the initial value is kept.
     */
    public boolean limit() {

        boolean limit = true;

        List<Object> used = new ArrayList<Object>();
        int i = 0;
        try {
            while (i < imageAdapter.getItemCount()) {
                if (imageAdapter.getItem(i).used)
                used.add(new Integer(0));
                i++;
            }
            if (used.size() == 5) {
                limit = true;
            } else {
                limit = false;
            }
        } catch (Exception e) {
        }
        return limit;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Forwards every result to the share SDK's callback manager before the request-code
        // switch.
        callbackManager.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Request codes: 0 is the camera, 1 is the picker chooser, 4 is a location result, 120 is
        // the Laevatein picker and 990 is the crop. Code 6709 is checked after the switch.
        switch (requestCode) {
            case 0:
                // The camera wrote to tempImageFile. CreateThumbnailTask scales and rotates it and
                // fills the edited slot when it finishes.
                if (resultCode == RESULT_OK && tempImageFile != null) {

                    Uri myUri = Uri.parse(tempImageFile.getAbsolutePath());
                    Uri imageIur = Uri.parse(imageCroped);

                    String ssss = Environment.getExternalStorageDirectory().toString();
                    File file = new File(ssss, "cropImage.jpg");

                    new CreateThumbnailTask(tempImageFile).execute();
                    // The slot is marked used now, before the thumbnail task has finished.
                    editedImage.used = true;
                }
                break;

            case 1:

                if (resultCode == RESULT_OK) {
                    Uri uri = null;
                    if (Build.VERSION.SDK_INT > 15) {
                        // A null data URI with API level above 15 means a multiple selection
                        // delivered through ClipData. Every item's URI is collected first.
                        if (imageReturnedIntent.getData() == null) {
                            ClipData mClipData = imageReturnedIntent.getClipData();
                            ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
                            int i = 0;
                            while (i < mClipData.getItemCount()) {
                                ClipData.Item item = mClipData.getItemAt(i);
                                Uri uriw = item.getUri();
                                mArrayUri.add(uriw);
                                System.out.println("" + uriw);
                                i = i + 1;
                            }
                            // The i-th picked image goes to adapter slot i, replacing whatever
                            // that slot held, not to the slot the user tapped.
                            for (i = 0; i < mArrayUri.size(); i++) {
                                uri = mArrayUri.get(i);
                                boolean isRemote = ImageFileUtils.isRemoteFile(uri, ProductNewActivity.this);
                                String path;

                                // URIs under this provider prefix resolve their path through the
                                // application context and are always handled as remote.
                                if (uri.toString().contains("content://com.google.android.apps.photos.content")) {
                                    path = ImageFileUtils.getPath(getApplicationContext(), uri);
                                    uriWk = uri;
                                    System.out.println(path);
                                    isRemote = true;
                                    System.out.println("Path Image Original!----" + uri.toString());
                                } else {
                                    path = ImageFileUtils.getPath(ProductNewActivity.this, uri);
                                }
                                // A picked item without a resolvable path shows the invalid-image
                                // toast and is skipped; the other items continue.
                                if (path == null) {
                                    String pathStr = uri == null ? "" : uri.toString();
                                    Timber.w("Invalid file path : %s", pathStr);
                                    showInvalidImageMessage();
                                } else {

                                    if (isRemote) {
                                        System.out.println("Trying save image from remote:" + isRemote);
                                        System.out.println("Url do path filePath : " + path);
                                        editedImage = imageAdapter.getItem(i);
                                        String pth = getImageUrlWithAuthority(getApplicationContext(), uri);
                                        // A remote item whose path is not a URL is stored from its
                                        // local mini-thumbnail path and a MediaStore copy. A URL
                                        // path is downloaded by SaveImage, which keeps a reference
                                        // to slot i.
                                        if (!path.contains("http")) {
                                            String ph = getThumbnailPath(uri, ProductNewActivity.this);
                                            System.out.println("Link path-" + ph);
                                            final File imageFile = new File(ph);
                                            Uri imageUri = Uri.fromFile(imageFile);
                                            updateEditedImageAndShowThumbnail(uri, pth, imageUri);
                                        } else {
                                            new SaveImage(this).execute(path);
                                        }
                                    } else {
                                        final Uri thumbUri = getThumbUri(uri);
                                        editedImage = imageAdapter.getItem(i);
                                        updateEditedImageAndShowThumbnail(uri, path, thumbUri);
                                    }
                                }
                            }
                            // Leaves the switch after a multiple selection, so the single-pick
                            // code below does not run.
                            break;
                        }

                    }

                    uri = imageReturnedIntent.getData();
                    // Single picks whose URI contains "mediaKey" are rebuilt as a "media"
                    // authority URI whose path is the part between "external/" and "/ACTUAL". If
                    // either marker is missing, the pick is handled like any other single pick.
                    final String mediaKeyPath = uri.getPath();
                    // The last condition requires the "/ACTUAL" marker at or after "external/", so
                    // the substring below has a valid range.
                    if (uri.toString().contains("mediaKey") && mediaKeyPath != null
                            && mediaKeyPath.indexOf("external/") >= 0
                            && mediaKeyPath.indexOf("/ACTUAL") >= mediaKeyPath.indexOf("external/")) {
                        String pth = getImageUrlWithAuthority(getApplicationContext(), uri);
                        String path = uri.getPath();
                        int i1 = path.indexOf("external/");
                        int i2 = path.indexOf("/ACTUAL");
                        // Example: path "/a/external/b/ACTUAL/c" gives "external/b". That becomes
                        // the new path under the "media" authority, with the original scheme kept.
                        String substr = path.substring(i1, i2);
                        Uri.Builder builder = uri.buildUpon();
                        builder.path(substr);
                        builder.authority("media");
                        Uri uri1 = builder.build();
                        uriWk = uri1;
                        count++;

                        getThumbnailBitmap(uri);
                        String ph = getThumbnailPath(uri, ProductNewActivity.this);
                        System.out.println("Path Image Original-" + ph);
                        // Stores the rebuilt URI as both image and thumbnail, with the original
                        // pick's mini-thumbnail path, in the slot currently held in editedImage.
                        updateEditedImageAndShowThumbnail(uri1, ph, uri1);
                        break;
                    }

                    String pathStr;
                    String path = "";
                    boolean isRemote = ImageFileUtils.isRemoteFile(uri, ProductNewActivity.this);

                    // If path resolution throws, a toast is shown and path stays "". An empty path
                    // is then rejected by updateEditedImageAndShowThumbnail, or by SaveImage
                    // returning null if the item is remote.
                    try {
                        if (uri.toString().contains("content://com.google.android.apps.photos.content")) {
                            path = ImageFileUtils.getPath(getApplicationContext(), uri);
                            uriWk = uri;
                            System.out.println(path);
                            isRemote = true;

                        } else {
                            path = ImageFileUtils.getPath(ProductNewActivity.this, uri);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "Imagem que selecionou n\u00e3o est\u00e1 dispon\u00edvel", Toast.LENGTH_LONG).show();
                    }

                    if (path == null) {
                        pathStr = uri == null ? "" : uri.toString();
                        Timber.w("Invalid file path : %s", pathStr);
                        showInvalidImageMessage();
                    } else {
                        if (isRemote) {
                            new SaveImage(this).execute(path);
                        } else {
                            final Uri thumbUri = getThumbUri(uri);
                            updateEditedImageAndShowThumbnail(uri, path, thumbUri);
                        }
                    }
                }
                break;

            case 4:
                if (resultCode == RESULT_OK) {
                    // A successful result runs validation and insertion again. Any other result
                    // shows a location-required toast and re-enables submit, since checkForm had
                    // disabled it.
                    checkForm();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_location_required, Toast.LENGTH_LONG).show();
                    enableSubmitButton();
                }
                break;

            case 120:
                if (resultCode == RESULT_OK) {
                    // Each picked URI is placed starting at slot i, moving forward past used slots
                    // up to slot i+4; slot i+4 is written whether or not it is used. For example,
                    // with slots 0 and 1 used and two picks, the first pick lands in slot 2 and
                    // the second in slot 3. An exception for one image is printed and that image
                    // is skipped.
                    List<Uri> mSelected1 = Laevatein.obtainResult(imageReturnedIntent);
                    int i = 0;

                    int u = 0;
                    while (i < mSelected1.size()) {
                        Uri uriSelected = mSelected1.get(i);
                        editedImage = imageAdapter.getItem(i);
                        try {
                            if (editedImage.used) editedImage = imageAdapter.getItem(i + 1);
                            if (editedImage.used) editedImage = imageAdapter.getItem(i + 2);
                            if (editedImage.used) editedImage = imageAdapter.getItem(i + 3);
                            if (editedImage.used) editedImage = imageAdapter.getItem(i + 4);
                            updateEditedImageAndShowThumbnail(uriSelected, ImageFileUtils.getPath(getApplicationContext(), uriSelected), uriSelected);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        i = i + 1;
                        u = u + 1;
                    }
                }
                break;

            case 990:
                // The crop returns its bitmap in the "data" extra because performCrop asks for
                // return-data.
                firstPhoto = false;

                if (imageReturnedIntent != null) {
                    Bundle extras = imageReturnedIntent.getExtras();
                    Bitmap selectedBitmap = (Bitmap) extras.getParcelable("data");
                    try {
                        String path = Environment.getExternalStorageDirectory().toString();
                        File file = new File(path, "cropImage.jpg");
                        OutputStream fOut = new FileOutputStream(file);

                        Bitmap pictureBitmap = selectedBitmap;
                        try {
                            // Writes the cropped bitmap as PNG to a fixed file on external storage
                            // and adds it to MediaStore. The thumbnail is then rebuilt from
                            // tempImageFile.
                            pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }

                        MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());

                        new CreateThumbnailTask(tempImageFile).execute();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            default:
                break;
        }

        // Checked outside the switch; a successful result with this code rebuilds the thumbnail
        // from tempImageFile.
        if (requestCode == 6709 && resultCode == RESULT_OK) {
            new CreateThumbnailTask(tempImageFile).execute();
        }

    }

    /**
     * Returns the DATA column of the first row. The query must return a cursor with at least one
     * row, and the cursor is closed in every case.
     */
    public String getRealPathFromURI(Context c, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = c.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when no mini thumbnail exists or the lookup throws.
     * updateEditedImageAndShowThumbnail then uses the image URI as its own thumbnail.
     */
    private Uri getThumbUri(Uri uri) {
        Uri thumbUri = null;
        try {
            final String thumbPath = getThumbnailPath(uri);
            if (thumbPath != null) {
                Timber.d("Thumb uri found %s", thumbPath);
                thumbUri = Uri.fromFile(new File(thumbPath));
                Timber.d("thumb uri parsed : %s", thumbUri);
            } else {
                Timber.d("Thumb uri not found, using :  %s", uri);
            }
        } catch (Exception e) {
            Timber.e(e, "Error getting mini uri");
        }
        return thumbUri;
    }

    private void performCrop(Uri picUri, File tempImageFile) {
        // take care of exceptions
        try {

            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The camera file is decoded at full size and rotated using its file path. The result
            // is inserted into MediaStore so the crop activity gets a content URI.
            Bitmap bitmap = BitmapFactory.decodeFile(tempImageFile.getPath(), options);

            Bitmap bmRotated = BitmapUtils.createRotatedBitmap(bitmap, tempImageFile.getAbsolutePath());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bmRotated, "Title", null);

            Uri uri = Uri.parse(path);

            cropIntent.setDataAndType(uri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 0);
            cropIntent.putExtra("aspectY", 0);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 128);
            cropIntent.putExtra("outputY", 128);
            //retrieve data on return
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("scaleUpIfNeeded", false);
            cropIntent.putExtra("return-data", true);

            startActivityForResult(cropIntent, 990);
        }
        // respond to users whose devices do not support the crop action
        catch (Exception anfe) {
            // display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    void startUserDetailLocationActivity() {
        // Informs the user that a location is needed, then opens manual location entry.
        Toast.makeText(getApplicationContext(), R.string.location_needed,
                Toast.LENGTH_LONG).show();
        startUserManualLocationActivity();
    }

    /**
     * Number of progress steps: images to upload plus the facebook share, at least 1.
     */
    private int calculateMaxProgress() {

        int maxProgress = 0;

        if (imageAdapter.getNumberOfAddedImagesToBeUplaoded() > 0) {
            // Example: 3 new images plus a checked share give 4 steps. No new images and no share
            // give 1, so the determinate dialog never has a zero maximum.
            maxProgress += imageAdapter.getNumberOfAddedImagesToBeUplaoded();
        }

        if (cbFacebookShare.isChecked()) {
            maxProgress += 1;
        }

        if (maxProgress == 0) {
            maxProgress = 1;
        }

        return maxProgress;
    }

    private void createProgressDialog(Context context, CharSequence title, CharSequence message, int progress, int maxProgres) {
        postingProgressDialog = new ProgressDialog(context);
        postingProgressDialog.setTitle(title);
        postingProgressDialog.setMessage(message);
        // A positive maximum makes a determinate, non-cancelable horizontal bar. Zero or less
        // makes an indeterminate one.
        if (maxProgres > 0) {
            postingProgressDialog.setIndeterminate(false);
            postingProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            postingProgressDialog.setProgress(progress);
            postingProgressDialog.setMax(maxProgres);
            postingProgressDialog.setCancelable(false);
        } else {
            postingProgressDialog.setIndeterminate(true);
            postingProgressDialog.setProgress(0);
        }
      // Only edit mode shows the dialog. In create mode it is built and its reference kept, but it
      // stays hidden, and later setMessage and setProgress calls still apply to it.
      if(isEdition) postingProgressDialog.show();
    }

    void checkForm() {
        clearErrors();

        // disable submit button here, this also prevent fast double taps.
        disableSubmitButton();
        // start with EDIT TEXT form validation
        boolean cancel = false;

        // The message starts with a header and a blank line, and gets one " - reason" line per
        // failed check.
        StringBuilder errors = new StringBuilder(getString(R.string.product_detail_error_form_msg));
        errors.append("\n").append("\n");

        final String s_new_product_title = etProductTitle.getText().toString();
        final String s_new_product_description = etProductDescription.getText().toString();
        final String s_new_product_price = getPriceValue();
        Log.d("REAL PRICE VALUE", s_new_product_price);

        // Only the first failed check is tracked, in the order images, title, description, price,
        // category. A missing-images error leaves errorValue null.
        String errorReason = null, errorValue = null;


        if (imageAdapter.getNumberOfAddedImages() == 0) {
            errors.append(" - ").append(getString(R.string.new_product_error_no_images)).append("\n");

            cancel = true;
            errorReason = getString(R.string.new_product_error_no_images);
        }

        if (TextUtils.isEmpty(s_new_product_title)) {
            errors.append(" - ").append(getString(R.string.new_product_error_invalid_title)).append("\n");

            cancel = true;

            if (errorReason == null) {
                errorReason = getString(R.string.new_product_error_invalid_title);
                errorValue = s_new_product_title;
            }
        }

        if (TextUtils.isEmpty(s_new_product_description)) {
            errors.append(" - ").append(getString(R.string.new_product_error_invalid_description)).append("\n");

            cancel = true;

            if (errorReason == null) {
                errorReason = getString(R.string.new_product_error_invalid_description);
                errorValue = s_new_product_description;
            }
        }

        // Example: "0,00" becomes "0", which is not above zero and therefore invalid; empty text
        // becomes "0" as well.
        if (!isPriceValid(s_new_product_price)) {
            errors.append(" - ").append(getString(R.string.new_product_error_invalid_price)).append("\n");

            cancel = true;

            if (errorReason == null) {
                errorReason = getString(R.string.new_product_error_invalid_price);
                errorValue = s_new_product_price;
            }
        }

        Log.d("Log", "categoria selecionada " + selectedCategoryId);
        // Zero is the hint row or no choice, so a category must be picked.
        if (selectedCategoryId == 0) {

            errors.append(" - ").append(getString(R.string.new_product_error_invalid_category)).append("\n");

            cancel = true;

            if (errorReason == null) {
                errorReason = getString(R.string.new_product_error_invalid_category);
                errorValue = getSelectedCategoryName();
            }

        }

        if (cancel) {
            final TrackingEvent errorEvent = (isEdition) ? TrackingEvent.PRODUCT_EDIT_ERROR
                    : TrackingEvent.PRODUCT_SELL_ERROR;

            EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);

            eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());

            // Edit mode also reports the product id, and the category when one is picked.
            if (isEdition) {
                eventProperties.put(TrackingEventParamKey.PRODUCT_ID, productParseObjectId);
                if (selectedCategoryId != 0) {
                    eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(selectedCategoryId));
                }
            }

            eventProperties.put(TrackingEventParamKey.ERROR_CODE, errorReason);
            eventProperties.put(TrackingEventParamKey.ERROR_VALUE, errorValue);

            TrackerHelper.trackEvent(this, errorEvent, eventProperties);

            // The delegate receives the error list before the suggestion line is appended below,
            // so the tracked text leaves that line out.
            productCreationTrackingDelegate.trackProductSellValidationFailed(ProductNewActivity.this, currentUser, errors.toString());

            final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(getResources().getString(R.string.new_product_error_title));
            // add suggestion for the user

            try {
                errors.append(" \r\n\r\n ").
                        append("isso ajudar\u00e1 voc\u00ea a ter mais interessados");

            } catch (Exception ignored) {
            }

            builder1.setMessage(errors);
            builder1.setPositiveButton(
                    getString(R.string.common_button_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // re-enable submit button after dialog is dismissed.
                            enableSubmitButton();
                        }
                    }
            );

            // The dialog cannot be dismissed by back or an outside tap, so the OK button, which
            // re-enables submit, is the only way out.
            builder1.setCancelable(false);

            errorDialog = builder1.create();
            errorDialog.show();
            // reset user clicked to false
            userClickedSell = false;
        } else {
            // insertNewProduct may first start a location lookup instead of uploading right away.
            // The timed finish below is scheduled only once the upload has started.
            insertNewProduct();
            Toast.makeText(getApplicationContext(), "Seu produto est\u00e1 sendo criado...", Toast.LENGTH_LONG).show();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ProductNewActivity.this.finish();
                }
            };
            Handler handler = new Handler();
            if (productCreationStarted) {
                handler.postDelayed(runnable, 1500);
            }

        }
    }

    @Nullable
    private String getSelectedCategoryName() {
        String categoryName = null;
        ArrayList<Category2> categories = getIntent().getParcelableArrayListExtra(EXTRA_CATEGORIES);
        if (categories == null || categories.isEmpty()) {
            categoryName = "Outros";
        } else {
            for (Category2 category : categories) {
                if (category.getId() == selectedCategoryId) {
                    categoryName = category.getName();
                    break;
                }
            }
        }
        return categoryName;
    }

    private boolean isPriceValid(@Nullable String price) {
        // Valid means non-empty and parsing to a number above zero. For example "12" passes, while
        // "0", "" and "abc" fail.
        return !(TextUtils.isEmpty(price) || !isNumberInRange(price));
    }

    private boolean isNumberInRange(@NonNull String price) {

        boolean inRange = false;

        try {
            double value = Double.parseDouble(price);
            if (value > 0.0) {
                inRange = true;
            }
        } catch (NumberFormatException e) {
            // Fall through.  If we cannot parse the value, then the input is invalid.
        }

        return inRange;
    }

    private void clearErrors() {
        etProductTitle.setError(null);
        etProductDescription.setError(null);
        etProductPrice.setError(null);
    }

    public void setSpinnerCategories(@NonNull List<Category2> spinnerData, int default_category) {
        Log.d("CATEGORY_ID", "from parse: " + default_category);

        if (spCategory == null) {
            spCategory = (Spinner) findViewById(R.id.spinner_category);
        }

        // The hint row is inserted into the caller's own list at index 0 unless it is already
        // first by name. The list must not be empty, or get(0) throws.
        if (!spinnerData.get(0).getName().equals(getString(R.string.new_product_spinner_category_default))) {
            // add default hint text item at top position of list
            Category2 spinnerHintItem = new Category2();
            spinnerHintItem.setName(getString(R.string.new_product_spinner_category_default));
            spinnerData.add(0, spinnerHintItem);
        }

        final CategoriesAdapterSpinner adapter = new CategoriesAdapterSpinner(this, spinnerData);

        Log.d("CATEGORY_ID", "adapter size: " + adapter.getCount());

        spCategory.setAdapter(adapter);
        // if there is a default_category (from parse) we should search it and select it.
        for (int i = 0; i < spinnerData.size(); i++) {
            Category2 category = spinnerData.get(i);
            if (default_category == category.getId()) {
                spCategory.setSelection(i);
                break;
            }
        }

        spCategory.setVisibility(View.VISIBLE);

        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int numberOfSelections = 0;
            private static final int MIN_NUMBER_SELECTIONS = 1;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The first callback is the spinner's initial selection, so tracking starts from
                // the second selection.
                numberOfSelections++;
                // position 0 is the hint item
                if (pos >= 1) {
                    Category2 selectedCategory = adapter.getItem(pos);
                    selectedCategoryId = selectedCategory.getId();
                    String categoryName = selectedCategory.getName();

                    Log.d("CATEGORY_ID", "to parse: " + selectedCategoryId);

                    // the first selection is the initial one, not made by the user
                    if (numberOfSelections > MIN_NUMBER_SELECTIONS) {
                        trackEditProductCategory(ProductNewActivity.this, currentUser, selectedCategoryId, categoryName);
                    }
                } else {
                    Timber.d("selected position is not ok");
                    selectedCategoryId = DEFAULT_SELECTED_CATEGORY;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    private void trackEditProductCategory(Activity context, ParseUser currentUser, int selectedCategoryId, String categoryName) {
        productCreationTrackingDelegate.trackEditProductCategory(context, currentUser, selectedCategoryId, categoryName);
    }

    final class OnlinePaymentPriceValidator implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Reads the whole field through getPriceValue. Empty text gives 0 and lands in the
                // out-of-range branch, while a value too large for int, such as eleven digits,
                // throws and is caught below.
                final int price = Integer.parseInt(getPriceValue());
                // The regex keeps the mask's in-between states out. Typing 7 after clearing first
                // fires with "7", which fails, then with "7,00" once the mask appends the suffix.
                // With the default bounds that value is still out of range, while "25,00" enables
                // the checkbox.
                if ((price >= mOnlinePaymentMinPrice && price <= mOnlinePaymentMaxPrice) && priceFormatRegex.matcher(s).matches()) {
                    mOnlinePaymentCheckBox.setEnabled(true);
                    // Unless the user opted out, an in-range price checks the box and asks for the
                    // profit on every edit; requestSellerProfit cancels the previous request.
                    if (!mManualOnlinePaymentUncheck) {
                        if (mOnlinePayment == null || !mOnlinePayment) {
                            // enable by default online payment
                            mOnlinePaymentCheckBox.setChecked(true);
                        }

                        requestSellerProfit();
                    }
                    mOnlinePaymentDisabledView.setVisibility(View.GONE);
                } else {
                    // The overlay is shown before unchecking, so the check listener can tell this
                    // automatic uncheck from a manual one.
                    mOnlinePaymentDisabledView.setVisibility(View.VISIBLE);
                    mFeeMessageText.setVisibility(View.GONE);
                    mOnlinePaymentCheckBox.setChecked(false);
                    mOnlinePaymentCheckBox.setEnabled(false);
                }
            } catch (NumberFormatException e) {
                mOnlinePaymentDisabledView.setVisibility(View.VISIBLE);
                mFeeMessageText.setVisibility(View.GONE);
                mOnlinePaymentCheckBox.setChecked(false);
                mOnlinePaymentCheckBox.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private final class PriceFieldCursorAction implements CursorEditText.OnSelectionChangedListener, View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Tracks each time the price field gains focus.
                productCreationTrackingDelegate.trackEditProductPrice(ProductNewActivity.this, currentUser);
            }
        }

        @Override
        public void onCursorChange(CursorEditText editText, int selStart, int selEnd) {
            final int length = etProductPrice.getText().length();
            final int selectionIndex = etProductPrice.getSelectionEnd();
            final int commaIndex = etProductPrice.getText().toString().indexOf(',');
            if (length > 0) {
                // Keeps the caret in the integer part. For example, in "150,00" a caret at 6 moves
                // to the comma at 3, so typed digits go before ",00".
                if (selectionIndex > commaIndex) {
                    etProductPrice.setSelection(commaIndex);
                }
            }
        }
    }

    private final class PriceEditMask implements TextWatcher {

        private static final String CURRENCY_SUFFIX = ",00";

        private final int suffixLength = CURRENCY_SUFFIX.length();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher removes itself while editing s so its own changes do not call it again,
            // and it is added back at the end.
            etProductPrice.removeTextChangedListener(this);
            if (!priceFormatRegex.matcher(s).matches()) {
                // remove all ',' characters and add a ,00 at the end of string
                if (s.toString().contains(",")) {
                    // Keeps the digits before the last comma, drops other commas and appends
                    // ",00". For example "150,0" becomes "150,00" and "1,50,00" becomes "150,00".
                    final int commaLastIndex = s.toString().lastIndexOf(',');
                    final String value = s.toString().substring(0, commaLastIndex).replace(",", "");
                    if (value.isEmpty()) {
                        // If nothing remains before the comma, e.g. ",00" after the digits were
                        // deleted, the field is cleared and the clear button hidden.
                        s.clear();
                        mClearTextButton.setVisibility(View.INVISIBLE);
                    } else {
                        s.replace(0, s.length(), value + CURRENCY_SUFFIX);
                    }
                } else if (s.length() > 0) {
                    // Text without a comma gets the suffix, e.g. "7" becomes "7,00", and the clear
                    // button is shown.
                    s.append(CURRENCY_SUFFIX);
                    mClearTextButton.setVisibility(View.VISIBLE);
                }
            }
            etProductPrice.addTextChangedListener(this);
        }
    }

    private void acquirePhoto() {

        final String[] addPhoto = getResources().getStringArray(R.array.image_source_option);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.dialog_title_select_image));

        dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Option 0 opens the camera. Option 1 opens the Laevatein picker for one to five
                // JPEG or PNG images under code 120. Any other option does nothing.
                if (id == 0) {

                    onTakePhotoFromCameraClick();

                } else if (id == 1) {
                    Set<MimeType> imagesTypes = new HashSet<MimeType>();
                    imagesTypes.add(MimeType.JPEG);
                    imagesTypes.add(MimeType.PNG);
                    Laevatein.from(ProductNewActivity.this)
                            .choose(imagesTypes)
                            .count(1, 5)
                            .forResult(120);
                }
            }
        });

        dialog.setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Show dialog with options to take a photo from camera, pick photos from gallery
     * or remove the edited photo.
     */
    private void showImageSourceOptionsSpinner() {
        String[] menuOptions = getResources().getStringArray(R.array.new_product_image_source_spinner);

        final AlertDialog.Builder optionsDialog = new AlertDialog.Builder(this);
        optionsDialog.setTitle(getString(R.string.dialog_title_select_image))
                .setItems(menuOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // The option indexes must follow the order of the string array; an index
                        // outside the three cases throws.
                        switch (which) {
                            case OPTION_TAKE_PHOTO_FROM_CAMERA:
                                onTakePhotoFromCameraClick();
                                // The slot is marked used as soon as the camera is launched,
                                // before any result comes back.
                                editedImage.used = true;
                                break;
                            case OPTION_TAKE_PHOTO_FROM_GALLERY:
                                // This path allows JPEG only, unlike the first-time picker, which
                                // also accepts PNG.
                                Laevatein.from(ProductNewActivity.this)
                                        .choose(MimeType.of(MimeType.JPEG))
                                        .count(1, 5)
                                        .forResult(120);
                                break;
                            case OPTION_REMOVE_PHOTO:
                                onRemovePhotoClick();
                                break;

                            default:
                                throw new IllegalArgumentException(
                                        "Option is not implemented");
                        }
                    }
                });

        optionsDialog.setNeutralButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        optionsDialog.show();
    }

    private void onTakePhotoFromCameraClick() {
        Timber.i("onTakePhotoFromCameraClick");
        // Determine Uri of camera image to  save.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image into this file through EXTRA_OUTPUT. onActivityResult
        // reads the same field under code 0.
        tempImageFile = getTempFile(this, "AmbatanaImage_");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
        Timber.i("onTakePhotoFromCameraClick : file path : %s", tempImageFile.getPath());

        if (Utils.isIntentAvailable(this, intent)) {
            Timber.i("onTakePhotoFromCameraClick : will start intent");
            startActivityForResult(intent, 0);
        } else {
            Timber.i("onTakePhotoFromCameraClick : intent not found");
            Toast.makeText(getApplicationContext(), R.string.new_product_take_pic_error_intent_not_found, Toast.LENGTH_LONG).show();
        }
    }

    public void removeNotAprovedApps() {

        List<Intent> intentList = new ArrayList<>();
        final Intent photoPicker = new Intent();
        photoPicker.setType("image/*");
        photoPicker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        photoPicker.setAction(Intent.ACTION_GET_CONTENT);
        photoPicker.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        final List<ResolveInfo> candidates = getPackageManager().queryIntentActivities(photoPicker, 0);
        for (ResolveInfo resolveInfo : candidates) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Builds one multi-select, local-only image intent per installed picker, leaving out
            // three hard-coded packages.
            if (!packageName.equals("com.google.android.apps.photos") && !packageName.equals("com.google.android.apps.plus") && !packageName.equals("com.android.documentsui")) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.setPackage(packageName);
                intentList.add(intent);
            }
        }
        // If every candidate was left out, all of them are used instead. With no candidates at
        // all, remove(0) below throws.
        if (intentList.size() == 0) {
            for (ResolveInfo resolveInfo : candidates) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.setPackage(packageName);
                intentList.add(intent);
            }
        }

        // The first intent becomes the chooser's target and the rest are extra choices. Results
        // return under code 1.
        Intent pickIntent = intentList.remove(0);
        Intent chooserIntent = Intent.createChooser(pickIntent, "Selecionar imagem");
        Parcelable[] intentArray = intentList.toArray(new Parcelable[intentList.size()]);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, 1);
    }

    private void onTakePhotoFromGalleryClick() {
        removeNotAprovedApps();
    }

    private void onRemovePhotoClick() {
        imageAdapter.removeItem(editedImage);
    }

    /**
     * Creates a temporary file where the new camera photo will be stored.
     *
     * @param context
     * @param fileNamePrefix
     * @return
     */
    private File getTempFile(Context context, String fileNamePrefix) {
        // Files go in a folder named after the package on external storage; mkdir creates only
        // that last folder level.
        final File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName()
        );
        if (!path.exists()) {
            path.mkdir();
        }
        final long millis = new Date().getTime();
        final String name_file = String.valueOf(millis);
        final File tempImageFile = new File(path, fileNamePrefix + name_file + ".tmp");
        // As a side effect, every call also points tempImageFileCrop at a sibling "_crop.tmp" file
        // with the same timestamp.
        tempImageFileCrop = new File(path, fileNamePrefix + name_file + "_crop.tmp");


        return tempImageFile;
    }

    File tempImageFileCrop;

    /**
     * Uses the same folder and timestamp naming as getTempFile but returns the "_crop.tmp" file
     * and changes no field.
     */
    private File getTempFileCroped(Context context, String fileNamePrefix) {
        final File path = new File(Environment.getExternalStorageDirectory(), context.getPackageName()
        );
        if (!path.exists()) {
            path.mkdir();
        }
        final long millis = new Date().getTime();
        final String name_file = String.valueOf(millis);
        final File tempImageFile = new File(path, fileNamePrefix + name_file + "_crop.tmp");
        return tempImageFile;
    }

    private void showInvalidImageMessage() {

        Toast.makeText(this, getString(R.string.new_product_get_image_error_image_invalid), Toast.LENGTH_LONG).show();
    }

    private void updateEditedImageAndShowThumbnail(@Nullable Uri imageUri, @Nullable String absolutePath, @Nullable Uri thumbUri) {

        // A null URI or an empty path shows the invalid-image toast and leaves the slot untouched.
        if ((imageUri == null) || TextUtils.isEmpty(absolutePath)) {
            Timber.w("updateEditedImageAndShowThumbnail: invalid image");
            Toast.makeText(getApplicationContext(), R.string.new_product_get_image_error_image_invalid, Toast.LENGTH_LONG).show();
        } else {
            // Writes into whatever slot editedImage points at when this runs, so asynchronous
            // callers must set it first, as SaveImage does.
            if (editedImage != null) {
                editedImage.setPath(absolutePath);

                editedImage.setUri(imageUri);
                if (thumbUri != null) {
                    editedImage.setThumbUri(thumbUri);
                } else {
                    // no thumbnail found, use the original image as thumbnail.
                    editedImage.setThumbUri(imageUri);
                }
                // Clearing the remote URL and the online flag marks the slot as a new local image
                // for upload.
                editedImage.setRemoteUrl(null);
                editedImage.setIsAlreadyOnline(false);
                editedImage.used = true;
                imageAdapter.updateItem(editedImage);
                listEditedImages.add(editedImage);
                editedImage.used = true;
            }

        }
    }

    /**
     * Returns null when uri has no MediaStore row or no mini thumbnail. Both cursors are closed
     * before returning.
     */
    private String getThumbnailPath(Uri uri) {
        final String[] projection = {
                MediaStore.Images.ImageColumns._ID,
        };

        final Cursor cursor = getContentResolver()
                .query(uri, projection, null, null, null);

        String thumbnailPath = null;

        if (cursor != null && cursor.getCount() > 0) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            cursor.moveToFirst();
            long imageId = cursor.getLong(column_index);

            cursor.close();
            final Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(getContentResolver(),
                    imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);

            if (thumbCursor != null && thumbCursor.getCount() > 0) {
                thumbCursor.moveToFirst();
                thumbnailPath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                thumbCursor.close();
            } else if (thumbCursor != null) {
                thumbCursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return thumbnailPath;
    }

    private void updateEditedImageAndShowThumbnail(Uri imageUri, boolean isRemote, String absolutePath) {

        // Uses the image as its own thumbnail, then records whether it came from a remote source.
        updateEditedImageAndShowThumbnail(imageUri, absolutePath, imageUri);
        if (editedImage != null) {
            editedImage.setRemote(isRemote);
        }
    }

    public class SaveImage extends AsyncTask<String, Void, File> {

        /**
         * Holds the activity weakly so a running download does not keep a closed activity alive.
         */
        WeakReference<ProductNewActivity> activityRef;
        // Slot that was being edited when the task was created.
        private final AmbatanaImage targetImage;

        public SaveImage(ProductNewActivity context) {
            activityRef = new WeakReference<>(context);
            // Captures the slot now, because the multi-select loop changes editedImage before this
            // task finishes.
            targetImage = editedImage;
        }

        @Override
        protected void onPreExecute() {
            // With a maximum of 0 this is an indeterminate dialog, and it is visible only in edit
            // mode.
            createProgressDialog(ProductNewActivity.this,
                    getString(R.string.new_product_loading_picture_title),
                    getString(R.string.new_product_loading_picture_msg),
                    0, 0);
        }

        @Override
        protected File doInBackground(String... params) {

            final String imagePath = params[0];
            URL aURL;

            // An empty path or a collected activity skips all work and returns null, which shows
            // the invalid-image toast.
            if (!TextUtils.isEmpty(imagePath) && activityRef.get() != null) {
                final File tempFile = getTempFile(activityRef.get(), "AmbatanaImage_");

                try {
                    String urlImageExternal = imagePath;
                    // Download process.
                    if (imagePath.contains("http")) {
                        urlImageExternal = "http://img.shop-app.example/timthumb/timthumb.php?src=" + imagePath;
                        aURL = new URL(imagePath);
                        final InputStream is = (InputStream) aURL.getContent();
                        final Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(is);
                        } finally {
                            is.close();
                        }
                        final FileOutputStream fos = new FileOutputStream(tempFile);

                        try {
                            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                                return tempFile;
                            }
                        } finally {
                            fos.close();
                        }
                    }

                    // For local paths the file is decoded and copied as PNG. A null bitmap returns
                    // null instead of a file.
                    final FileInputStream fis = new FileInputStream(new File(urlImageExternal));
                    final Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(fis);
                    } finally {
                        fis.close();
                    }
                    final FileOutputStream fos = new FileOutputStream(tempFile);

                    try {
                        if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                            return tempFile;
                        }
                    } finally {
                        fos.close();
                    }

                } catch (Exception e) {
                    Timber.e(e, "Error Saving image");
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(File tmpImage) {
            Utils.dismissDialogIfNeeded(postingProgressDialog);
            if (tmpImage == null || activityRef == null) {
                showInvalidImageMessage();
            } else {
                final boolean isRemote = true;
                // Points editedImage at the captured slot for the update, then restores the
                // previous value, so the user's current selection is not lost.
                final AmbatanaImage currentImage = editedImage;
                editedImage = targetImage;
                updateEditedImageAndShowThumbnail(Uri.fromFile(tmpImage), isRemote, tmpImage.getAbsolutePath());
                editedImage = currentImage;
            }
        }
    }

    public static
    @Nullable
    String getImageUrlWithAuthority(Context context, Uri uri) {
        InputStream is = null;
        // Only URIs with an authority are read. The bitmap is copied into MediaStore and the
        // returned string is that entry's URI, not a file path. Returns null otherwise or when the
        // file is not found.
        if (uri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(is);
                return writeToTempImageAndGetPathUri(context, bmp).toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getRealPathFromURI, made static so it can be used without an activity
     * instance.
     */
    public static String getRealPathFromUri(Context c, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = c.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Uri writeToTempImageAndGetPathUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // The bitmap is inserted into MediaStore titled "Title", and the content URI string that
        // comes back is parsed into a Uri.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    @Subscribe
    public void onEvent(LocationUpdatedEvent evt) {
        // A null location asks the user for one. A real location repeats validation only if the
        // sell button started this flow.
        if (evt.location == null) {
            startUserDetailLocationActivity();
        } else if (userClickedSell) {
            checkForm();
        }
    }

    @Subscribe
    public void onEvent(FailedToUpdateLocation evt) {
        // user location needed !
        startUserDetailLocationActivity();
    }

    @Subscribe
    public void onEvent(ProductInsertionEnded evt) {
        onProductInsertionEnded(evt.inserted);
    }

    @Subscribe
    public void onEvent(ProductPostingDataAcquisitionStartedEvent evt) {

        createProgressDialog(ProductNewActivity.this,
                getString(R.string.getting_data_product_title),
                getString(R.string.getting_data_product_message),
                0, 0);
    }

    @Subscribe
    public void onEvent(ProductPostingDataAcquisitionEndedEvent event) {
        // Fills the form from the loaded data. Edit mode requests the payment config only now,
        // because onCreate skipped it.
        updateViews(event.productPostingTaskResult);
        if (isEdition) {
            // Request for payment options
            requestUserOnlinePaymentConfig();
        }
    }

    /**
     * Dismisses the current progress dialog if shown.
     */
    void dismissProgressDialog() {
        Utils.dismissDialogIfNeeded(postingProgressDialog);
    }

    @NonNull
    private String getPriceValue() {
        final String priceText = etProductPrice.getText().toString();

        String price = "0";
        if (!priceText.isEmpty()) {
            // Strips the last three characters when the text is longer than the suffix. For
            // example "150,00" gives "150", ",00" stays ",00" and fails to parse, and empty text
            // gives "0". The caller relies on the mask having added the suffix.
            if (priceText.length() > PriceEditMask.CURRENCY_SUFFIX.length()) {
                price = priceText.substring(0, priceText.length() - PriceEditMask.CURRENCY_SUFFIX.length());
            } else {
                price = priceText;
            }
        }
        return price;
    }

    @Override
    protected void onCurrencyReadyEvent(CountryCurrencyInfo currencyAndCountryCode) {
        super.onCurrencyReadyEvent(currencyAndCountryCode);
        // Passes the currency code and symbol from the base class's currency event to
        // updateCurrency.
        updateCurrency(currencyAndCountryCode.getCurrencyCode(), currencyAndCountryCode.getCurrencySymbol());
    }

    public void updateProgressWithHandler(String messageValue) {
        // Example: progress starts at 1, so the first call moves the bar to 2 whatever the message
        // says.
        progress += 1;
        updateProgress(messageValue, progress);
    }

    public void updateProgressWithHandler(int progress) {
        // The argument only fills the message; the bar still advances by one through the String
        // overload.
        final String message = getString(R.string.new_product_progress_upload_image, progress);
        updateProgressWithHandler(message);
    }

    /**
     * Holds the success flag and any caught error of a thumbnail run, so onPostExecute can choose
     * the toast or the fallback.
     */
    public class CreateThumbnailResult {
        final boolean result;
        final Throwable exception;

        public CreateThumbnailResult(boolean result, Throwable exception) {
            this.result = result;
            this.exception = exception;
        }
    }

    public class CreateThumbnailTask extends AsyncTask<Void, Void, CreateThumbnailResult> {

        private final static int MAX_THUMB_SIZE = 512;
        private final File bigImageFile;
        private final File smallImageFile;

        public CreateThumbnailTask(File bigImageFile) {
            this.bigImageFile = bigImageFile;
            // The small file's name is reserved at construction, and this call also replaces
            // tempImageFileCrop.
            this.smallImageFile = getTempFile(ProductNewActivity.this, "AmbatanaImageThumb_");
        }

        @Override
        protected void onPreExecute() {
            createProgressDialog(ProductNewActivity.this,
                    getString(R.string.new_product_loading_picture_title),
                    getString(R.string.new_product_loading_picture_msg),
                    0, 0);
        }

        @Override
        protected CreateThumbnailResult doInBackground(Void... params) {

            boolean result = false;
            Throwable ex = null;
            Bitmap original = null;
            Bitmap bitmap = null;
            Bitmap bmRotated = null;

            if (bigImageFile == null) {
                Timber.e("Error bigImageFile is null");
                return null;
            }

            try {

                final FileInputStream fis = new FileInputStream(bigImageFile);
                try {
                    original = BitmapFactory.decodeStream(fis);
                } finally {
                    fis.close();
                }
                // The full image is decoded, passed to createScaledBitmap with 512, rotated by its
                // file path and written as PNG. All three bitmaps are recycled after writing.
                bitmap = BitmapUtils.createScaledBitmap(original, MAX_THUMB_SIZE);
                bmRotated = BitmapUtils.createRotatedBitmap(bitmap, bigImageFile.getAbsolutePath());
                final FileOutputStream fos = new FileOutputStream(smallImageFile);

                try {
                    if (bmRotated != null && (bmRotated.compress(Bitmap.CompressFormat.PNG, 100, fos))) {
                        Timber.d("bitmap size : %d, %d", bmRotated.getWidth(), bmRotated.getHeight());
                        result = true;
                    }
                } finally {
                    fos.close();
                }

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (bmRotated != null) {
                    bmRotated.recycle();
                }

                if (original != null) {
                    original.recycle();
                }

            } catch (FileNotFoundException e) {
                Timber.e(e, "File not found ");
                ex = e;
            } catch (IOException e) {
                Timber.e(e, "Error accessing file");
                ex = e;
            } catch (Exception e) {
                Timber.e(e, "Other error");
                ex = e;
            } catch (java.lang.OutOfMemoryError oomError) {
                ex = oomError;
            }

            return new CreateThumbnailResult(result, ex);
        }

        @Override
        protected void onPostExecute(CreateThumbnailResult result) {
            Utils.dismissDialogIfNeeded(postingProgressDialog);
            if (result.result) {
                // On success the big file is the image and the small file its thumbnail. An
                // out-of-memory failure shows the too-big toast and leaves the slot unchanged. Any
                // other failure uses the big file as its own thumbnail.
                updateEditedImageAndShowThumbnail(Uri.fromFile(bigImageFile), bigImageFile.getAbsolutePath(), Uri.fromFile(smallImageFile));
            } else {
                if ((result.exception instanceof OutOfMemoryException) ||
                        (result.exception instanceof OutOfMemoryError)) {
                    Toast.makeText(getApplicationContext(), R.string.error_image_too_big, Toast.LENGTH_LONG).show();
                } else {

                    updateEditedImageAndShowThumbnail(Uri.fromFile(bigImageFile), bigImageFile.getAbsolutePath(), Uri.fromFile(bigImageFile));
                }
            }
        }
    }

    public void insertNewProduct() {

        AddressCache cache = new PrefsAddressCache(this, new AddressMapper());
        LatitudeLongitude location = UserDataHandler.getUserLocation(cache);

        // A cached valid location uploads at once. Otherwise an IP location task runs, and bus
        // events bring the flow back to checkForm.
        if (location == null || !location.isValid()) {
            startApiLocationTask();
        } else {
            startProductUpload();
        }

    }

    private void startApiLocationTask() {
        ProductIpLocationTask apiLocationTask = new ProductIpLocationTask(this);
        apiLocationTask.execute();
    }

    void startProductUpload() {
        // Set before anything else so onDestroy skips the abandon event even if the upload later
        // fails.
        productCreationStarted = true;
        AddressCache cache = new PrefsAddressCache(this, new AddressMapper());
        LatitudeLongitude location = UserDataHandler.getUserLocation(cache);

        // Chooses the dialog message, and below the service, by productParseObjectId rather than
        // by isEdition.
        final int messageStringRes = (productParseObjectId == null) ? R.string.new_product_loading_dialog_message
                : R.string.new_product_edit_loading_dialog_mesage;
        final int maxProgress = calculateMaxProgress();

        Timber.d("Max progress %d", maxProgress);

        createProgressDialog(ProductNewActivity.this,
                getString(R.string.new_product_loading_dialog_title),
                getString(messageStringRes),
                progress,
                maxProgress);

        if (productParseObjectId == null) {
            startProductCreateService(location);
        } else {
            startProductEditService(location);
        }

    }

    private void startProductEditService(LatitudeLongitude location) {
        // The edition service receives the form values without the property object; the creation
        // service below also receives it.
        ProductToInsert productInserted = new ProductToInsert(productParseObjectId,
                etProductTitle.getText().toString(), etProductDescription.getText().toString(),
                getPriceValue(), location, imageAdapter.getImagesToUpload(),
                selected_currency, languageCode, selectedCategoryId,
                cbFacebookShare.isChecked());

        Intent intent = new Intent(ProductNewActivity.this, ProductEditionService.class);
        intent.putExtra("messenger", messenger);
        intent.putExtra("productToInsert", productInserted);

        startService(intent);
    }

    private void startProductCreateService(LatitudeLongitude location) {
        ProductToInsert productToInsert = new ProductToInsert(productParseObjectId,
                etProductTitle.getText().toString(), etProductDescription.getText().toString(),
                getPriceValue(), location, imageAdapter.getImagesToUpload(),
                 selected_currency, languageCode, selectedCategoryId,
                cbFacebookShare.isChecked(), property);

        Intent intent = new Intent(ProductNewActivity.this, ProductCreationService.class);
        intent.putExtra("messenger", messenger);
        intent.putExtra("productToInsert", productToInsert);

        startService(intent);
    }

    private void initializeImageStripe() {
        RecyclerView rvImageStripe = (RecyclerView) findViewById(R.id.rc_image_stripe);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvImageStripe.setLayoutManager(layoutManager);
        imageAdapter = new NewProductImageAdapter(imagesToAdd);
        rvImageStripe.setAdapter(imageAdapter);
        rvImageStripe.addOnItemTouchListener(new RecyclerViewItemClickListener(new RecyclerViewItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // View type 1 opens the first-time source dialog, type 2 the dialog that can also
                // remove. editedImage is set first so picked images land in the tapped slot.
                int viewType = imageAdapter.getItemViewType(position);
                if (viewType == 1) {
                    sendTrackingAndUpdateEditedImage(position);
                    acquirePhoto();
                } else if (viewType == 2) {
                    sendTrackingAndUpdateEditedImage(position);
                    showImageSourceOptionsSpinner();
                }
            }
        }, this));
    }

    private void sendTrackingAndUpdateEditedImage(int position) {
        productCreationTrackingDelegate.trackEditedImage(ProductNewActivity.this, currentUser, position);
        editedImage = imageAdapter.getItem(position);
    }

    private void createImageStripeData(int stripeSize) {
        // Each blank AmbatanaImage is given its position index.
        imagesToAdd = new ArrayList<>(stripeSize);
        for (int i = 0; i < stripeSize; i++) {
            AmbatanaImage blankImage = new AmbatanaImage(i);
            imagesToAdd.add(blankImage);
        }
    }

    private void setTrackEvents() {
        // Each field reports a tracking event every time it gains focus, and the share checkbox
        // reports its new state on each click.
        etProductTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    productCreationTrackingDelegate.trackEditProductTitle(ProductNewActivity.this, currentUser);
                }
            }
        });
        
        etProductDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    productCreationTrackingDelegate.trackEditProductDescription(ProductNewActivity.this, currentUser);
                }
            }
        });

        cbFacebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productCreationTrackingDelegate.trackEditProductFacebookShare(ProductNewActivity.this, currentUser, cbFacebookShare.isChecked());
            }
        });

    }

    private void trackProductSellAbandon() {
        if (!productCreationStarted) {
            productCreationTrackingDelegate.trackProductSellAbandon(ProductNewActivity.this, currentUser);
        }
    }

    private void disableSubmitButton() {
        // Both submit buttons are switched together, so either one can be used.
        btnProductSubmit.setEnabled(false);
        mSubmitButton.setEnabled(false);
    }

    private void enableSubmitButton() {
        btnProductSubmit.setEnabled(true);
        mSubmitButton.setEnabled(true);
    }

    void updateProgress(String message, int progress) {
        // Does nothing when no dialog exists yet; a hidden dialog is still updated.
        if (postingProgressDialog != null) {
            postingProgressDialog.setMessage(message);
            postingProgressDialog.setProgress(progress);
        }
    }

    @UiThread
    private void startNewActivity(final ProductInserted product) {
        // IncomingHandler runs on the main thread, so this runnable executes at once. The success
        // screen opens and finish is called before onProductInsertionEnded goes on to share.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProductNewActivity.this.startPostSuccessActivity(product);
                ProductNewActivity.this.finish();
            }
        });
    }

    private void startPostSuccessActivity(ProductInserted product) {
        // The navigator is created only in the full onCreate setup, so it is built here if
        // missing.
        if (navigator == null) {
            navigator = new Navigator(this);
        }

        navigator.openPostSuccessActivity(product.getProductId(), selectedCategoryId,
                product.getTitle(), product.getDescription(), product.getImageUrl(),
                mOnlinePayment, isEdition, mPaymentWithoutShipmentConfig, cbFacebookShare.isChecked());
    }

    private void shareOnFacebookIfNeeded(@NonNull final ProductInserted productInserted) {

        final String imageUrl = productInserted == null ? null : productInserted.getImageUrl();

        final String imageTitle = productInserted == null ? "" : productInserted.getTitle();

        final FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Timber.i("Facebook share success %s", result.getPostId());
                if (result != null && result.getPostId() != null) {
                    productCreationTrackingDelegate.trackEventFbAndAmplitude(TrackingEvent.DUMMY_PRODUCT_SELL_SHARED_FB_COMPLETE,
                            TrackingEvent.PRODUCT_SELL_SHARED_FB_COMPLETE, ProductNewActivity.this);
                }
            }

            @Override
            public void onCancel() {
                Timber.i("Facebook share cancel ");
                productCreationTrackingDelegate.trackEventFbAndAmplitude(TrackingEvent.DUMMY_PRODUCT_SELL_SHARED_FB_CANCEL,
                        TrackingEvent.PRODUCT_SELL_SHARED_FB_CANCEL, ProductNewActivity.this);
            }

            @Override
            public void onError(FacebookException e) {
                Timber.e(e, "Facebook share error ");
                productCreationTrackingDelegate.trackEventFbAndAmplitude(TrackingEvent.DUMMY_PRODUCT_SELL_SHARED_FB_ERROR,
                        TrackingEvent.PRODUCT_SELL_SHARED_FB_ERROR, ProductNewActivity.this);
            }
        };

        // Shares only when there is an image URL, the product asked to be shared and the dialog
        // can show links; the progress bar advances one step for the share.
        if (!TextUtils.isEmpty(imageUrl) && productInserted.isShareProduct() && ShareDialog.canShow(ShareLinkContent.class)) {

            final String messageValue = getString(R.string.new_product_dialog_share_facebook_title);
            updateProgressWithHandler(messageValue);
            shareViaFacebook(imageUrl, imageTitle, callback, currentUser, ProductNewActivity.this,
                    callbackManager, productInserted.getProductId(), productInserted.getDescription());
            productCreationTrackingDelegate.trackFacebookShare(ProductNewActivity.this, currentUser, imageTitle);
        }
    }

    public void onProductInsertionEnded(@Nullable ProductInserted success) {
        // A null result dismisses the dialog and shows an error toast; nothing else runs.
        if (success != null) {
            if (isEdition) {
                sendEditEvent(success);
            } else {
                sendSellEvent(success);
            }


            // The first-product event is sent when isFirst was set, reusing the shared property
            // map after clearing it.
            if (isFirst) {
                ParseUser currentUser = ParseUser.getCurrentUser();
                // First successful product injection tracker
                mEventProperties.clear();
                mEventProperties.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
                mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, success.getProductId());
                mEventProperties.put(TrackingEventParamKey.PRODUCT_NAME, success.getTitle());
                mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(success.getSelectedCategoryId()));
                mEventProperties.put(TrackingEventParamKey.CATEGORY_NAME, getSelectedCategoryName());
                mEventProperties.put(TrackingEventParamKey.USER_ZIPCODE, currentUser.getString("zipcode"));
                mEventProperties.put(TrackingEventParamKey.PRICE, success.getPrice());
                mEventProperties.put(TrackingEventParamKey.ONLINE_PAYMENT,
                        String.valueOf(mOnlinePayment != null ? mOnlinePayment : false));
                TrackerHelper.trackEvent(ProductNewActivity.this, TrackingEvent.PRODUCT_SELL_COMPLETE_FIRST, mEventProperties);
            }

            // The success screen opens before the share is attempted.
            startNewActivity(success);

            shareOnFacebookIfNeeded(success);


        } else {

            Utils.dismissDialogIfNeeded(postingProgressDialog);
            Toast.makeText(getApplicationContext(), R.string.error_product_creation, Toast.LENGTH_LONG).show();
        }
    }

    private void sendEditEvent(ProductInserted product) {
        ParseUser currentUser = ParseUser.getCurrentUser();

        EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);
        eventProperties.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
        eventProperties.put(TrackingEventParamKey.PRODUCT_ID, product.getProductId());
        eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(product.getSelectedCategoryId()));
        eventProperties.put(TrackingEventParamKey.PRICE, product.getPrice());
        // Both completion events report the share checkbox and the online-payment state, with a
        // null state counted as false.
        eventProperties.put(TrackingEventParamKey.FACEBOOK_SHARE, String.valueOf(cbFacebookShare.isChecked()));
        eventProperties.put(TrackingEventParamKey.ONLINE_PAYMENT,
                String.valueOf(mOnlinePayment != null ? mOnlinePayment : false));
        TrackerHelper.trackEvent(ProductNewActivity.this, TrackingEvent.PRODUCT_EDIT_COMPLETE, eventProperties);
    }

    private void sendSellEvent(ProductInserted product) {
        ParseUser currentUser = ParseUser.getCurrentUser();

        EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);
        eventProperties.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
        eventProperties.put(TrackingEventParamKey.PRODUCT_ID, product.getProductId());
        eventProperties.put(TrackingEventParamKey.PRODUCT_NAME, product.getTitle());
        eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(product.getSelectedCategoryId()));
        eventProperties.put(TrackingEventParamKey.CATEGORY_NAME, getSelectedCategoryName());
        eventProperties.put(TrackingEventParamKey.USER_ZIPCODE, currentUser.getString("zipcode"));
        eventProperties.put(TrackingEventParamKey.PRICE, product.getPrice());
        eventProperties.put(TrackingEventParamKey.FACEBOOK_SHARE, String.valueOf(cbFacebookShare.isChecked()));
        eventProperties.put(TrackingEventParamKey.ONLINE_PAYMENT,
                String.valueOf(mOnlinePayment != null ? mOnlinePayment : false));
        TrackerHelper.trackEvent(ProductNewActivity.this, TrackingEvent.PRODUCT_SELL_COMPLETE, eventProperties);
    }

    @SuppressLint("SetTextI18n")
    private void updateViews(@NonNull ProductPostingTaskResult productPostingTaskResult) {
        int selectedCategory = DEFAULT_SELECTED_CATEGORY;
        CountryCurrencyInfo currencyData = productPostingTaskResult.userCurrency;
        // A non-null product means edit data was loaded; its saved currency then replaces the
        // user's currency.
        mProductInserted = productPostingTaskResult.productInserted;

        if (mProductInserted != null) {
            selectedCategory = mProductInserted.getSelectedCategoryId();
            currencyData = new CountryCurrencyInfo(null, mProductInserted.getSelectedCurrency(), null);
            etProductTitle.setText(mProductInserted.getTitle());
            // online payment stays unchecked when the product has no receipt method enabled
            final boolean hasReceiptConfigEnabled = mProductInserted.isShipmentEnabled()
                    || mProductInserted.isPaymentWithoutShipmentEnabled();
            // A product with neither shipment nor pickup payment enabled counts as manually
            // unchecked, so the validator will not auto-check online payment.
            if (!hasReceiptConfigEnabled) {
                mManualOnlinePaymentUncheck = true;
            }
            // The validator is added before setText so it evaluates the loaded price. The mask is
            // added after, so the formatted "N,00" text is not processed by it.
            etProductPrice.addTextChangedListener(new OnlinePaymentPriceValidator());
            etProductPrice.setText(formatPrice(mProductInserted.getPrice()) + ",00");
            etProductPrice.addTextChangedListener(new PriceEditMask());
            final PriceFieldCursorAction priceFieldCursorAction = new PriceFieldCursorAction();
            etProductPrice.setOnFocusChangeListener(priceFieldCursorAction);
            etProductPrice.setSelectionChangedListener(priceFieldCursorAction);
            mClearTextButton.setVisibility(View.VISIBLE);
            etProductDescription.setText(mProductInserted.getDescription());

            final List<AmbatanaImage> productImages = mProductInserted.getImagesUris();

            // A non-empty image list from the product replaces the five blank slots in place, and
            // the adapter is told to refresh.
            if (productImages != null && productImages.size() > 0) {
                imagesToAdd.clear();
                imagesToAdd.addAll(productImages);
                imageAdapter.notifyDataSetChanged();
            }
        }

        ArrayList<Category2> categories = getIntent().getParcelableArrayListExtra(EXTRA_CATEGORIES);
        if (categories == null || categories.isEmpty()) {
            Category2 category = new Category2(8);
            category.setName("Outros");
            categories = new ArrayList<>();
            categories.add(category);
        }

        setSpinnerCategories(categories, selectedCategory);

        // The code is passed in both argument positions; updateCurrency reads only the first.
        updateCurrency(currencyData.getCurrencyCode(), currencyData.getCurrencyCode());
    }

    private static String formatPrice(String detail_product_price3) {
        String detail_product_price2 = "";
        try {
            // First step: parse with a "####" pattern into an Integer, e.g. "150" gives "150". If
            // that fails, the second step parses a float and rounds it, e.g. 12.6 gives 13. If
            // both fail, "" is returned and the field shows only ",00".
            DecimalFormat df = new DecimalFormat("####");
            Integer valor = new Integer(df.parse(detail_product_price3).toString());
            detail_product_price2 = String.valueOf(valor);
        } catch (Exception io) {
        }

        if (detail_product_price2.isEmpty()) {
            try {
                float floatPrice = Float.parseFloat(detail_product_price3);
                int intPrice = Math.round(floatPrice);
                detail_product_price2 = String.valueOf(intPrice);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return detail_product_price2;
    }

    private void updateCurrency(String currency, String currencySymbol) {
        // Set from the argument now, but the spinner's first selection callback then sets it to
        // the list entry.
        selected_currency = currency;
        ArrayList<String> currencyList = new ArrayList<>();
        currencyList.addAll(Arrays.asList(DEFAULT_CURRENCIES));
        final String[] objects = new String[currencyList.size()];
        currencyList.toArray(objects);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.currency_spinner_layout, R.id.spinner_item_tv, objects);

        if (spCurrency == null) {
            spCurrency = (Spinner) findViewById(R.id.spinner_currency);
        }

        spCurrency.setAdapter(adapter);
        spCurrency.setSelection(0);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int numberOfCurrencySelections = 0;
            private static final int MIN_NUMBER_SELECTIONS = 1;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                selected_currency = objects[pos];

                numberOfCurrencySelections++;

                // Tracks only selections after the initial automatic one; tracking errors are
                // ignored.
                if (numberOfCurrencySelections > MIN_NUMBER_SELECTIONS) {
                    try {
                        productCreationTrackingDelegate.trackEditProductCurrency(ProductNewActivity.this, ParseUser.getCurrentUser());
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single item with id 0, which onOptionsItemSelected treats as delete; it is added
        // in both create and edit mode.
        menu.add(0, 0, 0, "Excluir Produto");
        return true;
    }

    /**
     * Item id 0 is "Excluir Produto", the only item added in onCreateOptionsMenu. It sets status
     * 11 and processed false on the Parse product in the background, and finishes once the save
     * succeeds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            try {
                Toast.makeText(getApplicationContext(), "Seu produto ser\u00e1 exclu\u00eddo!", Toast.LENGTH_SHORT).show();
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Products");
                query.getInBackground(productParseObjectId, new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject product, ParseException e) {
                        if (e == null && product != null) {
                            try {

                                product.put("status", 11);
                                product.put("processed", false);
                                product.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException saveError) {
                                        if (saveError == null) {
                                            ProductNewActivity.this.finish();
                                        } else {
                                            showDeleteErrorMessage();
                                        }
                                    }
                                });

                            } catch (Exception e1) {
                                showDeleteErrorMessage();
                            }
                        } else {
                            showDeleteErrorMessage();
                        }
                    }
                });
            } catch (Exception ignored) {
                showDeleteErrorMessage();
            }
        }
        // The base handler still runs for every item, including id 0; finishing after delete
        // happens later in the save callback.
        return super.onOptionsItemSelected(item);
    }

    private void showDeleteErrorMessage() {
        Toast.makeText(getApplicationContext(), "N\u00e3o foi poss\u00edvel excluir o produto.", Toast.LENGTH_LONG).show();
    }

    private void doDownloadTaskAndGetSaveImage(String url, String position, int count) {
        // Downloads the image through the resize service at width 500, saves it as PNG in a new
        // temp file and stores it in the current editedImage as a non-remote image.
        AsyncTask<String, String, String> mTask = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... f_url) {

                try {
                    System.out.println("http://img.shop-app.example/timthumb/timthumb.php?src=" + f_url[0] + "&w=500");
                    InputStream input = new URL("http://img.shop-app.example/timthumb/timthumb.php?src=" + f_url[0] + "&w=500").openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    final File tempFile = getTempFile(getApplicationContext(), "AmbatanaImage_");

                    final FileOutputStream fos = new FileOutputStream(tempFile);

                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);


                    Utils.dismissDialogIfNeeded(postingProgressDialog);
                    updateEditedImageAndShowThumbnail(Uri.fromFile(tempFile), false, tempFile.getAbsolutePath());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

        };

        // Only the first parameter is read, as the URL to download; the count is passed but not
        // used by the task.
        mTask.execute(url, String.valueOf(count));
    }

    @Override
    public void onStop() {

        super.onStop();
        // Resets the camera counter each time the activity stops.
        cameraTakeCount = 0;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public interface EXTRAS {
        String IS_EDITION = "isEdition";
    }

    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Hides the keyboard on the DONE action and consumes it; any other action returns
            // false so default handling runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Created with the activity's instance fields on the main thread, so messages from the
     * services are handled on the main thread.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // image upload progress
                case 3:
                    // Code 3 reports image upload progress, with the image number in arg1.
                    updateProgressWithHandler(msg.arg1);
                    break;

                // product inserted
                case 4:
                    final Bundle data = msg.getData();
                    // Code 4 carries the product as JSON under "productInserted". A missing bundle
                    // or key is treated as a failed insertion.
                    if (data != null && data.containsKey("productInserted")) {
                        final ProductInserted inserted = ProductInserted.fromJSON(data.getString("productInserted"));
                        onProductInsertionEnded(inserted);
                    } else {
                        onProductInsertionEnded(null);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
