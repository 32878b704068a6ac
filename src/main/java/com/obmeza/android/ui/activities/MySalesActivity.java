package com.obmeza.android.ui.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.api.Purchase;
import com.obmeza.android.models.api.PurchaseStatus;
import com.obmeza.android.models.api.ResultPurchaseAPI;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.pagamentos.InHandsPurchaseActivity;
import com.obmeza.android.ui.activities.pagamentos.OrderAcceptanceActivity;
import com.obmeza.android.ui.activities.pagamentos.SellerPrintLabel;
import com.obmeza.android.ui.activities.pagamentos.WebViewActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.obmeza.android.ui.adapters.DealsAdapter;
import com.obmeza.android.ui.widgets.AmbatanaSwipeToRefreshLayout;
import com.obmeza.android.utils.ItemClickSupport;
import com.parse.ParseUser;

import org.apache.http.Header;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import timber.log.Timber;

/**
 * "Minhas Vendas": the signed-in user's sales from the wallet API (purchases/seller), in the same
 * list as MyDealsActivity shows the purchases, with the buyer as the other party. A tap opens the
 * screen for the sale's state: accepting it, printing the Correios label and its tracking, or the
 * hand-over in person. A screen that changed the sale (RESULT_OK) makes the list reload.
 */
public class MySalesActivity extends DrawableBase {

    private static final int REQUEST_CODE_SALE = 1754;

