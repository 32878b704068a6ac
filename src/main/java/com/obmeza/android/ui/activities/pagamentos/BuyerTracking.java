/*
 * Shows one purchase, passed in as the Serializable extra "purchase": the buyer and seller
 * avatars, the seller name, product price, title, description and image, and a tracking code when
 * there is one. A loading dialog shown in onCreate is closed two seconds after the product fetch
 * succeeds, at once when it fails, or when the embedded tracking web view finishes a page.
 * Tapping the tracking code swaps the content view for that web view, and back or the home arrow
 * swaps it back before leaving the screen. Accept and reject buttons POST to the purchase endpoint
 * and report the outcome in a success or error dialog, while screen views and code copies are
 * sent as tracking events.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.pagamentos.seller.DialogError;
import com.obmeza.android.dialog.pagamentos.seller.DialogSucess;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.util.StringsUtil;
import com.obmeza.android.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.EnumMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class BuyerTracking extends AppCompatActivity {

    /**
     * The view fields are package-private and are filled by findViewById in onCreate before any
     * loader touches them.
     */
    ImageView sellerPhoto;
    ImageView buyerPhoto;
    TextView sellerName;

    private WebView trackingWebView;

    private DialogLoading loadingDialog;

    TextView priceProduct;
    TextView titleProduct;
    TextView descriptionProduct;

    private View contentView;

    /**
     * Loads both avatars from the avatar endpoint by user id with a circular crop; on success it
     * hides the matching spinner and shows the image, and on error the spinner stays. The seller
     * name is set between the two requests.
     */
    void loadSellerPhotoAndBuyerPhotos(Purchase sale) {
        Picasso.with(getApplicationContext())
                .load("http://api.store.example/v1/api/user/" + sale.buyer.getUserId() + "/avatar")
                .transform(new CircleTransform())
                .into(buyerPhoto, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        findViewById(R.id.buyerPhotoLoading).setVisibility(View.GONE);
                        buyerPhoto.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {

                    }
                });

        sellerName.setText(sale.seller.getName());
        Picasso.with(getApplicationContext())
                .load("http://api.store.example/v1/api/user/" + sale.seller.getUserId() + "/avatar")
                .transform(new CircleTransform())
                .into(sellerPhoto, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        findViewById(R.id.sellerPhotoLoading).setVisibility(View.GONE);
                        sellerPhoto.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {

                    }
                });
    }

    /**
     * Sets the price with an "R$ " prefix, then the name and trimmed description, using local
     * lookups that shadow the fields. If any step throws, the remaining steps are skipped
     * silently; title and description are later replaced by the product fetch in onCreate anyway.
     */
    void loadProduct(final Purchase p) {
        try {
            priceProduct.setText("R$ " + p.product.getPrice() );
            TextView titleProduct = (TextView) findViewById(R.id.titleProduct);
            titleProduct.setText(p.product.getName());
            TextView descriptionProduct = (TextView) findViewById(R.id.descriptionProduct);
            descriptionProduct.setText(p.product.getDescription().trim());
        }catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_tracking_code);
        // Requires intent extras holding a Purchase under "purchase"; the tracking below also
        // needs a signed-in ParseUser.
        final Purchase purchase = (Purchase) getIntent().getExtras().getSerializable("purchase");

        // Tracks the purchase screen event.
        EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);
        eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        eventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
        eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
        eventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
        eventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
        eventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));
        // Uses the seller fee when set, otherwise the global fee; with sellerFee null and
        // globalFee 10, FEE is "10".
        final int fee = purchase.sellerFee != null ? purchase.sellerFee : purchase.globalFee;
        eventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
        // The delivery flags are fixed: hand delivery false, postal delivery true.
        eventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(false));
        eventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(true));
        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_PURCHASE_SCREEN, eventProperties);

        setActionBar();
        // Shown before any loading starts; only the product fetch or the web view's onPageFinished
        // dismiss it.
        this.loadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
        this.loadingDialog.show();

        this.contentView = findViewById(R.id.contentBt);

        this.trackingWebView = (WebView) findViewById(R.id.webview);
        // Hidden until the tracking code is tapped; the client keeps navigation inside this view
        // and closes the loading dialog when a page finishes.
        this.trackingWebView.setVisibility(View.GONE);
        trackingWebView.setWebViewClient(new TrackingWebClient());

        View product = findViewById(R.id.product);
        this.buyerPhoto = (ImageView) findViewById(R.id.buyerPhoto);
        this.sellerPhoto = (ImageView) findViewById(R.id.sellerPhoto);


        this.sellerName = (TextView) findViewById(R.id.sellerName);
        loadSellerPhotoAndBuyerPhotos(purchase);


        try {
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            // Below API 20 the product block gets a white bordered background; any exception here
            // is ignored.
            if (currentapiVersion < 20) {
                product.setBackgroundResource(R.drawable.border_edit_text_carrinho_white);
            }

        } catch (Exception e) {

        }
        this.priceProduct = (TextView) findViewById(R.id.priceProduct);
        this.titleProduct = (TextView) findViewById(R.id.titleProduct);
        this.descriptionProduct = (TextView) findViewById(R.id.descriptionProduct);
        loadProduct(purchase);
        // The tracking text and both listeners are set only when a code exists; otherwise those
        // views keep their layout defaults and do nothing on tap.
        if (purchase.tracking != null && purchase.tracking.getTracking() != null) {
            final String tracking = purchase.tracking.getTracking();
            TextView tracText = (TextView) findViewById(R.id.tracking);
            tracText.setText(tracking);
            tracText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Shows the dialog again and hides the content, so the web view takes over the
                    // screen until back is pressed.
                    loadingDialog.show();
                    contentView.setVisibility(View.GONE);
                    String trackingUrl = String.format("http://product.store.example/payments/tracking/%s", tracking);
                    Log.d("Log", "tracking " + trackingUrl);
                    trackingWebView.loadUrl(trackingUrl);
                    trackingWebView.setVisibility(View.VISIBLE);
                }
            });
            findViewById(R.id.text_tracking_clipboard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Tracks the tracking code copy event.
                    EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);
                    // Sends the same properties as the screen event, with the fee recomputed the
                    // same way, under the copy event.
                    eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                    eventProperties.put(TrackingEventParamKey.PRODUCT_ID, purchase.getProductId());
                    eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(purchase.product.getCategoryId()));
                    eventProperties.put(TrackingEventParamKey.BUYER_ID, purchase.getBuyerId());
                    eventProperties.put(TrackingEventParamKey.SALE_ID, purchase.purchaseId);
                    eventProperties.put(TrackingEventParamKey.PRICE, String.valueOf(purchase.product.getPrice()));
                    final int fee = purchase.sellerFee != null ? purchase.sellerFee : purchase.globalFee;
                    eventProperties.put(TrackingEventParamKey.FEE, String.valueOf(fee));
                    eventProperties.put(TrackingEventParamKey.HAND_DELIVERY, String.valueOf(false));
                    eventProperties.put(TrackingEventParamKey.CORREIOS_DELIVERY, String.valueOf(true));
                    TrackerHelper.trackEvent(BuyerTracking.this, TrackingEvent.PAYMENTS_TRACKING_CODE_COPY, eventProperties);

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", tracking);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getApplicationContext(), "Código de rastreio copiado com sucesso!", Toast.LENGTH_SHORT).show();


                }
            });
        }

        // Accept posts with no body and a JSON content type, plus the app's required headers built
        // from the version name.
        findViewById(R.id.bt_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String url = String.format("https://cart.store.example/api/purchase/%s/accept/ok", purchase.purchaseId);
                AsyncHttpClient httpClient = new AsyncHttpClient();
                CustomHttpHeaders.addRequiredHeaders(httpClient, ((ObmezaApplication) getApplication()).getVersionName());
                httpClient.post(getApplicationContext(), url, null, "application/json", new RetainedResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        super.onSuccess(statusCode, headers, responseBody);
                        // The dialog is built from the clicked view's context and also receives
                        // this activity.
                        final DialogSucess sucess = new DialogSucess(view.getContext(), "Venda realizada com sucesso!", "Agora imprima a etiqueta e leve seu produto nos correios!", BuyerTracking.this);
                        sucess.show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // The body is null when the request fails without a response.
                        final String message = responseBody != null ? new String(responseBody) : "";
                        final DialogError error1 = new DialogError(view.getContext(), "Problemas ao aceitar a venda!", message, BuyerTracking.this);
                        error1.show();
                    }
                });
            }
        });


        // Fetches the product as JSON to replace the title and description from the Purchase with
        // the server's values.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(getApplicationContext(), "http://api.store.example/v1/api/product/" + purchase.getProductId(), new RetainedResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody, "UTF-8");
                    JSONObject prod = new JSONObject(result);
                    titleProduct.setText(prod.getString("name"));
                    descriptionProduct.setText(prod.getString("description"));
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    };
                    // The Handler is bound to the thread running this callback; dismissal is
                    // scheduled only after both fields are set.
                    new Handler().postDelayed(r, 2 * 1000);
                } catch (Exception e) {

                }
                super.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                loadingDialog.dismiss();
            }
        });

        // Loads the product image through proxyImageURL with 300 as the second argument; on
        // success the spinner is hidden and the image shown, and on error the spinner stays.
        String urlImage = StringsUtil.proxyImageURL("http://api.store.example/v1/api/product/get/"+purchase.product.getObjectId()+"/image", 300);
        final ImageView mainProduct = (ImageView) findViewById(R.id.main_product_image);
        Picasso.with(getApplicationContext())
                .load(urlImage)
                .into(mainProduct, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        findViewById(R.id.productLoader).setVisibility(View.GONE);
                        mainProduct.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError() {

                    }
                });
        findViewById(R.id.reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reject follows the same request as accept, differing only in the "not" path
                // ending and the dialog texts.
                String url = String.format("https://cart.store.example/api/purchase/%s/accept/not", purchase.purchaseId);
                AsyncHttpClient httpClient = new AsyncHttpClient();
                CustomHttpHeaders.addRequiredHeaders(httpClient, ((ObmezaApplication) getApplication()).getVersionName());
                httpClient.post(getApplicationContext(), url, null, "application/json", new RetainedResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        final DialogSucess sucess = new DialogSucess(v.getContext(), "Você recusou essa venda!", "O Pagamento já foi devolvido ao comprador.", BuyerTracking.this);
                        sucess.show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);

                        // Building the error dialog is wrapped so that any exception leaves the
                        // screen without a dialog; a missing response body gives an empty message.
                        try {
                            final String message = responseBody != null ? new String(responseBody) : "";
                            final DialogError error1 = new DialogError(v.getContext(), "Problemas ao rejeitar a venda!", message, BuyerTracking.this);
                            error1.show();
                        }catch (Exception e){

                        }
                    }
                });
            }
        });
    }

    /**
     * Styles the toolbar with a back icon, title and pink text color, then makes it the action
     * bar; if anything fails, the screen keeps its default bar.
     */
    void setActionBar() {
        try {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
            toolbar.setTitle("Minhas Compras");
            toolbar.setTitleTextColor(getResources().getColor(R.color.obmeza_pink));
            setSupportActionBar(toolbar);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean consume;

        // Handles item selection.
        switch (item.getItemId()) {
            // The home arrow goes through onBackPressed, so it also closes the tracking page
            // before leaving.
            case android.R.id.home:
                consume = true;
                onBackPressed();
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }

        return consume;
    }

    @Override
    public void onBackPressed() {
        // Handles tracking code WebView.
        if (trackingWebView.getVisibility() == View.VISIBLE) {
            trackingWebView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * {@link android.webkit.WebViewClient} for {@link #trackingWebView}.
     */
    private final class TrackingWebClient extends WebViewClient {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);

            // Runs on every finished page, including each page reached inside the web view, so the
            // dialog shown when the code was tapped is closed once the first page finishes.
            loadingDialog.dismiss();
        }
    }
}
