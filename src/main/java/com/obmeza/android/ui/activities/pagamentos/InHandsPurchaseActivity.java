/*
 * Shows a hand-delivered purchase to either the buyer or the seller, and lets them open a chat,
 * confirm they received the item, or reject it. onCreate reads the Purchase, the Products and the
 * seller flag from the launch Intent, then fills one layout in a buyer, seller or refunded-seller
 * variant. Clicks go through onClickEvent, which sends a tracking event and then either starts a
 * request on the shared HttpRequestManager or opens another screen for a result. Replies arrive in
 * onHttpResponse and onActivityResult. A confirmed receipt opens ReviewDialog, whose rating is
 * saved against the product that ParseProductQuery loads, and then the screen closes.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogDismissCallback;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.DialogSubmitCallback;
import com.obmeza.android.dialog.ReviewDialog;
import com.obmeza.android.dialog.pagamentos.seller.DialogError;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.PurchaseStatus;
import com.obmeza.android.network.HttpRequest;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.parse.ParseProductQuery;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.chat.MessagesActivity;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.ui.effect.RoundedCornerTransformation;
import com.obmeza.android.ui.handlers.PicassoImageCallback;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.EnumMap;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the review dialog (submit and dismiss), the product lookup and
 * both HTTP requests, so every asynchronous result comes back into this instance.
 */
