/*
 * Shows the screen after a product is posted or edited, then runs one follow-up flow chosen by the
 * launch intent. When online payment is on, it checks the user's profile and wallet over HTTP and
 * opens the shipping info screen. When it is off, it clears the product's shipment flags in Parse.
 * With no payment extra, it may open the Facebook share dialog. HTTP replies arrive in
 * onHttpResponse keyed by request id and sub-screen results in onActivityResult by request code,
 * while three saved flags stop finished steps from repeating after recreation.
 */
package com.obmeza.android.ui.activities.posting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.User;
import com.obmeza.android.models.api.UserWallet;
import com.obmeza.android.network.HttpRequest;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.ProductSellConfirmationTrackingDelegate;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.Navigator;
import com.obmeza.android.ui.activities.UserSettingsActivity;
import com.obmeza.android.ui.activities.pagamentos.ShippingInfo;
import com.obmeza.android.utils.DiskCache;
import com.obmeza.android.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * This activity provides a screen for the user to share a newly posted product on Facebook. If it
 * comes from an online payment enabled product, a summary screen with next steps is also displayed.
 */

public class PostSuccessActivity extends AppCompatActivity
		implements HttpRequestManager.HttpJsonResponseCallback
{
	private static final String TAG = PostSuccessActivity.class.getSimpleName();
	/**
	 * A single shared manager whose callbacks are keyed by request id, which is why onDestroy
	 * unregisters the same two ids used by the requests made here.
	 */
	private final HttpRequestManager mHttpManager = HttpRequestManager.getInstance();

	/**
	 * Intent extra keys; EXTRA_ONLINE_PAYMENT is put only for a non-null value, so its presence
	 * alone tells verifyPostOptions whether online payment applies.
	 */
	private static final String EXTRA_PRODUCT_ID = "product-id";
	private static final String EXTRA_PRODUCT_NAME = "product-name";
	private static final String EXTRA_PRODUCT_DESC = "product-description";
	private static final String EXTRA_PRODUCT_IMG_URL = "product-image-url";
	private static final String EXTRA_EDITION = "edition";
	private static final String EXTRA_SHARE = "share-post";
	private static final String EXTRA_ONLINE_PAYMENT = "online-payment";
	/**
	 * Bundle keys for the three step flags kept across recreation by onSaveInstanceState.
	 */
	private static final String SHARE_DIALOG_SHOWN = "share-dialog-shown";
	private static final String SHIPPING_INFO_SHOWN = "shipping-info-shown";
	private static final String ONLINE_PAYMENT_REMOVAL = "online-payment-removal-requested";

	/**
	 * Routes activity results to the Facebook callbacks registered on it; showShareDialog
	 * registers ShareResponse here and onActivityResult forwards every result to it.
	 */
	private final CallbackManager callbackManager = CallbackManager.Factory.create();

	private final ProductSellConfirmationTrackingDelegate mProductSellTracking =
			new ProductSellConfirmationTrackingDelegate(new TrackerHelper());

	/**
	 * Read from the intent in onCreate, 0 when the extra is absent, and passed on to the shipping
	 * info screen.
	 */
	private int mInsertedProductCategoryId;
	private String mInsertedProductId;

	/**
	 * Set once the shipping info screen has been started; when restored as true, recreation skips
	 * the profile and wallet checks.
	 */
	private boolean mShippingInfoShown;
	/**
	 * True from the start of the Parse removal until its fetch callback runs; it is not saved in
	 * the bundle and only lets onStart show the loader again in the same instance.
	 */
	private boolean mOnlinePaymentRemovalInProgress;
	/**
	 * Set when the removal fetch callback runs, whether or not the fetch succeeded, so a recreated
	 * activity does not start the removal again.
	 */
	private boolean mOnlinePaymentRemovalRequested;
	/**
	 * Set when the share dialog opens; it guards against a second dialog on recreation and on
	 * return from the shipping info screen.
	 */
	private boolean mShareDialogShown;

	private DialogLoading mLoadingDialog;

	/**
	 * Returns an Intent to start this Activity.
	 *
	 * @param context the source Activity context
	 * @param productId the new Product identifier
	 * @param categoryId the category ID of the inserted product
	 * @param productName the Product's name
	 * @param productDesc the Product's description
	 * @param productImageUrl the Product's main image URL.
	 * @param edition if the operation was an edition of an existing product
	 * @param onlinePayment whether online payment was enabled for the product, or null if not applicable
	 * @param share if the user asked to share the new posted product
	 * @return a new Intent to start this Activity
	 */

	@NonNull public static Intent getStartIntent(Context context,
			@NonNull String productId, int categoryId, @NonNull String productName,
			@NonNull String productDesc, String productImageUrl, boolean edition,
			@Nullable Boolean onlinePayment, boolean share)
	{
		// The category id travels under the tracking parameter key's string, the same key onCreate
		// reads it back with.
		Intent extras = new Intent(context, PostSuccessActivity.class);
		extras.putExtra(EXTRA_PRODUCT_ID, productId);
		extras.putExtra(TrackingEventParamKey.CATEGORY_ID.toString(), categoryId);
		extras.putExtra(EXTRA_PRODUCT_NAME, productName);
		extras.putExtra(EXTRA_PRODUCT_DESC, productDesc);
		extras.putExtra(EXTRA_PRODUCT_IMG_URL, productImageUrl);
		extras.putExtra(EXTRA_EDITION, edition);
		// Leaving the extra out for null is what separates not applicable from false: false leads
		// to removal of online payment, while absence leads only to the optional share.
		if (onlinePayment != null)
			extras.putExtra(EXTRA_ONLINE_PAYMENT, onlinePayment);
		extras.putExtra(EXTRA_SHARE, share);
		return extras;
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_success);
		ButterKnife.inject(this);

		// Created before verifyPostOptions runs, because each flow it starts shows this dialog.
		mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
		mInsertedProductId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
		mInsertedProductCategoryId = getIntent().getIntExtra(TrackingEventParamKey.CATEGORY_ID.toString(), 0);

		// The flags must be restored before verifyPostOptions, which reads them to skip steps
		// already done before recreation.
		if (savedInstanceState != null)
		{
			mShippingInfoShown = savedInstanceState.getBoolean(SHIPPING_INFO_SHOWN);
			mOnlinePaymentRemovalRequested = savedInstanceState.getBoolean(ONLINE_PAYMENT_REMOVAL);
			mShareDialogShown = savedInstanceState.getBoolean(SHARE_DIALOG_SHOWN);
		}

		// Records the visit on each creation, including recreation after a configuration change.
		mProductSellTracking.trackProductSellConfirmationVisit(this, ParseUser.getCurrentUser(), mInsertedProductId);
		verifyPostOptions(savedInstanceState);
	}

	@Override protected void onStart()
	{
		super.onStart();
		// onStop dismisses the loader, so on return it is shown again while a wallet or user
		// request is still pending, matched by request id, or while a removal is underway.
		if (mHttpManager.isRequestInProgress("https://cart.marketplace.example/api")
				|| mHttpManager.isRequestInProgress("https://secure.marketplace.example/v1/api/user/%s")
				|| mOnlinePaymentRemovalInProgress)
		{
			showLoadingDialog();
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Forwarded first so a result from the Facebook share dialog reaches ShareResponse.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// 105 is the code used to start the user settings screen; only a RESULT_OK return
			// moves on to the wallet check, and any other result ends the flow.
			case 105:
				if (resultCode == RESULT_OK)
					requestUserWallet();
				break;
			// 117 is the code used for the shipping info screen when sharing was asked for; any
			// result opens the share dialog unless it was already shown.
			case 117:
				if (!mShareDialogShown)
					showShareDialog();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override public void onHttpResponse(int status, @Nullable JSONObject body, @NonNull HttpRequest sourcePacket)
	{
		// Dispatches on the request id given as the third HttpRequest argument, not on the URL
		// actually called, so the user case matches the unformatted template.
		switch (sourcePacket.getRequestId())
		{
			case "https://secure.marketplace.example/v1/api/user/%s":
				dismissLoadingDialog();
				// A success with a body opens user settings for result 105 with the missing-field
				// list and warning flag; any other reply only closes the loader, and the flow
				// stops there.
				if (HttpRequestManager.isSuccessStatus(status) && body != null)
				{
					User userFetched = new Gson().fromJson(body.toString(), User.class);
					try
					{
						Intent userEdit = UserSettingsActivity.getStartIntent(this, userFetched, "product-edit-payment-start");
						userEdit.putExtra("show-missing-fields-warning", true);
						userEdit.putStringArrayListExtra("missing-fields", User.getMissingFields());
						startActivityForResult(userEdit, 105);
					}
					catch (JsonSyntaxException jse)
					{
						Log.d(TAG, String.format("Corpo da resposta não está conforme esperado - endpoint: %1$s, message: %2$s", "/user", jse.getMessage()));
					}
				}
				break;
			case "https://cart.marketplace.example/api":
				dismissLoadingDialog();
				// On success with a parsed body the shipping info screen opens; a 404 means no
				// wallet yet and opens it as not registered; any other case shows the error
				// dialog, with 113, 105 and 97 in the message telling a bad body, an empty body
				// and a failed status apart.
				if (HttpRequestManager.isSuccessStatus(status))
				{
					if (body != null)
					{
						try
						{
							UserWallet userWallet = new Gson().fromJson(body.toString(), UserWallet.class);
							String userStatus = userWallet.getStatus();
							// Only these two statuses count as registered, and any other or a null
							// status gives false; for example "DONE" opens the screen with
							// registered-seller true.
							boolean hasRegisteredAsSeller = "DONE".equals(userStatus)
									|| "GOT_SELLER".equals(userStatus);
							showShippingInfoScreen(hasRegisteredAsSeller);
						}
						catch (JsonSyntaxException jse)
						{
							showErrorDialog(getString(R.string.post_success_online_payment_error_title),
									getString(R.string.post_success_online_payment_error_msg, 113));
						}
					}
					else
					{
						showErrorDialog(getString(R.string.post_success_online_payment_error_title),
								getString(R.string.post_success_online_payment_error_msg, 105));
					}
				}
				else if (status == 404)
					showShippingInfoScreen(false); // Carteira ainda inexistente
				else
					showErrorDialog(getString(R.string.post_success_online_payment_error_title),
							getString(R.string.post_success_online_payment_error_msg, 97));
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the three step flags that onCreate restores before calling verifyPostOptions.
		outState.putBoolean(SHIPPING_INFO_SHOWN, mShippingInfoShown);
		outState.putBoolean(ONLINE_PAYMENT_REMOVAL, mOnlinePaymentRemovalRequested);
		outState.putBoolean(SHARE_DIALOG_SHOWN, mShareDialogShown);
		super.onSaveInstanceState(outState);
	}

	@Override protected void onStop()
	{
		super.onStop();
		// The loader is closed while the activity is not visible, and onStart shows it again if
		// work is still pending.
		dismissLoadingDialog();
	}

	@Override protected void onDestroy()
	{
		// Removes the callbacks registered through executeRequest under the two request ids this
		// class uses.
		mHttpManager.unregisterCallback("https://secure.marketplace.example/v1/api/user/%s");
		mHttpManager.unregisterCallback("https://cart.marketplace.example/api");
		super.onDestroy();
	}

	@OnClick({ R.id.ib_post_success_close, R.id.btn_post_success_go_to_posting })
	public void onClickEvent(View view)
	{
		// Close only finishes; the posting button records the click, opens a new posting screen
		// and finishes this one so it does not stay in the back stack.
		switch (view.getId())
		{
			case R.id.ib_post_success_close:
				finish();
				break;
			case R.id.btn_post_success_go_to_posting:
				mProductSellTracking.trackProductSellConfirmationPost(this, ParseUser.getCurrentUser(), mInsertedProductId);
				Navigator startNewPosting = new Navigator(this);
				startNewPosting.openPosting();
				finish();
				break;
		}
	}

	/**
	 * With online payment true, on first launch or while shipping info is unshown, missing fields
	 * fetch the user, none fetch the wallet, and a null from User.hasMissingFields does nothing;
	 * false runs the removal once; no extra opens the share dialog if asked and not yet shown. For
	 * example, first launch, payment true and no missing fields: requestUserWallet runs, and a
	 * "DONE" wallet opens shipping info as registered.
	 */
	private void verifyPostOptions(@Nullable Bundle savedState)
	{
		if (getIntent().hasExtra(EXTRA_ONLINE_PAYMENT))
		{
			if (getIntent().getBooleanExtra(EXTRA_ONLINE_PAYMENT, false))
			{
				if (savedState == null || !mShippingInfoShown)
				{
					Boolean userMissingInfo = User.hasMissingFields();
					if (userMissingInfo != null)
					{
						if (userMissingInfo)
							requestUserInfo();
						else
							requestUserWallet();
					}
				}
			}
			else if (savedState == null || !mOnlinePaymentRemovalRequested)
				requestOnlinePaymentRemoval();
		}
		else if (isShareRequested() && (savedState == null || !mShareDialogShown))
			showShareDialog();
	}

	/**
	 * Shows the loader and GETs the current user's wallet; the base cart URL doubles as request
	 * id, matching the case in onHttpResponse and the check in onStart.
	 */
	private void requestUserWallet()
	{
		showLoadingDialog();

		String walletUrl = "https://cart.marketplace.example/api/wallet/" + ParseUser.getCurrentUser().getObjectId();
		HttpRequest request = new HttpRequest("GET", walletUrl, "https://cart.marketplace.example/api");
		mHttpManager.executeRequest(this, request, this);
	}

	private void requestOnlinePaymentRemoval()
	{
		// The flag is set before the asynchronous fetch so onStart can show the loader again until
		// OnlinePaymentRemovalResponse clears it.
		mOnlinePaymentRemovalInProgress = true;
		showLoadingDialog();

		ParseQuery<ParseObject> queryProducts = ParseQuery.getQuery("Products");
		// Fetches the product by id, and the callback holds the activity only weakly.
		queryProducts.getInBackground(mInsertedProductId, new OnlinePaymentRemovalResponse(this));
	}

	private boolean isShareRequested()
	{
		// False when the extra is missing.
		return getIntent().getBooleanExtra(EXTRA_SHARE, false);
	}

	private void showLoadingDialog()
	{
		if (mLoadingDialog != null)
			mLoadingDialog.show();
	}

	private void dismissLoadingDialog()
	{
		if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
	}

	private void showErrorDialog(@NonNull String title, @NonNull String msg)
	{
		// Not cancelable, so it closes only through OK; the dismiss listener then opens the share
		// dialog if asked, so a payment error does not skip sharing.
		new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false)
				.setNeutralButton(android.R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override public void onDismiss(DialogInterface dialog)
					{
						if (isShareRequested())
							showShareDialog();
					}
				})
				.show();
	}

	private void showShippingInfoScreen(boolean hasMarkedRegistered)
	{
		Intent shippingIntent = new Intent(this, ShippingInfo.class);
		Bundle bundles = new Bundle();
		bundles.putString("productId", mInsertedProductId);
		// The category id is stored boxed as a Serializable Integer, alongside the product id, the
		// seller flag and whether this was an edition.
		bundles.putSerializable(TrackingEventParamKey.CATEGORY_ID.toString(), mInsertedProductCategoryId);
		bundles.putBoolean("registered-seller", hasMarkedRegistered);
		bundles.putBoolean("is-edition", getIntent().getBooleanExtra(EXTRA_EDITION, false));
		shippingIntent.putExtras(bundles);

		// With a share request the screen is started for result 117, so its return opens the share
		// dialog through onActivityResult.
		if (isShareRequested())
			startActivityForResult(shippingIntent, 117);
		else
			startActivity(shippingIntent);

		// Recorded so a recreated activity does not rerun the profile and wallet checks.
		mShippingInfoShown = true;
	}

	private void showShareDialog()
	{
		String productTitle = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
		String productDesc = getIntent().getStringExtra(EXTRA_PRODUCT_DESC);
		String productImg = getIntent().getStringExtra(EXTRA_PRODUCT_IMG_URL);
		// May be null, in which case the shared content is built without a URL.
		String productUrl = Utils.getProductUrl(mInsertedProductId);
		// The title combines the current user's public username and the product name through a
		// string resource.
		String defaultMsgTitle = getString(R.string.common_label_share, ParseUser.getCurrentUser().getString("username_public"), productTitle);

		ShareDialog shareDialog = new ShareDialog(this);
		// Registered on the same callback manager that onActivityResult forwards to, which is how
		// ShareResponse receives the outcome.
		shareDialog.registerCallback(callbackManager, new ShareResponse(this));
		ShareLinkContent.Builder shareBuild = new ShareLinkContent.Builder()
				.setContentTitle(defaultMsgTitle)
				.setImageUrl(Uri.parse(productImg))
				.setContentDescription(productTitle + ": " + productDesc);

		if (productUrl != null)
			shareBuild.setContentUrl(Uri.parse(productUrl));

		shareDialog.show(shareBuild.build());
		// Set after show so a later 117 result or a recreation does not open a second dialog.
		mShareDialogShown = true;

		Log.v(TAG, "Facebook dialog inicializado");
	}

	/**
	 * Fetches the current user's data from the back-end so the user settings screen can be opened
	 * asking for the missing fields.
	 */

	private void requestUserInfo()
	{
		showLoadingDialog();

		// The user id fills the template, while the raw template stays the request id used in
		// onHttpResponse and onStart.
		String endpoint = String.format("https://secure.marketplace.example/v1/api/user/%s", ParseUser.getCurrentUser().getObjectId());
		HttpRequest request = new HttpRequest("GET", endpoint, "https://secure.marketplace.example/v1/api/user/%s");
		mHttpManager.executeRequest(this, request, this);
	}

	/**
	 * Callback for Facebook Share.
	 */

	private static final class ShareResponse implements FacebookCallback<Sharer.Result>
	{
		/**
		 * Weak so a pending share callback does not keep a finished activity in memory.
		 */
		private final WeakReference<PostSuccessActivity> mActivityReference;

		private ShareResponse(PostSuccessActivity activity)
		{
			mActivityReference = new WeakReference<>(activity);
		}

		@Override public void onSuccess(Sharer.Result result)
		{
			Log.v(TAG, "Share do produto publicado no Facebook");
		}

		@Override public void onCancel()
		{
			Log.v(TAG, "Facebook dialog cancelado pelo usuário");
		}

		@Override public void onError(FacebookException error)
		{
			Log.d(TAG, "Erro durante o share do produto: " + error.getMessage());
			// Only the error case needs the activity, for the toast, and it is skipped if the
			// activity has been collected.
			PostSuccessActivity activity = mActivityReference.get();
			if (activity != null)
				Toast.makeText(activity, R.string.post_success_error_share, Toast.LENGTH_SHORT).show();
		}
	}

	private static final class OnlinePaymentRemovalResponse implements GetCallback<ParseObject>
	{
		private final WeakReference<PostSuccessActivity> mActivityReference;

		private OnlinePaymentRemovalResponse(PostSuccessActivity activity)
		{
			mActivityReference = new WeakReference<>(activity);
		}

		@Override
		public void done(ParseObject parseObject, ParseException ex)
		{
			// If the activity has been collected nothing runs, not even the save or the flag
			// updates.
			PostSuccessActivity activity = mActivityReference.get();
			if (activity != null)
			{
				if (ex == null)
				{
					// Online payment is turned off by clearing both shipment flags. The save is
					// not awaited, and the cache is marked only once it succeeds.
					parseObject.put("shipment", false);
					parseObject.put("paymentWithoutShipment", false);
					// The save callback captures only the application context and the product id,
					// not the activity, so it can complete after the activity is gone.
					final Context appContext = activity.getApplicationContext();
					final String productId = activity.mInsertedProductId;
					parseObject.saveInBackground(new SaveCallback()
					{
						@Override public void done(ParseException saveEx)
						{
							if (saveEx != null)
							{
								Log.w(TAG, "Erro ao remover pagamento online do produto: " + saveEx.getMessage());
								return;
							}

							// Mark the product in the disk cache as having its online payment removed
							DiskCache mCache = DiskCache.get(appContext);
							// Stores true under the product id, and a value that is already true
							// is left as is.
							boolean alreadyCached = mCache.getAsBoolean(productId, false);
							if (!alreadyCached)
								mCache.put(productId, true);

							Log.v(TAG, "Pagamento online removido do produto");
						}
					});
				}
				else
					Log.w(TAG, "Erro ao remover pagamento online do produto: " + ex.getMessage());

				// Runs after the fetch whether it succeeded or failed, right after any save
				// starts: the loader closes, sharing is offered if asked, and the removal counts
				// as done so recreation will not repeat it.
				activity.dismissLoadingDialog();
				if (activity.isShareRequested())
					activity.showShareDialog();

				activity.mOnlinePaymentRemovalInProgress = false;
				activity.mOnlinePaymentRemovalRequested = true;
			}
		}
	}
}
