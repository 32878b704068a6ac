/*
 * Shows the result of a finished purchase: the product's name, description, prices and image, a
 * delivery section chosen by purchase.delivery, and an optional bank-slip notice. All input
 * arrives as intent extras written by getStartIntent; onCreate binds the views and fills them from
 * those extras. Clicks funnel into onClickEvent: the help button opens a help page, done returns
 * to the product listing and may open the bank-slip page, and the delivery option, for pickup
 * purchases only, posts a conversation to the chat service. ChatResponseHandler drives the loading
 * dialog and opens the chat screen from the reply. The handler holds this activity until onDestroy
 * detaches it.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.Product;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.User;
import com.obmeza.android.models.api.Address;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.chat.Conversation;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.ui.activities.chat.MessagesActivity;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.ui.effect.RoundedCornerTransformation;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderSuccess extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = OrderSuccess.class.getSimpleName();

	/**
	 * Keys shared by getStartIntent and every reader below; renaming one side alone makes the
	 * reads return null or false.
	 */
	private static final String EXTRA_PURCHASE = "purchase";
	private static final String EXTRA_PRODUCT = "productFromExtra";
	private static final String EXTRA_PURCHASE_BANK_SLIP = "purchase-bank-slip";
	private static final String EXTRA_URL_BANK_SLIP = "bank-slip-url";

	@InjectView(R.id.titleProduct)
	TextView mProductNameText;
	@InjectView(R.id.descriptionProduct)
	TextView mProductDescText;
	@InjectView(R.id.text_order_total_price)
	TextView mProductTotalPriceText;
	@InjectView(R.id.productLoader)
	ProgressBar mProductImageProgress;
	@InjectView(R.id.main_product_image)
	ImageView mProductImage;
	@InjectView(R.id.ic_check_ok)
	ImageView mCheckIconImage;
	@InjectView(R.id.faq)
	Button mFaqButton;
	@InjectView(R.id.tablerow_order_freight)
	View mFreightTableRow;
	@InjectView(R.id.text_order_bank_slip)
	TextView mBankSlipText;
	@InjectView(R.id.action_done)
	Button mDoneButton;

	/**
	 * The dialog is created in onCreate and nulled in onPause once finishing. The callback and
	 * client are replaced on every chat request and stay null until the first one.
	 */
	private DialogLoading mLoadingDialog;
	private ChatResponseHandler mChatCallback;
	private AsyncHttpClient mHttpClient;

	/**
	 * purchase must be non-null because useBoleto is read here. That flag is copied so
	 * isBankSlipPurchase can answer without deserializing the purchase. The URL is stored only
	 * when given, so hasExtra in showHomeScreen can tell its absence apart.
	 */
	@NonNull
	public static Intent getStartIntent(Context context, @NonNull Purchase purchase, @NonNull Products product, @Nullable String bankSlipUrl) {
		final Intent ordersIntent = new Intent(context, OrderSuccess.class);
		ordersIntent.putExtra(EXTRA_PURCHASE, purchase);
		ordersIntent.putExtra(EXTRA_PRODUCT, product);
		ordersIntent.putExtra(EXTRA_PURCHASE_BANK_SLIP, purchase.useBoleto);
		if (bankSlipUrl != null) {
			ordersIntent.putExtra(EXTRA_URL_BANK_SLIP, bankSlipUrl);
		}

		return ordersIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		// Must follow setContentView, since the bound views are looked up in the layout just set.
		ButterKnife.inject(this);

		final Toolbar toolbar = ButterKnife.findById(this, R.id.toolbar_actionbar);
		toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
		setSupportActionBar(toolbar);
		final ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setTitle(R.string.online_purchase);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}
		mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);

		// The check icon is INVISIBLE rather than GONE, so it keeps its space until the image load
		// succeeds.
		mBankSlipText.setVisibility(View.GONE);
		mCheckIconImage.setVisibility(View.INVISIBLE);

		// Both extras are dereferenced below without checks, so this screen relies on being
		// started through getStartIntent.
		final Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
		final Products production = (Products) getIntent().getSerializableExtra(EXTRA_PRODUCT);

		showProductInfo(production);
		// Inflates the delivery layout and anchors its label below mBankSlipText. That anchor
		// holds even while the text is GONE.
		showDeliveryMethodView(purchase);

		if(!purchase.delivery) {
			mFreightTableRow.setVisibility(View.GONE); //não mostra nada de frete, então não precisa da view reservada
		}
		// For bank-slip purchases the done button is relabelled, and showHomeScreen then also
		// opens the slip page when a URL was passed.
		if(isBankSlipPurchase()) {
			showBankSlipText();
			mDoneButton.setText(R.string.order_bank_slip_show);
		}

	}

	/**
	 * Two TextViews share the id text_product_price, so each is found inside its own parent group.
	 * For a price of 150 the first reads "R$ 150" and the other two read "R$ 150,00".
	 */
	private void showProductInfo(Products product) {
		mProductNameText.setText(product.getName());

		//preço do item comprado
		final ViewGroup productViewGroup = ButterKnife.findById(this, R.id.viewgroup_order_product);
		final TextView productPriceText = ButterKnife.findById(productViewGroup, R.id.text_product_price);
		productPriceText.setText(String.format("R$ %s", product.getPrice()));

		//preço dos valores
		final ViewGroup valuesViewGroup = ButterKnife.findById(this, R.id.table_order_values);
		final TextView valuesPriceText = ButterKnife.findById(valuesViewGroup, R.id.text_product_price);
		valuesPriceText.setText(String.format("R$ %s,00", product.getPrice()));

		// trim throws if the description is null.
		mProductDescText.setText(product.getDescription().trim());

		mProductTotalPriceText.setText(String.format("R$ %s,00", product.getPrice()));

		mFaqButton.setText("?");

		// The corner radius is 6dp, scaled by the display density and rounded to whole pixels.
		final float density = getResources().getDisplayMetrics().density;

		// get(0) throws if the product has no images; the first image URL goes through
		// StringsUtil.proxyImageURL with 300.
		final String urlImage = StringsUtil.proxyImageURL((String) product.getImages().get(0), 300);

		// With density 1.5 the radius is Math.round(9.0) = 9 px. Success hides the spinner and
		// reveals the check icon; on error nothing changes, so the spinner stays visible.
		Picasso.with(this).load(urlImage).fit().centerCrop().transform(new RoundedCornerTransformation(Math.round(6 * density), 0)).into(mProductImage, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				mProductImageProgress.setVisibility(View.GONE);
				mCheckIconImage.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError() {

			}
		});

	}

	/**
	 * Atualiza layout de acordo com o método de entrega escolhido.
	 * @param purchase	dados da compra
	 */
	private void showDeliveryMethodView(Purchase purchase) {
		final ViewGroup contentView = ButterKnife.findById(this, R.id.viewgroup_order);
		// Home delivery inflates the shipping layout; otherwise the contact-seller layout is used.
		final int layoutResId = purchase.delivery ? R.layout.merge_order_correios : R.layout.merge_order_contact_seller;
		// attachToRoot is true because merge layouts have no root of their own and must be
		// inflated straight into contentView.
		getLayoutInflater().inflate(layoutResId, contentView, true);

		// reposiciona os rótulos abaixo das views anteriores
		final float density = getResources().getDisplayMetrics().density;

		// These fresh params replace whatever the XML set on the shipping label. This anchors it
		// below the bank-slip text, with margins of 10 and 40 scaled by the density.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.BELOW, mBankSlipText.getId());
		// With density 2.625 the margins become Math.round(26.25) = 26 px on top and
		// Math.round(105.0) = 105 px on the left.
		rlp.topMargin = Math.round(10 * density);
		rlp.leftMargin = Math.round(40 * density);

		final View shippingLabelTextView = ButterKnife.findById(this, R.id.text_order_shipping_label);
		shippingLabelTextView.setLayoutParams(rlp);

		final ViewGroup deliveryOptionLayout = ButterKnife.findById(this, R.id.viewgroup_order_delivery_option);
		// This click reaches onClickEvent through onClick, because the view exists only after this
		// inflate.
		deliveryOptionLayout.setOnClickListener(this);


		final View paymentTextView = ButterKnife.findById(this, R.id.text_order_payment_label);
		// Unlike the shipping label, these params are edited in place, keeping the XML rules and
		// adding one; the cast requires a RelativeLayout parent.
		rlp = (RelativeLayout.LayoutParams) paymentTextView.getLayoutParams();
		rlp.addRule(RelativeLayout.BELOW, deliveryOptionLayout.getId());

		if(purchase.delivery) {
			//nome do comprador
			TextView mUserName = ButterKnife.findById(this, R.id.text_user_name);
			mUserName.setText(purchase.buyer.getName());

			final Address address = purchase.address;
			final String addressTextFormat;
			// A blank or whitespace-only complement is dropped. With address "Street", number "1",
			// complement "B" and cep "000" this gives "Street 1, B - 000", and without the
			// complement "Street 1 - 000".
			if(address.complement != null && !address.complement.trim().isEmpty()) {
				addressTextFormat = String.format("%s %s, %s - %s", address.address, address.number, address.complement, address.cep);
			} else {
				addressTextFormat = String.format("%s %s - %s", address.address, address.number, address.cep);
			}

			//texto com informação do endereço do comprador
			TextView mUserAddress = ButterKnife.findById(this, R.id.text_buyer_address);
			mUserAddress.setText(addressTextFormat);
			// The avatar is only requested for home delivery, the only layout inflated with
			// text_user_name and text_buyer_address.
			requestUserProfileImage(purchase);
		}
	}

	/**
	 * Faz request para pegar imagem de perfil do usuário comprador e exibi-la na tela.
	 * @param purchase	dados da compra
	 */
	private void requestUserProfileImage(Purchase purchase) {
		final ImageView mUserImage = ButterKnife.findById(this, R.id.image_user_profile);
		// The URL is built from the buyer id plus "/avatar"; no placeholder or error image is set,
		// so the view keeps whatever the layout shows.
		String url = "http://api.marketplace.example/v1/api/user";
		url += "/" + purchase.getBuyerId() + "/avatar";
		Picasso.with(this)
				.load(url)
				.transform(new CircleTransform())
				.into(mUserImage);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow behaves like back, which also returns home.
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// Registered only on the delivery option view; it forwards so that all clicks share one
		// switch.
		onClickEvent(v);
	}

	@OnClick({R.id.faq, R.id.action_done})
	public void onClickEvent(View v) {
		switch (v.getId()) {
			case R.id.viewgroup_order_delivery_option:
				// Extras are deserialized again on each click instead of being kept in fields.
				final Purchase purchase = (Purchase) getIntent().getSerializableExtra(EXTRA_PURCHASE);
				final Products production = (Products) getIntent().getSerializableExtra(EXTRA_PRODUCT);
				// Delivery purchases ignore this click; only pickup purchases, which show the
				// contact-seller layout, start a chat.
				if (!purchase.delivery) {
					final String conversationJson = getConversation(purchase.seller.getUserId(), production.getObjectId());
					requestChatCreation(conversationJson);
				}
				break;
			case R.id.faq:
				Intent intent = WebViewActivity.getHelpCenterPageStartedIntent(OrderSuccess.this,
						null, "purchase-complete");
				startActivity(intent);
				break;
			case R.id.action_done:
				showHomeScreen();
				break;
		}
	}

	private boolean isBankSlipPurchase() {
		// Defaults to false when the extra is missing.
		return getIntent().getBooleanExtra(EXTRA_PURCHASE_BANK_SLIP, false);
	}

	@NonNull
	private static String getConversation(String userToId, String productId) {
		final User from = new User();
		final String userFromId = ParseUser.getCurrentUser().getObjectId();
		from.setObjectId(userFromId);
		final User to = new User();
		to.setObjectId(userToId);
		final Product production = new Product();
		production.setObjectId(productId);
		final Conversation conversation = new Conversation();
		conversation.setProduct(production);
		conversation.setUser_from(from);
		conversation.setUser_to(to);
		final Gson gson = new Gson();
		return gson.toJson(conversation);
	}

	private void requestChatCreation(String conversationJson) {
		StringEntity entity = null;

		try {
			// If UTF-8 were rejected the method returns before any request, so no dialog appears.
			entity = new StringEntity(conversationJson, "UTF-8");
			Log.d(TAG, String.format("Request para criação de chat\nentity: %s", entity));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}

		final String contentTypeFormat = "application/json";
		entity.setContentType(new BasicHeader("Content-Type", contentTypeFormat));
		// Each call gets a new handler and client; the handler receives this activity so its
		// callbacks can drive the dialog and open the chat.
		mChatCallback = new ChatResponseHandler();
		mChatCallback.setListener(this);
		mHttpClient = new AsyncHttpClient();
		// Passing this as the context ties the request to this activity, which is what
		// cancelRequests(this, true) in onPause matches on.
		mHttpClient.post(this, "https://chat.marketplace.example/v1/api/chat/create", entity, contentTypeFormat, mChatCallback);
	}

	private void showLoadingDialog() {
		// Null check needed because onPause nulls the dialog once the activity is finishing, and a
		// late callback may still call in.
		if (mLoadingDialog != null) {
			mLoadingDialog.show();
		}
	}

	private void dismissLoadingDialog() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
	}

	/**
	 * The seller is taken from production.getUserId() and sent under both "user_to_objectId" and
	 * "toId", and the price goes under two keys too. getCategory must be non-null.
	 */
	private void showChatScreen(String conversationId) {
		final Products production = (Products) getIntent().getSerializableExtra(EXTRA_PRODUCT);

		final Intent chatIntent = new Intent(this, MessagesActivity.class);

		chatIntent.putExtra("conversationId", conversationId);
		chatIntent.putExtra("productName", production.getName());
		chatIntent.putExtra("productId", production.getObjectId());
		chatIntent.putExtra("userFrom", true);
		chatIntent.putExtra("user_to_objectId", production.getUserId());
		chatIntent.putExtra("toId", production.getUserId());
		chatIntent.putExtra("userTo", false);
		chatIntent.putExtra("track", "ORDER");
		chatIntent.putExtra("price", production.price);
		chatIntent.putExtra("productPrice", production.price);
		chatIntent.putExtra(TrackingEventParamKey.CATEGORY_ID.toString(), production.getCategory().getId());

		startActivity(chatIntent);
	}

	private void showHomeScreen() {
		//tela principal
		final Intent homeIntent = new Intent(OrderSuccess.this, ProductListingActivity.class);
		homeIntent.setAction("home-action");
		// CLEAR_TOP with SINGLE_TOP finishes any activities above an existing listing instance and
		// delivers this intent to that instance rather than creating a new one.
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(homeIntent);

		// The bank-slip page is started after the listing, so it opens on top of it, and only when
		// both the flag and the URL extra are present.
		if (isBankSlipPurchase() && getIntent().hasExtra(EXTRA_URL_BANK_SLIP)) {
			showBankSlipScreen();
		}
	}

	@Override
	public void onBackPressed() {
		// Home is started before super finishes this activity, so back always lands on the listing
		// rather than the previous screen.
		showHomeScreen();
		super.onBackPressed();
	}

	@Override protected void onPause() {
		// Cleanup runs only when the activity is really finishing. The dialog is nulled so later
		// callbacks skip it, and true lets in-flight requests be interrupted.
		if (isFinishing()) {
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
				mLoadingDialog = null;
			}
			if (mHttpClient != null) {
				mHttpClient.cancelRequests(this, true);
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mChatCallback != null) {
			// Detaches the handler so callbacks arriving after destruction cannot touch this
			// activity.
			mChatCallback.removeListener();
		}
		// Catches the case where onPause did not null the dialog, such as destruction without
		// finishing.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
		}
		mHttpClient = null;
		super.onDestroy();
	}

	private void showBankSlipText() {
		final String highlightBankSlipText = getString(R.string.hands_purchase_warning);
		final String restBankSlipText = getString(R.string.order_bank_slip_msg);
		// The positional %1$s and %2$s put the highlighted warning first in bold and the message
		// after it, each in its own font colour; Html.fromHtml turns the markup into styled text.
		final String formatedBankSlipText = String.format("<font color='#ff0073'><b>%1$s </b></font><font color='#4A4A4A'>%2$s</font>",
				highlightBankSlipText, restBankSlipText);

		mBankSlipText.setVisibility(View.VISIBLE);
		mBankSlipText.setText(Html.fromHtml(formatedBankSlipText));
	}

	public void showBankSlipScreen() {
		// Reads the URL extra directly, so it may be null if the intent lacks it; showHomeScreen
		// checks this before calling.
		final Intent boletoIntent = BankSlipWebViewActivity.getStartedIntent(this, getIntent().getStringExtra(EXTRA_URL_BANK_SLIP));
		startActivity(boletoIntent);
	}

	/**
	 * Declared static so it holds no hidden reference to the activity; the only link is mActivity,
	 * set by setListener and cleared by removeListener.
	 */
	private static final class ChatResponseHandler extends RetainedResponseHandler {

		private OrderSuccess mActivity;

		private void setListener(OrderSuccess activity) {
			mActivity = activity;
		}

		@Override
		public void onStart() {
			super.onStart();
			if (mActivity != null) {
				// The dialog is shown when the request starts and dismissed in onFinish, which
				// runs after both success and failure.
				mActivity.showLoadingDialog();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			// Failure is only logged; the user sees the dialog close and no chat opens.
			Log.v(TAG, "Falha no request de chat entre comprador e vendedor; " + error.getMessage());
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);
			if (mActivity == null) {
				return;
			}
			if (responseBody == null) {
				Log.v(TAG, "Request de chat entre comprador e vendedor: response body nulo");
			} else {
				try {
					// The bytes are decoded with the platform default charset. A body without
					// "objectId" makes getString throw, which is caught and printed, so no chat
					// screen opens.
					final String result = new String(responseBody);
					final JSONObject convJson = new JSONObject(result);
					final String conversationId = convJson.getString("objectId");
					mActivity.showChatScreen(conversationId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			if (mActivity != null) {
				mActivity.dismissLoadingDialog();
			}
		}

		private void removeListener() {
			mActivity = null;
		}
	}

}
