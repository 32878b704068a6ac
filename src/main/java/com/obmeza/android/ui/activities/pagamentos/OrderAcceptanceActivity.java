/*
 * Shows a seller one sale (buyer avatar and name, product, price, fees, delivery mode and seller
 * amount) and lets them accept or reject it. The Purchase and a Products copy arrive in the start
 * intent, and each method reads them back from the intent rather than keeping them in fields.
 * Accept and reject send POST requests through the shared HttpRequestManager, and onHttpResponse
 * routes each reply by its request id. A success stores mSaleState, sets RESULT_OK and shows a
 * DialogSucess. For hand delivery, dismissing the accept dialog creates a chat and opens
 * MessagesActivity. mSaleState is saved across recreation so the result dialog can be shown again.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.amplitude.api.Revenue;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.pagamentos.seller.DialogSucess;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.PurchaseStatus;
import com.obmeza.android.network.HttpRequest;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.chat.MessagesActivity;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.ui.effect.RoundedCornerTransformation;
import com.obmeza.android.ui.handlers.PicassoImageCallback;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.EnumMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAcceptanceActivity extends AppCompatActivity implements HttpRequestManager.HttpJsonResponseCallback {

    /**
     * Bundle key under which onSaveInstanceState stores mSaleState and onCreate reads it back.
     */
    private static final String STATE_SALE = "sale";

	private static final String TAG = OrderAcceptanceActivity.class.getSimpleName();

	/**
	 * The only values mSaleState takes; the switch in onCreate compares against these literals.
	 */
	private static final String REJECTED_STATE = "sale-rejected";
    private static final String ACCEPTED_STATE = "sale-accepted";

	private static final String EXTRA_PURCHASE = "purchase";
	private static final String EXTRA_PRODUCT = "product";

	// Request ids are the unformatted URL templates
	private static final String ID_PURCHASE_ACCEPT_NOT = "https://cart.market.example/api/purchase/%s/accept/not";
	private static final String ID_PURCHASE_ACCEPT_OK = "https://cart.market.example/api/purchase/%s/accept/ok";
	/**
	 * Used only as the request id for matching replies; the request itself goes to
	 * URL_CHAT_CREATE.
	 */
	private static final String ID_CHAT_CREATE = "https://chat.market.example/v1/api/chat/";
	private static final String URL_CHAT_CREATE = "https://chat.market.example/v1/api/chat/create";
	private static final String METHOD_POST = "POST";

	@InjectView(R.id.image_user_profile) ImageView mBuyerImage;
	@InjectView(R.id.text_user_name) TextView mBuyerNameText;
	@InjectView(R.id.image_product) ImageView mProductImage;
	@InjectView(R.id.view_order_accept_fee_trace) View mGlobalFeeTrace;
	@InjectView(R.id.action_done) Button mDoneButton;

	/**
	 * Shared by every tracking method. Each one clears it before filling, so keys from an earlier
	 * event never leak into the next.
	 */
	private final EnumMap<TrackingEventParamKey, String> mEventProperties = new EnumMap<>(TrackingEventParamKey.class);
	/**
	 * A process-wide singleton, so a request started before a rotation can still be reported as in
	 * progress when the new instance runs onStart.
	 */
	private final HttpRequestManager mHttpManager = HttpRequestManager.getInstance();
	private DialogLoading mLoadingDialog;
	private DialogSucess mSuccessDialog;

	/**
	 * Stays null until an accept or reject succeeds. A non-null value means the result dialog must
	 * be shown again after recreation.
	 */
	private String mSaleState;

	/**
	 * Puts both extras that onCreate reads. The product extra is a Products built from
	 * purchase.product, so the caller only has to supply the Purchase.
	 */
	public static Intent getStartIntent(Context context, @NonNull Purchase purchase) {
		Intent intent = new Intent(context, OrderAcceptanceActivity.class);
		intent.putExtra(EXTRA_PURCHASE, purchase);
		intent.putExtra(EXTRA_PRODUCT, Products.toProductsModel(purchase.product));
		return intent;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_acceptance);
		ButterKnife.inject(this);

		// Both extras must be present; purchase is dereferenced right away, and product is
		// dereferenced in showProductInfo.
		Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
		Products product = (Products) getIntent().getSerializableExtra(EXTRA_PRODUCT);

		Toolbar toolbar = (Toolbar) ButterKnife.findById(this, R.id.toolbar_actionbar);
		toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(purchase.purchaseStatus == PurchaseStatus.DONE ? R.string.title_action_bar_order_accept2 : R.string.title_action_bar_order_accept);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
		mLoadingDialog.setCancelable(false);

		// The fee trace stays hidden unless showPurchaseValues finds a distinct seller fee. The
		// done button stays hidden unless the sale is already DONE.
		mGlobalFeeTrace.setVisibility(View.INVISIBLE);
		mDoneButton.setVisibility(View.GONE);

		sendScreenEvent(purchase, product);

		showBuyerInfo(purchase);
		showProductInfo(product);
		showPurchaseValues(purchase, product.price);

        // Underline the help link
        Button faq = (Button) ButterKnife.findById(this, R.id.faq);
        faq.setPaintFlags(faq.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView actionMsg = (TextView) ButterKnife.findById(this, R.id.text_order_accept_balloon);
		TextView tittleMsg = (TextView) ButterKnife.findById(this, R.id.text_order_accept_msg);
		// For a DONE sale the accept and reject group is made INVISIBLE, which keeps its layout
		// space, and the done button replaces it.
		if (purchase.purchaseStatus == PurchaseStatus.DONE) {
			actionMsg.setText(R.string.order_accept_product_received);
			tittleMsg.setText(R.string.order_accept_payment_msg_done);
			((ViewGroup) ButterKnife.findById(this, R.id.viewgroup_order_accept_buttons)).setVisibility(View.INVISIBLE);
			mDoneButton.setVisibility(View.VISIBLE);
		} else {
			tittleMsg.setText(getString(R.string.order_accept_payment_msg, purchase.buyer.getName()));
		}
		// A saved sale state means a request already succeeded before recreation. RESULT_OK is set
		// again and the matching dialog reopened; an unrecognised value just finishes.
		if (savedInstanceState != null) {
			mSaleState = savedInstanceState.getString(STATE_SALE);
			if (mSaleState != null) {
				setResult(Activity.RESULT_OK);
				switch (mSaleState) {
					case ACCEPTED_STATE:
						// Only the accepted dialog gets SuccessDialogDismissAction, so dismissing
						// it continues to finish or to chat creation.
						showMessageDialogDialog(getString(R.string.order_accept_success_title), getSuccessMessage(), new SuccessDialogDismissAction());
						break;
					case REJECTED_STATE:
						showMessageDialogDialog(getString(R.string.order_reject_success_title), getString(R.string.order_reject_success_msg), null);
						break;
					default:
						finish();
						break;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If any of the three requests is still running, for example after a rotation, the loading
		// dialog comes back up; the matching onHttpResponse case hides it.
		if (mHttpManager.isRequestInProgress(ID_PURCHASE_ACCEPT_NOT)
				|| mHttpManager.isRequestInProgress(ID_PURCHASE_ACCEPT_OK)
				|| mHttpManager.isRequestInProgress(ID_CHAT_CREATE))
			showProgress();
		// Shows the result dialog again after onStop dismissed it. This only applies once a
		// request has succeeded.
		if (mSaleState != null && mSuccessDialog != null && !mSuccessDialog.isShowing()) {
			if (ACCEPTED_STATE.equals(mSaleState))
				mSuccessDialog.setOnDismissListener(new SuccessDialogDismissAction());
			mSuccessDialog.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean consume;
		switch (item.getItemId()) {
			case android.R.id.home:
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
	public void onHttpResponse(int statusCode, @Nullable JSONObject responseBody,
	                           @NonNull HttpRequest request) {
		// Request ids are the unformatted templates, so replies for any purchase id land in the
		// same case.
		switch (request.getRequestId()) {
			case ID_PURCHASE_ACCEPT_NOT:
				hideProgress();
				if (HttpRequestManager.isSuccessStatus(statusCode)) {
                    mSaleState = REJECTED_STATE;
					showMessageDialogDialog(getString(R.string.order_reject_success_title), getString(R.string.order_reject_success_msg),
							null);
					setResult(Activity.RESULT_OK);
				} else {
					// Failure leaves mSaleState null and the buttons usable, so the seller can try
					// again.
					showErrorMessage("255");
				}
				break;
			case ID_PURCHASE_ACCEPT_OK:
				hideProgress();
				if (HttpRequestManager.isSuccessStatus(statusCode)) {
					mSaleState = ACCEPTED_STATE;
					// Read from the intent again because no field holds the purchase.
					Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
					sendRevenueEvent(purchase);
					showMessageDialogDialog(getString(R.string.order_accept_success_title), getSuccessMessage(), new SuccessDialogDismissAction());
					setResult(Activity.RESULT_OK);
				} else {
					showErrorMessage("258");
				}
				break;
			case ID_CHAT_CREATE:
				hideProgress();
				// The chat screen opens only when the status is a success and the body has an
				// objectId. A JSONException is only logged.
				if (HttpRequestManager.isSuccessStatus(statusCode) && responseBody != null) {
					try {
						String conversationId = responseBody.getString("objectId");

						Products product = (Products) getIntent().getSerializableExtra(EXTRA_PRODUCT);

						showChatScreen(product, conversationId);
					} catch (JSONException e) {
						Log.d(TAG, String.format("Corpo da resposta não está conforme esperado - endpoint: %1$s, message: %2$s", "chat/create", e.getMessage()));
					}
				}
				// Runs for every chat-create reply, successful or not, ending this screen.
				finish();
				break;

		}
	}

	/**
	 * The null checks cover calls made before onCreate has created the dialog.
	 */
	public void showProgress() {
		if (mLoadingDialog != null)
			mLoadingDialog.show();
	}

	public void hideProgress() {
		if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores null when nothing has succeeded, and onCreate then skips the restore branch.
		outState.putString(STATE_SALE, mSaleState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Image loads are cancelled only when the activity is finishing, not on a plain pause.
		if (isFinishing()) {
			Picasso.with(this).cancelRequest(mBuyerImage);
			Picasso.with(this).cancelRequest(mProductImage);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both dialogs come down while the activity is stopped; onStart brings the success dialog
		// back when mSaleState is set.
		hideProgress();
		if (mSuccessDialog != null) {
			mSuccessDialog.setOnDismissListener(null);
			mSuccessDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters this screen by each request id, so replies that arrive after destruction are
		// not routed to it.
		mHttpManager.unregisterCallback(ID_PURCHASE_ACCEPT_NOT);
		mHttpManager.unregisterCallback(ID_PURCHASE_ACCEPT_OK);
		mHttpManager.unregisterCallback(ID_CHAT_CREATE);
		super.onDestroy();
	}

	/**
	 * One handler serves four buttons and branches on the clicked view's id.
	 */
	@OnClick({R.id.action_reject,R.id.action_accept,R.id.action_done,R.id.faq})
	public void onClickEvent(View v) {
		// Declared final so the anonymous confirmation listener can capture it.
		final Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
		switch (v.getId()) {
			case R.id.faq:
				Intent intent = WebViewActivity.getHelpCenterPageStartedIntent(this, "articles/115006538847-O-app-%C3%A9-gratuito-","sale-accept");
				startActivity(intent);
				break;
			// Reject asks for confirmation first. Tracking and the request run only from the
			// positive button.
			case R.id.action_reject:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Confirmação")
						.setMessage("Tem certeza que deseja rejeitar essa venda ?")
						.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								sendRejectButtonEvent(purchase);
								requestPurchaseRejection(purchase);
							}

						})
						.setNegativeButton("Não", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
						.show();

				break;
			case R.id.action_accept:
				// Taps are ignored while an accept request is running, which stops duplicate
				// accept posts.
				if (!mHttpManager.isRequestInProgress(ID_PURCHASE_ACCEPT_OK)) {
					sendAcceptButtonEvent(purchase);
					requestPurchaseAcceptance(purchase);
				}
				break;
			case R.id.action_done:
				finish();
				break;
		}
	}

	/**
	 * Builds the screen-view payload. The fee is sellerFee when set, otherwise globalFee:
	 * sellerFee null and globalFee 10 gives "10". The two delivery keys are always complementary
	 * values taken from purchase.delivery.
	 */
	private void sendScreenEvent(Purchase purchase, Products product) {
		mEventProperties.clear();
		mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
		mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
		// The category comes from the Products extra here, while the button events use
		// purchase.product.getCategoryId().
		mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(product.getCategory().getId()));
		mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
		mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
		mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));
		final int fee;
		if (purchase.sellerFee != null) {
			fee = purchase.sellerFee;
		} else {
			fee = purchase.globalFee;
		}
		mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
		mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(!purchase.delivery));
		mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(purchase.delivery));
		// A DONE sale logs the completed-sale screen event instead of the pending one.
		TrackerHelper.trackEvent(this, purchase.purchaseStatus == PurchaseStatus.DONE ? TrackingEvent.PAYMENTS_SALE_COMPLETE_SCREEN : TrackingEvent.PAYMENTS_SALE_SCREEN, mEventProperties);
	}

	private void showBuyerInfo(Purchase purchase) {
		// The avatar URL is built from the buyer's user id and cropped to a circle.
		String imageUrl = String.format("https://api.market.example/v1/api/user/%s/avatar", purchase.buyer.getUserId());
		Picasso.with(this)
				.load(imageUrl)
				.transform(new CircleTransform())
				.into(mBuyerImage);
		mBuyerNameText.setText(purchase.buyer.getName());
	}

	private void showProductInfo(Products product) {
		// The corner radius is 6dp, scaled by the display density and rounded to whole pixels.
		final Float density = getResources().getDisplayMetrics().density;

		// Only the first image is loaded, through the proxy at size 300. With no images the view
		// is left untouched.
		if (!product.getImages().isEmpty()) {
			String imageUrl = StringsUtil.proxyImageURL(product.getImages().get(0), 300);
			Picasso.with(this)
					.load(imageUrl)
					.fit()
					.centerCrop()
					.transform(new RoundedCornerTransformation(Math.round(6 * density), 0))
					.into(mProductImage, new PicassoImageCallback(this, R.id.progress));

		}

		TextView productNameText = (TextView) ButterKnife.findById(this, R.id.text_product_name);
		productNameText.setText(product.getName());

		TextView productDecsText = (TextView) ButterKnife.findById(this, R.id.text_product_description);
		productDecsText.setText(product.getDescription());

	}

	private void showPurchaseValues(Purchase purchase, String productPrice) {
		TextView productPriceText = (TextView) ButterKnife.findById(this, R.id.text_product_price);
		// ",00" is appended to the raw price string, so "150" is shown as "150,00" inside the
		// format string.
		productPriceText.setText(getString(R.string.format_price_string, productPrice+",00"));

		TextView globalFeeText = (TextView) ButterKnife.findById(this, R.id.text_global_fee);
		globalFeeText.setText(purchase.globalFeeText);

		String userFee = purchase.sellerFeeText;
		if (userFee != null) {
			// The seller fee row and trace appear only when sellerFeeText is set and differs from
			// globalFeeText.
			if (!userFee.equals(purchase.globalFeeText)) {
				TextView userFeeText = (TextView) ButterKnife.findById(this, R.id.text_user_fee);
				userFeeText.setText(userFee);
				mGlobalFeeTrace.setVisibility(View.VISIBLE);
			}
		}


		TextView shipmentLabelText = (TextView) ButterKnife.findById(this, R.id.text_order_accept_shipment_label);
		shipmentLabelText.setText(purchase.delivery ? R.string.order_accept_correios_shipment : R.string.in_hands);

		TextView shipmentText = (TextView) ButterKnife.findById(this, R.id.text_order_accept_shipment);
		// Correios delivery shows a fixed zero shipping cost; hand delivery shows the product's
		// city instead.
		shipmentText.setText(purchase.delivery ? "R$ 0,00" : purchase.product.getCity());

		// Formats amountForSeller as Brazilian currency, so 135.5 renders like R$ 135,50.
		Locale myLocale = new Locale("pt", "BR");
		NumberFormat df = NumberFormat.getCurrencyInstance(myLocale);

		TextView sellerAmountText = (TextView) ButterKnife.findById(this, R.id.text_purchase_seller_amount);
		sellerAmountText.setText(df.format(purchase.amountForSeller));
	}

	private void showErrorMessage(@Nullable String errorCode) {
		// Shown on the decor view, with the code appended in parentheses to the general error
		// text.
		Snackbar.make(getWindow().getDecorView(), getString(R.string.error_general_code, " (código" + errorCode + ")"), Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Same payload as the screen event, but logged as a reject and with the category taken from
	 * purchase.product.
	 */
	private void sendRejectButtonEvent(Purchase purchase) {
		mEventProperties.clear();
		mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
		mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
		mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
		mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
		mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
		mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));
		final int fee;
		if (purchase.sellerFee != null) {
			fee = purchase.sellerFee;
		} else {
			fee = purchase.globalFee;
		}
		mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
		mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(!purchase.delivery));
		mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(purchase.delivery));
		TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SALE_REJECT, mEventProperties);

	}

	private void requestPurchaseRejection(Purchase purchase) {
		showProgress();

		// The purchase id fills the template to form the URL, while the unformatted template stays
		// the request id.
		String url = String.format(ID_PURCHASE_ACCEPT_NOT, purchase.purchaseId);
		HttpRequest request = new HttpRequest(METHOD_POST, url,
				ID_PURCHASE_ACCEPT_NOT);
		request.setTag("purchase/accept/not");
		// The activity serves as both the context and the response callback.
		mHttpManager.executeRequest(this, request, this);
	}

	private void sendAcceptButtonEvent(Purchase purchase) {
		mEventProperties.clear();
		mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
		mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
		mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
		mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
		mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
		mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));
		final int fee;
		if (purchase.sellerFee != null) {
			fee = purchase.sellerFee;
		} else {
			fee = purchase.globalFee;
		}
		mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
		mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(!purchase.delivery));
		mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(purchase.delivery));
		TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_SALE_ACCEPT, mEventProperties);

	}

	private void requestPurchaseAcceptance(Purchase purchase) {
		showProgress();

		String url = String.format(ID_PURCHASE_ACCEPT_OK, purchase.purchaseId);
		HttpRequest request = new HttpRequest(METHOD_POST, url,
				ID_PURCHASE_ACCEPT_OK);
		request.setTag("purchase/accept/ok");
		mHttpManager.executeRequest(this, request, this);
	}

	private void sendRevenueEvent(Purchase purchase) {

		mEventProperties.clear();
		mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
		mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
		mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
		mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
		mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
		// Same fee rule as the other events. This payload carries no price or delivery keys.
		final int fee = purchase.sellerFee != null ? purchase.sellerFee : purchase.globalFee;
		mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));

		Revenue revenue = new Revenue();
		revenue.setQuantity(1);
		// The price is truncated to an int for both revenue and the Answers event.
		revenue.setPrice(purchase.product.getPrice().intValue());
		TrackerHelper.trackRevenue(revenue, mEventProperties);
		// The Answers purchase is logged only when Fabric is initialised, priced in BRL.
		if (Fabric.isInitialized()) {
			Answers.getInstance().logPurchase(new PurchaseEvent().putItemPrice(BigDecimal.valueOf(purchase.product.getPrice().intValue()))
					.putCurrency(Currency.getInstance("BRL"))
					.putItemName(purchase.product.getName()).putItemType(purchase.product.categoryName)
					.putItemId(purchase.getProductId()).putSuccess(true));
		}
	}

	/**
	 * The dialog is kept in mSuccessDialog so onStart and onStop can reshow and dismiss it. When
	 * no listener is given, the activity itself is passed to the dialog constructor.
	 */
	private void showMessageDialogDialog(@NonNull String title, @NonNull String message, @Nullable DialogInterface.OnDismissListener dismissListener) {
		mSuccessDialog = new DialogSucess(this, title, message, dismissListener == null ? this : null);
		mSuccessDialog.setCancelable(false);
		mSuccessDialog.setCanceledOnTouchOutside(false);
		mSuccessDialog.setOnDismissListener(dismissListener);
		mSuccessDialog.show();
	}

	private String getSuccessMessage() {
		Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
		// Correios delivery and hand delivery get different success texts.
		return getString(purchase.delivery ? R.string.order_accept_success_msg : R.string.order_accept_success_msg2);
	}

	/**
	 * Opens the conversation from the seller's side, with userFrom true and userTo false, and
	 * passes the product owner's id as both recipient keys.
	 */
	private void showChatScreen(Products product, String conversationId) {
		Intent intent = new Intent(this, MessagesActivity.class);
		intent.putExtra("conversationId", conversationId);
		intent.putExtra("productName", product.getName());
		intent.putExtra("productId", product.getObjectId());
		intent.putExtra("userFrom", true);
		intent.putExtra("user_to_objectId", product.getUserId());
		intent.putExtra("toId", product.getUserId());
		intent.putExtra("userTo", false);
		intent.putExtra("productPrice", product.getPrice());
		intent.putExtra(TrackingEventParamKey.CATEGORY_ID.toString(), product.getCategory().getId());
		startActivity(intent);
	}

	/**
	 * Runs when the accept dialog closes. Correios delivery just finishes, while hand delivery
	 * tracks and creates a chat whose reply then finishes the screen.
	 */
	private final class SuccessDialogDismissAction implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
			if (purchase.delivery) {
				finish();
			} else {
				sendChatEvent(purchase);
				requestChatCreation(purchase);
			}
		}

		private void sendChatEvent(Purchase purchase) {
			mEventProperties.clear();
			mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
			mEventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
			mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
			mEventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
			mEventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
			mEventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));
			final int fee = purchase.sellerFee != null ? purchase.sellerFee : purchase.globalFee;
			mEventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
			// Fixed values, since this path is reached only when delivery is false.
			mEventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(true));
			mEventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(false));
			TrackerHelper.trackEvent(OrderAcceptanceActivity.this, TrackingEvent.PAYMENTS_SALE_ACCEPT_CHAT, mEventProperties);
		}

		private void requestChatCreation(Purchase purchase) {
			showProgress();
			// The request body is a conversation built from the seller id, product id and buyer
			// id.
			String conversation = MessagesActivity.getConversation(purchase.seller.getUserId(), purchase.getProductId(), purchase.buyer.getUserId());
			String url = URL_CHAT_CREATE;
			HttpRequest request = new HttpRequest(METHOD_POST, url, ID_CHAT_CREATE);
			request.setBody(conversation);
			request.setTag("chat/create");
			mHttpManager.executeRequest(OrderAcceptanceActivity.this, request, OrderAcceptanceActivity.this);
		}


	}

}