    private List<Purchase> sales = new ArrayList<Purchase>();
    private AmbatanaSwipeToRefreshLayout swipeToRefresh;
    private RecyclerView recyclerView;
    private View emptyListView;
    private TextView emptyListText;
    private DialogLoading loadingDialog;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_my_sales_deals);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean hasFinished) {
        if (hasFinished) {
            return;
        }
        final EnumMap<TrackingEventParamKey, String> payload = new EnumMap<>(TrackingEventParamKey.class);
        payload.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_MY_SALES_SCREEN, payload);

        showBackIconAndHideDrawerButton(R.mipmap.ic_back_pink);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle("Minhas Vendas");
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_sales_deals);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                if (position >= 0 && position < sales.size()) {
                    showSaleScreen(sales.get(position));
                }
            }
        });

        emptyListView = findViewById(R.id.buttonSuccess);
        emptyListView.setVisibility(View.INVISIBLE);
        emptyListText = (TextView) findViewById(R.id.naoTemProduct);
        emptyListText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/panton_bigger.ttf"));

        findViewById(R.id.howItsWorks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(WebViewActivity.getHelpCenterPageStartedIntent(MySalesActivity.this,
                        "articles/115006447807-Anunciando-e-habilitando-para-vender-online", "sale-list"));
            }
        });
        findViewById(R.id.newProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(getApplicationContext(), ProductNewActivity.class);
                intent.putExtra(TrackingEventParamKey.SCREEN_NAME.toString(), "sale-list");
                final ArrayList<Category2> categories = Products.getCategories(MySalesActivity.this);
                if (!categories.isEmpty()) {
                    intent.putParcelableArrayListExtra("api-categories", categories);
                }
                startActivity(intent);
                finish();
            }
        });

        loadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
        loadingDialog.show();

        setupSwipeRefresh();
        requestUserSales(false);
    }

    private void setupSwipeRefresh() {
        swipeToRefresh = (AmbatanaSwipeToRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeToRefresh.setAcceptEvents(true);
        swipeToRefresh.setEnabled(true);
        swipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.gray_spinner));
        final int swipeRefreshMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int swipeRefreshEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        final int verticalOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        swipeToRefresh.setProgressViewOffset(false, verticalOffset + swipeRefreshMargin, verticalOffset + swipeRefreshEndMargin);
        swipeToRefresh.setOnChildScrollUpListener(new AmbatanaSwipeToRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                return ViewCompat.canScrollVertically(recyclerView, -1);
            }
        });
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestUserSales(true);
            }
        });
    }

    /**
     * With swipe the pull-to-refresh spinner shows the load; otherwise the loading dialog does.
     */
    private void requestUserSales(final boolean swipe) {
        if (swipe) {
            swipeToRefresh.setRefreshing(true);
        }
        final AsyncHttpClient client = new AsyncHttpClient();
        CustomHttpHeaders.addRequiredHeaders(client, ((ObmezaApplication) getApplication()).getVersionName());
        final String url = "https://cart.shop.example/api/wallet/" + ParseUser.getCurrentUser().getObjectId() + "/purchases/seller";
        client.get(getApplicationContext(), url, new RetainedResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                hideProgress();
                if (isFinishing() || bytes == null) {
                    return;
                }
                try {
                    final ResultPurchaseAPI result = new Gson().fromJson(new String(bytes), ResultPurchaseAPI.class);
                    showSales(result == null || result.listPurchases == null
                            ? new ArrayList<Purchase>() : result.listPurchases);
                } catch (JsonSyntaxException e) {
                    Timber.e(e, "requestUserSales : unexpected response");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Timber.w(throwable, "requestUserSales : status %d", statusCode);
                hideProgress();
            }
        });
    }

    private void showSales(List<Purchase> newSales) {
        sales = newSales;
        final DealsAdapter adapter = new DealsAdapter(sales);
        adapter.showBuyerInfo(true);
        recyclerView.setAdapter(adapter);

        final int emptyVisibility = sales.isEmpty() ? View.VISIBLE : View.GONE;
        if (sales.isEmpty()) {
            emptyListText.setText("Você ainda não vendeu nada =(");
        }
        emptyListText.setVisibility(emptyVisibility);
        findViewById(R.id.image_not_selling).setVisibility(emptyVisibility);
        emptyListView.setVisibility(emptyVisibility);
    }

    /**
     * A sale waiting for the seller, or a finished one, opens the acceptance screen; a Correios
     * sale to send or on its way opens the label and tracking; a sale handed over in person, or
     * refunded by the buyer, opens the hand-over screen as seen by the seller. Other states have
     * nothing to do and open nothing.
     */
    private void showSaleScreen(Purchase sale) {
        final PurchaseStatus status = sale.purchaseStatus;
        if (status == null || sale.product == null) {
            return;
        }
        if (status == PurchaseStatus.WAITING_SELLER_ACCEPT || status == PurchaseStatus.DONE) {
            startActivityForResult(OrderAcceptanceActivity.getStartIntent(this, sale), REQUEST_CODE_SALE);
        } else if (status == PurchaseStatus.REFUNDED
                || (!sale.delivery && status == PurchaseStatus.WAITING_SHIPPING)) {
            final Products product = Products.toProductsModel(sale.product);
            startActivityForResult(InHandsPurchaseActivity.getStartIntent(this, sale, product, true), REQUEST_CODE_SALE);
        } else if (sale.delivery && (status == PurchaseStatus.WAITING_SHIPPING
                || status == PurchaseStatus.WAITING_DELIVERY
                || status == PurchaseStatus.DELIVERED
                || status == PurchaseStatus.DELIVERY_FAILED)) {
            final Intent intent = new Intent(this, SellerPrintLabel.class);
            intent.putExtra("purchase", sale);
            intent.putExtra(SellerPrintLabel.EXTRA_PRODUCT, Products.toProductsModel(sale.product));
            startActivityForResult(intent, REQUEST_CODE_SALE);
        }
    }

    private void hideProgress() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (swipeToRefresh != null) {
            swipeToRefresh.setRefreshing(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SALE) {
            if (resultCode == RESULT_OK) {
                requestUserSales(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (swipeToRefresh != null) {
            swipeToRefresh.setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (swipeToRefresh != null) {
            swipeToRefresh.setAcceptEvents(false);
        }
        super.onDestroy();
    }
}