public class InHandsPurchaseActivity extends AppCompatActivity
    implements DialogSubmitCallback, DialogDismissCallback, ParseProductQuery.ParseProductCallback,
    HttpRequestManager.HttpJsonResponseCallback {

  private static final String TAG = InHandsPurchaseActivity.class.getSimpleName();

  private static final String EXTRA_PURCHASE = "purchase";

  private static final String EXTRA_PRODUCT = "product";

  private static final String EXTRA_SELLER = "is-seller";

  /**
   * Bundle key under which onSaveInstanceState stores mReviewState for a recreated instance.
   */
  private static final String STATE_REVIEW = "review-requested";

  public static final int REQUEST_CODE_PURCHASE_STATUS_UPDATE = 1753;

  @InjectView(R.id.scroll_content) View mScrollContentView;

  @InjectView(R.id.viewgroup_hands_purchase) ViewGroup mViewGroup;

  @InjectView(R.id.image_hands_purchase_seller) ImageView mSellerImage;

  @InjectView(R.id.image_user_profile) ImageView mUserImage;

  @InjectView(R.id.image_product) ImageView mProductImage;

  @InjectView(R.id.text_hands_purchase_reject) TextView mRejectButton;

  @InjectView(R.id.text_hands_purchase_chat_buyer_msg) TextView mChatBuyerMsgText;

  /**
   * HttpRequestManager is a shared instance, so a request it runs can outlive this activity;
   * onStart and onClickEvent rely on this when they check for in-flight requests.
   */
  private final HttpRequestManager mHttpManager = HttpRequestManager.getInstance();

  private DialogLoading mLoadingDialog;

  /**
   * One map reused by every tracking event; each send method clears it first so keys from an
   * earlier event never leak into the next one.
   */
  private final EnumMap<TrackingEventParamKey, String> mEventProperties =
      new EnumMap<>(TrackingEventParamKey.class);

  /**
   * Becomes true once a rating is submitted and is saved across recreation, so a rebuilt instance
   * finishes at once instead of showing the purchase again.
   */
  private boolean mReviewState;

  /**
   * Held from onSubmit until onProductFound, because the dialog is already dismissed by the time
   * the product query returns.
   */
  private String mBuyerReview;

  private int mSellerRating;

  /**
   * Kept so onDestroy can detach this activity from a query that is still running.
   */
  private ParseProductQuery mParseProductQuery;

  /**
   * Both objects travel as Serializable extras, and the screen reads them back from the Intent
   * each time it needs them instead of caching them in fields.
   */
  public static Intent getStartIntent(Context context, @NonNull Purchase purchase,
                                      @NonNull Products product, boolean isSeller) {
    Intent intent = new Intent(context, InHandsPurchaseActivity.class);
    intent.putExtra(EXTRA_PURCHASE, purchase);
    intent.putExtra(EXTRA_PRODUCT, product);
    intent.putExtra(EXTRA_SELLER, isSeller);
    return intent;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_hands_purchase);
    ButterKnife.inject(this);

    // The purchase is read before the toolbar is set up because the first screen event and the
    // title both depend on its status.
    Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
    sendScreenEvent(purchase);

    Toolbar toolbar = ButterKnife.findById(InHandsPurchaseActivity.this, R.id.toolbar_actionbar);
    toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
    setSupportActionBar(toolbar);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (isSellerView()) {
        // On the seller side, a refunded purchase gets its own title; every other status shares
        // the second title.
        actionBar.setTitle(purchase.purchaseStatus == PurchaseStatus.REFUNDED ?
            R.string.title_action_bar_purchases3 :
            R.string.title_action_bar_purchases2);
      } else {
        actionBar.setTitle(R.string.title_action_bar_purchases);
      }
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
    mLoadingDialog.setCancelable(false);

    // Hidden by default; only showSellerLayout makes it visible, and only for a refunded purchase.
    mChatBuyerMsgText.setVisibility(View.GONE);

    TextView titleText = ButterKnife.findById(this, R.id.text_hands_purchase_title);
    TextView warningText = ButterKnife.findById(this, R.id.text_hands_purchase_warning);
    // Looked up inside the scroll content rather than the whole window.
    Button sellerChatButton =
        ButterKnife.findById(mScrollContentView, R.id.button_hands_purchase_chat);
    if (isSellerView()) {
      titleText.setText(purchase.purchaseStatus == PurchaseStatus.REFUNDED ?
          getString(R.string.hands_purchase_title3, purchase.buyer.getName()) :
          getString(R.string.hands_purchase_title2));
      showSellerLayout(purchase, titleText, warningText, sellerChatButton);
    } else {
      titleText.setText(R.string.hands_purchase_title);
      // findById on mViewGroup's own id returns that same group, so the buyer view simply removes
      // its padding.
      ButterKnife.findById(this, mViewGroup.getId()).setPadding(0, 0, 0, 0);
      sellerChatButton.setVisibility(View.GONE);
    }

    showUsersInfo(purchase);

    Products product = (Products) getIntent().getSerializableExtra(EXTRA_PRODUCT);
    showProductInfo(product);

    String warning = getString(R.string.hands_purchase_warning);
    String warning2 = getString
        (isSellerView() ? R.string.hands_purchase_warning_msg2 : R.string.hands_purchase_warning_msg);
    // Builds a two-part label: the warning word in bold pink, then the message in grey, which
    // Html.fromHtml turns into styled text.
    String warningTextSource =
        String.format("<font color='#ff0073'><b>%1$s </b></font>" +
                          "<font color='#4A4A4A'>%2$s</font>", warning, warning2);
    warningText.setText(Html.fromHtml(warningTextSource));

    // If a rating had already been submitted before recreation, nothing is left to do here, so the
    // activity closes right after being rebuilt.
    if (savedInstanceState != null) {
      mReviewState = savedInstanceState.getBoolean(STATE_REVIEW);
      if (mReviewState) {
        finish();
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // onStop hides the loading dialog, so on return it is shown again while either request is
    // still running. The request ids are the fixed strings that each request is created with, not
    // the formatted URL.
    if (mHttpManager.isRequestInProgress("http://chat.shop.example/v1/api/chat/") ||
        mHttpManager.isRequestInProgress("https://carrinho.shop.example/api/shipping/tracking/%s/received/pin")) {
      showProgress();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean consume;

    switch (id) {
      case android.R.id.home:
        finish();
        consume = true;
        break;
      default:
        consume = super.onOptionsItemSelected(item);
    }

    return consume;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // These request codes match the ones passed to startActivityForResult in
    // showPurchaseRejectionScreen and showReceivedSignScreen.
    switch (requestCode) {
      // Purchase rejection screen
      case 173:
        if (resultCode == RESULT_OK) {
          // After a completed rejection, the caller is told the purchase changed and this screen
          // closes.
          setResult(RESULT_OK);
          finish();
        }
        break;
      // Received sign screen
      case 1222:
        if (resultCode == RESULT_OK) {
          // RESULT_OK is set before the review dialog opens, so the caller sees success whether
          // the user rates or dismisses.
          setResult(RESULT_OK);
          Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
          showReviewDialog(purchase);
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onSubmit(@NonNull DialogFragment dialog) {
    // ReviewDialog is the only dialog this screen registers for these callbacks, so the cast
    // holds.
    ReviewDialog reviewDialog = (ReviewDialog) dialog;
    mSellerRating = reviewDialog.getRating();
    mBuyerReview = reviewDialog.getReview();
    // The dismiss callback is cleared first; otherwise dismiss() would reach onDismiss and finish
    // the activity before the rating could be saved.
    reviewDialog.setDialogDismissCallback(null);
    reviewDialog.dismiss();

    showProgress();

    Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
    mParseProductQuery = new ParseProductQuery();
    mParseProductQuery.registerCallback(this);
    // The rating is saved only after this lookup returns the product's ParseObject, in
    // onProductFound.
    mParseProductQuery.execute(purchase.getProductId());

    // Make sure we mark the review just after submitting a rating, because when the dialog is closed
    // we will exit this screen.
    mReviewState = true;
  }

  @Override
  public void onDismiss(@NonNull String tag) {
    // The user doesn't want to submit a rating
    finish();
  }

  @Override
  public void onProductQueryFailed() {
    // If the product cannot be loaded, the rating is dropped and the screen still closes.
    hideProgress();
    // Ignore this failure
    finish();
  }

  @Override
  public void onProductFound(@NonNull ParseObject productParseObject) {
    hideProgress();
    // saveReview queues the save with saveEventually, so finishing right after does not wait on
    // the network.
    saveReview(productParseObject, mSellerRating, mBuyerReview);
    finish();
  }

  @Override
  public void onHttpResponse(int statusCode, @Nullable JSONObject responseBody,
                             @NonNull HttpRequest request) {
    // Dispatches on the id string given as the third HttpRequest argument, not on the URL that was
    // actually called.
    switch (request.getRequestId()) {
      case "http://chat.shop.example/v1/api/chat/":
        // Esconde progress
        hideProgress();
        // The chat opens only when isSuccessStatus accepts the code and a body exists. A body
        // without "objectId" throws JSONException and shows a snackbar with a different code.
        if (HttpRequestManager.isSuccessStatus(statusCode) && responseBody != null) {
          try {
            String objectId = responseBody.getString("objectId");
            Products product = (Products) getIntent().getSerializableExtra(EXTRA_PRODUCT);
            showChatScreen(product, objectId);
          } catch (JSONException e) {
            // Este tipo de erro não deveria acontecer em condições normais!
            Log.v(TAG, String.format("Corpo da resposta não está conforme esperado - endpoint: %1$s, message: %2$s",
                                     request.getTag(), e.getMessage()));
            showErrorMessage("86");
          }
        } else {
          showErrorMessage("80");
        }
        break;
      // A pin reply carries "code", which is handed to the received-sign screen; failures here use
      // a dialog rather than a snackbar.
      case "https://carrinho.shop.example/api/shipping/tracking/%s/received/pin":
        hideProgress();
        if (HttpRequestManager.isSuccessStatus(statusCode) && responseBody != null) {
          try {
            String code = responseBody.getString("code");
            showReceivedSignScreen(code);
          } catch (JSONException e) {
            // Este tipo de erro não deveria acontecer em condições normais!
            Log.v(TAG, String.format("Corpo da resposta não está conforme esperado - " +
                                         "endpoint: %1$s, message: %2$s", request.getTag(),
                                     e.getMessage()));
            showErrorDialog("121");
          }
        } else {
          showErrorDialog("98");
        }
        break;
    }
  }

  public void showProgress() {
    // The null check covers calls made before onCreate has created the dialog.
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
  protected void onSaveInstanceState(Bundle outState) {
    // Saves the review flag so onCreate can finish a recreated instance.
    outState.putBoolean(STATE_REVIEW, mReviewState);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Image loads are cancelled only when the activity is really closing, not on a temporary
    // pause.
    if (isFinishing()) {
      Picasso.with(InHandsPurchaseActivity.this).cancelRequest(mProductImage);
      Picasso.with(InHandsPurchaseActivity.this).cancelRequest(mSellerImage);
      Picasso.with(InHandsPurchaseActivity.this).cancelRequest(mUserImage);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The loading dialog is always hidden when the screen stops; onStart shows it again if a
    // request is still pending.
    hideProgress();
  }

  @Override
  protected void onDestroy() {
    // Unregisters this screen from both request ids and from the product query, so results that
    // arrive later are not delivered to a destroyed activity.
    mHttpManager.unregisterCallback("http://chat.shop.example/v1/api/chat/");
    mHttpManager.unregisterCallback("https://carrinho.shop.example/api/shipping/tracking/%s/received/pin");
    if (mParseProductQuery != null) {
      mParseProductQuery.registerCallback(null);
    }
    super.onDestroy();
  }

  @OnClick({R.id.action_chat, R.id.button_hands_purchase_caught, R.id.text_hands_purchase_reject})
  public void onClickEvent(View v) {
    // The purchase is re-read from the Intent on every click.
    Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);

    switch (v.getId()) {
      case R.id.action_chat:
      // button_hands_purchase_chat is not bound by the @OnClick annotation; it reaches this method
      // through the listener set in showSellerLayout. The in-progress check turns a second tap
      // into a no-op while a chat request is already running.
      case R.id.button_hands_purchase_chat:
        if (!mHttpManager.isRequestInProgress("http://chat.shop.example/v1/api/chat/")) {
          sendChatEvent(purchase, v.getId());
          requestChatCreation(purchase);
        }
        break;
      case R.id.button_hands_purchase_caught:
        if (!mHttpManager
            .isRequestInProgress("https://carrinho.shop.example/api/shipping/tracking/%s/received/pin")) {
          sendCaughtEvent(purchase);
          requestPurchasePinCreation(purchase);
        }
        break;
      case R.id.text_hands_purchase_reject:
        // Rejection has no request guard; it opens PurchaseRejectionActivity with request code
        // 173.
        sendRejectionEvent(purchase);
        showPurchaseRejectionScreen(purchase);
        break;
    }
  }

  private void sendScreenEvent(Purchase purchase) {
    mEventProperties.clear();
    putBaseEventProperties(purchase);
    // A refunded purchase logs the sale-cancel screen event; every other status logs the purchase
    // screen event.
    TrackingEvent event = purchase.purchaseStatus == PurchaseStatus.REFUNDED ?
        TrackingEvent.PAYMENTS_SALE_CANCEL_SCREEN :
        TrackingEvent.PAYMENTS_PURCHASE_SCREEN;
    TrackerHelper.trackEvent(this, event, mEventProperties);
  }

  private boolean isSellerView() {
    // A missing extra defaults to false, which means the buyer view.
    return getIntent().getBooleanExtra(EXTRA_SELLER, false);
  }

  private void showSellerLayout(Purchase purchase, TextView titleText, TextView warningText,
                                Button sellerChatButton) {
    // Refunded: the cancel layout replaces the users row, the warning is hidden, and a message
    // naming the buyer is shown. Otherwise the warning is pushed down by 64 times the truncated
    // density. For example, density 2.0 gives 128 px, and density 1.5 truncates to 1 and gives 64
    // px.
    if (purchase.purchaseStatus == PurchaseStatus.REFUNDED) {
      showCancelMessage(titleText);
      warningText.setVisibility(View.GONE);
      mChatBuyerMsgText
          .setText(getString(R.string.hands_purchase_chat_buyer_msg, purchase.buyer.getName()));
      mChatBuyerMsgText.setVisibility(View.VISIBLE);
    } else {
      Float density = getResources().getDisplayMetrics().density;
      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) warningText.getLayoutParams();
      layoutParams
          .setMargins(layoutParams.leftMargin, Math.round(64 * density), layoutParams.rightMargin, 0);
    }

    ViewGroup buttonsViewGroup =
        ButterKnife.findById(InHandsPurchaseActivity.this, R.id.viewgroup_hands_purchase_buttons);
    // The seller never sees the buyer's action buttons or the reject link; a single chat button is
    // left, labelled by refund status.
    buttonsViewGroup.setVisibility(View.GONE);
    mRejectButton.setVisibility(View.GONE);
    sellerChatButton.setText(purchase.purchaseStatus == PurchaseStatus.REFUNDED ?
        R.string.hands_purchase_open_chat :
        R.string.hands_purchase_settle_delivery);
    // The listener is set by hand because this button is not in the @OnClick id list.
    sellerChatButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickEvent(v);
      }
    });
  }

  private void showCancelMessage(TextView titleText) {
    ((ViewGroup) ButterKnife
        .findById(InHandsPurchaseActivity.this, R.id.viewgroup_hands_purchase_users))
        .setVisibility(View.GONE);
    ViewGroup productViewGroup =
        ButterKnife.findById(InHandsPurchaseActivity.this, R.id.viewgroup_hands_purchase_product);
    RelativeLayout.LayoutParams productLayoutParams =
        (RelativeLayout.LayoutParams) productViewGroup.getLayoutParams();

    productLayoutParams.addRule(RelativeLayout.BELOW, R.id.text_hands_purchase_title);

    ImageView pigImageView = new ImageView(this);
    // The id must be set before the title's BELOW rule below refers to pigImageView.getId().
    pigImageView.setId(R.id.icon_obmeza);
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    layoutParams
        .setMargins(0, getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin), 0,
                    0);
    pigImageView.setLayoutParams(layoutParams);
    pigImageView.setImageResource(R.drawable.img_pig_dead);
    mViewGroup.addView(pigImageView);

    RelativeLayout.LayoutParams titleLayoutParams =
        (RelativeLayout.LayoutParams) titleText.getLayoutParams();
    titleLayoutParams.addRule(RelativeLayout.BELOW, pigImageView.getId());
    titleLayoutParams
        .setMargins(titleLayoutParams.leftMargin, getResources().getDimensionPixelSize(R.dimen.dp24),
                    titleLayoutParams.rightMargin, titleLayoutParams.bottomMargin);
  }

  private void showUsersInfo(Purchase purchase) {
    // In the seller view, the second slot shows the buyer and the first slot is labelled "you". In
    // the buyer view, the first slot shows the seller's name and the second shows the current
    // user. The first avatar is always the seller's.
    String userName = isSellerView() ? getString(R.string.you) : purchase.seller.getName();
    String user2Id =
        isSellerView() ? purchase.buyer.getUserId() : ParseUser.getCurrentUser().getObjectId();
    String user2Name = isSellerView() ? purchase.buyer.getName() : getString(R.string.you);

    // Set seller profile image at Views.id.image_hands_purchase_seller
    String userImageUrl = String.format("http://api.shop.example/v1/api/user/%s/avatar",
                                        purchase.seller.getUserId());
    Picasso.with(InHandsPurchaseActivity.this).load(userImageUrl).transform(new CircleTransform())
        .into(mSellerImage, new PicassoImageCallback(this, R.id.progress_hands_purchase_1));

    TextView userNameText = ButterKnife.findById(this, R.id.text_hands_purchase_user);
    userNameText.setText(userName);

    // Set buyer profile image at Views.id.image_user_profile
    String user2ImageUrl = String.format("http://api.shop.example/v1/api/user/%s/avatar", user2Id);
    Picasso.with(InHandsPurchaseActivity.this).load(user2ImageUrl).transform(new CircleTransform())
        .into(mUserImage, new PicassoImageCallback(this, R.id.progress_hands_purchase_2));

    TextView user2NameText = ButterKnife.findById(this, R.id.text_hands_purchase_user2);
    user2NameText.setText(user2Name);
  }

  private void showProductInfo(Products product) {
    // Set product preview image at Views.id.image_product
    Float density = getResources().getDisplayMetrics().density;
    // The corner radius scales with the density; for example, density 3.0 gives 18 px.
    int imageCornerRadius = Math.round(6 * density);
    // Only the first product image is shown, so the product must have at least one image, or
    // get(0) throws.
    String urlImage = StringsUtil.proxyImageURL(product.getImages().get(0), 300);
    Picasso.with(InHandsPurchaseActivity.this).load(urlImage).fit().centerCrop()
        .transform(new RoundedCornerTransformation(imageCornerRadius, 0))
        .into(mProductImage, new PicassoImageCallback(this, R.id.progress));

    TextView productNameText = ButterKnife.findById(this, R.id.text_product_name);
    productNameText.setText(product.getName());

    TextView productPriceText = ButterKnife.findById(this, R.id.text_product_price);
    productPriceText.setText(String.format("R$ %s", product.getPrice()));

    TextView productDescText = ButterKnife.findById(this, R.id.text_product_description);
    // The description must be non-null, since trim() is called on it.
    productDescText.setText(product.getDescription().trim());
  }

  private void showReviewDialog(Purchase purchase) {
    ReviewDialog reviewDialog = ReviewDialog.newInstance(purchase, true);
    // Back and outside touches cannot close the dialog, so it ends only through onSubmit or
    // onDismiss.
    reviewDialog.setCancelable(false);
    reviewDialog.setDialogDismissCallback(this);
    reviewDialog.show(getFragmentManager(), ReviewDialog.TAG);
  }

  private static void saveReview(ParseObject product, int rating, String comment) {
    ParseObject reviewObject = ParseObject.create("Review");
    reviewObject.put("platform", "android");
    // The review targets the product owner stored in the product's "user" field, and the current
    // user is the reviewer.
    reviewObject.put("target", product.getParseObject("user"));
    reviewObject.put("reviewer", ParseUser.getCurrentUser());
    reviewObject.put("product", product);
    reviewObject.put("rating", rating);
    reviewObject.put("comment", comment);
    reviewObject.put("type", 2);
    reviewObject.put("processed", false);
    // saveEventually queues the object and saves it when a connection allows, which is why callers
    // can finish immediately afterwards.
    reviewObject.saveEventually();
  }

  private void showChatScreen(Products product, String objectId) {
    Intent chatIntent = new Intent(this, MessagesActivity.class);
    chatIntent.putExtra("conversationId", objectId);
    chatIntent.putExtra("productName", product.getName());
    chatIntent.putExtra("productId", product.getObjectId());
    chatIntent.putExtra("userFrom", true);
    // The chat recipient is the product's owner, passed under two keys.
    chatIntent.putExtra("user_to_objectId", product.getUserId());
    chatIntent.putExtra("toId", product.getUserId());
    chatIntent.putExtra("userTo", false);
    chatIntent.putExtra("productPrice", product.getPrice());
    chatIntent.putExtra(TrackingEventParamKey.CATEGORY_ID.toString(), product.getCategory().getId());
    startActivity(chatIntent);
  }

  private void showErrorMessage(@Nullable String errorCode) {
    // The error code is appended in parentheses to the general error text.
    Snackbar.make(mScrollContentView, getString(R.string.error_general_code, " (código" + errorCode + ")"),
                  Snackbar.LENGTH_LONG).show();
  }

  private void showErrorDialog(String errorCode) {
    DialogError errorDialog = new DialogError(this, getString(R.string.title_action_bar_purchases),
                                              getString
                                                  (R.string.error_general_code, " (código" + errorCode + ")"),
                                              null);
    errorDialog.show();
  }

  private void showReceivedSignScreen(String code) {
    Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
    Intent intent = ReceivedSignActivity.getStartIntent(this, purchase, code);
    // The result comes back in onActivityResult under code 1222.
    startActivityForResult(intent, 1222);
  }

  private void putBaseEventProperties(Purchase purchase) {
    mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
    mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
    mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
    mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
    mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
    mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));
    // Uses the purchase's own seller fee when it is present, truncated to an int; otherwise it
    // uses the global fee. For example, a seller fee of 7.9 reports 7.
    int feeValue = purchase.sellerFee != null ? purchase.sellerFee.intValue() : purchase.globalFee;
    mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(feeValue));
    // Fixed delivery flags: this screen always reports hand delivery and never postal delivery.
    mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(true));
    mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(false));
  }

  private void sendChatEvent(Purchase purchase, @IdRes int buttonResId) {
    mEventProperties.clear();
    putBaseEventProperties(purchase);
    TrackingEvent event;
    // The seller's chat button logs either the cancel-chat event or the chat-seller event,
    // depending on refund status; the toolbar chat action always logs the chat-buyer event.
    if (buttonResId == R.id.button_hands_purchase_chat) {
      event = purchase.purchaseStatus == PurchaseStatus.REFUNDED ?
          TrackingEvent.PAYMENTS_SALE_CANCEL_CHAT :
          TrackingEvent.PAYMENTS_CHAT_SELLER;
    } else {
      event = TrackingEvent.PAYMENTS_CHAT_BUYER;
    }
    TrackerHelper.trackEvent(this, event, mEventProperties);
  }

  private void requestChatCreation(Purchase purchase) {
    // The progress dialog shown here is dismissed in onHttpResponse when the reply arrives.
    showProgress();

    String conversation =
        MessagesActivity.getConversation(purchase.seller.getUserId(), purchase.getProductId(),
                                         purchase.buyer.getUserId());
    String url = "https://chat.shop.example/v1/api/chat/create";
    HttpRequest chatCreationRequest = new HttpRequest("POST", url,
                                                      "http://chat.shop.example/v1/api/chat/");
    chatCreationRequest.setBody(conversation);
    chatCreationRequest.setTag("chat/create");
    mHttpManager.executeRequest(this, chatCreationRequest, this);
  }

  private void sendCaughtEvent(Purchase purchase) {
    mEventProperties.clear();
    putBaseEventProperties(purchase);
    TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_PURCHASE_CAUGHT, mEventProperties);
  }

  private void requestPurchasePinCreation(Purchase purchase) {
    showProgress();

    // The URL is filled in with the purchase id, but the request keeps the unformatted template as
    // its id, so in-progress checks and callback lookups match for any purchase.
    String url = String.format("https://carrinho.shop.example/api/shipping/tracking/%s/received/pin",
                               purchase.purchaseId);
    HashMap<String, String> requestParams = new HashMap<>();
    requestParams.put("userId", ParseUser.getCurrentUser().getObjectId());
    CurrentUserLocation location = ObmezaApplication.getCachedLocation();
    // Coordinates are sent only when a cached location exists; otherwise the request carries just
    // the user id.
    if (location != null) {
      requestParams.put("latitude", String.valueOf(location.getLatitude()));
      requestParams.put("longitude", String.valueOf(location.getLongitude()));
    }
    HttpRequest caughtRequest = new HttpRequest("POST", url,
                                                "https://carrinho.shop.example/api/shipping/tracking/%s/received/pin");
    caughtRequest.setParameters(requestParams);
    caughtRequest.setTag("received/pin");
    mHttpManager.executeRequest(this, caughtRequest, this);
  }

  private void sendRejectionEvent(Purchase purchase) {
    mEventProperties.clear();
    putBaseEventProperties(purchase);
    TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_PURCHASE_REJECTION_START, mEventProperties);
  }

  private void showPurchaseRejectionScreen(Purchase purchase) {
    Intent intent = PurchaseRejectionActivity.getStartIntent(this, purchase);
    startActivityForResult(intent, 173);
  }
}
