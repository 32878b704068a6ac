/*
 * Shows the signed-in user's purchases as a buyer in a refreshable list and routes taps on each
 * purchase to the matching follow-up screen. onCreate sets up the views and starts the first load.
 * requestUserDeals fetches the purchases over HTTP, parses the JSON with Gson, and rebuilds the
 * adapter, the empty state and the click routing from the new list. The shared purchases field is
 * read by the click listener by position, so it must stay the same list the adapter shows. A
 * loading dialog covers the first load, and a swipe spinner covers later reloads, including the
 * one triggered when the purchase screen returns RESULT_OK.
 */
package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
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
import com.obmeza.android.ui.activities.pagamentos.BankSlipWebViewActivity;
import com.obmeza.android.ui.activities.pagamentos.BuyerTracking;
import com.obmeza.android.ui.activities.pagamentos.InHandsPurchaseActivity;
import com.obmeza.android.ui.activities.pagamentos.WebViewActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.obmeza.android.ui.adapters.DealsAdapter;
import com.obmeza.android.ui.widgets.AmbatanaSwipeToRefreshLayout;
import com.obmeza.android.utils.ItemClickSupport;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.apache.http.Header;

/**
 * The layout comes from setContentView below, and all view setup happens in onCreate(Bundle,
 * boolean), only when fastCreate is false.
 */
public class MyDealsActivity extends DrawableBase {
    /**
     * Replaced as a whole on every successful response, and indexed by adapter position in the
     * click listener.
     */
    List<Purchase> purchases;
    /**
     * A new adapter is built on each successful load in requestUserDeals.
     */
    DealsAdapter deas;
    LinearLayout sell;
    @InjectView(R.id.newProduct)
    TextView newProduct;

    @InjectView(R.id.howItsWorks)
    TextView howItWorks;
    /**
     * Stays null until setupSwipeRefresh runs, which onDestroy checks for.
     */
    private AmbatanaSwipeToRefreshLayout swipeToRefresh;
    private RecyclerView recyclerView;

    @InjectView(R.id.buttonSuccess)
    View emptyListView;

    @InjectView(R.id.naoTemProduct)
    TextView emptyListText;

    /**
     * Shown before the first request, then dismissed two seconds after a success or at once on
     * failure.
     */
    private DialogLoading loadingDialog;

    /**
     * Set in onCreate to the current instance.
     */
    public static Activity here;


    /**
     * The try/catch drops any exception from finding the toolbar or setting its icon, so a missing
     * toolbar does not stop onCreate.
     */
    void setHeader() {
        sell = (LinearLayout) findViewById(R.id.sell);
        showBackIconAndHideDrawerButton(R.mipmap.ic_back_pink);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Minhas Compras");

        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

            toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_my_sales_deals);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean fastCreate) {
        if (!fastCreate) {
            EnumMap<TrackingEventParamKey, String> payload = new EnumMap<>(TrackingEventParamKey.class);
            // Needs a logged-in Parse user, because getObjectId is called on the current user
            // without a null check.
            payload.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_MY_DEALS_SCREEN, payload);

            // Injection must come before the annotated fields are touched on the next line.
            ButterKnife.inject(this);
            // Hidden until the response decides between the list and the empty state.
            emptyListView.setVisibility(View.INVISIBLE);

            loadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
            loadingDialog.show();

            setHeader();
            // Must be assigned before setupSwipeRefresh and requestUserDeals, because both
            // callbacks dereference recyclerView.
            recyclerView = (RecyclerView) findViewById(R.id.recycler_sales_deals);

            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/panton_bigger.ttf");
            here = MyDealsActivity.this;
            emptyListText.setTypeface(font);

            setupSwipeRefresh();
            // The first load passes false, so no swipe spinner is shown; the loading dialog covers
            // it instead.
            requestUserDeals(false);

            howItWorks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = WebViewActivity.getHelpCenterPageStartedIntent(MyDealsActivity.this, "articles/115006473667-Comprando-com-cart%C3%A3o-de-cr%C3%A9dito-no-Obmeza", "purchase-list");
                    MyDealsActivity.this.startActivity(intent);
                }
            });

            newProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the screen name, and attaches the categories only when the list is
                    // not empty, then finishes this activity so Back does not return here.
                    Intent i = new Intent(getApplicationContext(), ProductNewActivity.class);

                    i.putExtra(TrackingEventParamKey.SCREEN_NAME.toString(), "purchase-list");

                    ArrayList<Category2> categories = Products.getCategories(MyDealsActivity.this);
                    if (!categories.isEmpty()) {
                        i.putParcelableArrayListExtra("api-categories", categories);
                    }

                    startActivity(i);
                    finish();
                }
            });


        }
    }


    /**
     * Returns true without adding items, so an empty menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            // The toolbar back arrow closes the screen.
            case android.R.id.home:
                finish();
                ret = true;

                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private void setupSwipeRefresh() {
        swipeToRefresh = (AmbatanaSwipeToRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeToRefresh.setAcceptEvents(true);

        swipeToRefresh.setEnabled(true);
        swipeToRefresh.setColorSchemeResources(R.color.gray_spinner);
        // Each progress offset is its dimen plus 2dp converted to pixels; for example, at density
        // 2.0 the 2dp becomes 4px, so a 10px start margin gives 14.
        int swipeRefreshMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int toMarginVerticalOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        swipeToRefresh.setProgressViewOffset(false, toMarginVerticalOffset + swipeRefreshMargin, toMarginVerticalOffset + swipeRefreshEndMargin);
        swipeToRefresh.setOnChildScrollUpListener(new AmbatanaSwipeToRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                // Pull-to-refresh starts only when the list cannot scroll further up.
                return ViewCompat.canScrollVertically(recyclerView, -1);
            }
        });
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestUserDeals(true);
            }
        });
    }

    /**
     * When swipe is true the spinner is shown here and hidden in either callback; when false, the
     * loading dialog is the only indicator.
     */
    private void requestUserDeals(final boolean swipe) {
        if (swipe) {
            showRefreshing();
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // A fresh client is created per call, so the required headers must be added again every
        // time.
        CustomHttpHeaders.addRequiredHeaders(client, ((ObmezaApplication) getApplication()).getVersionName());

        client.get(getApplicationContext(), "https://cart.shop.example/api/wallet/" + ParseUser.getCurrentUser().getObjectId() + "/purchases/buyer", new RetainedResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (swipe) {
                    hideRefreshing();
                }
                // Decodes with the platform default charset.
                String json_string = new String(bytes);

                ResultPurchaseAPI res = (new Gson()).fromJson(json_string, ResultPurchaseAPI.class);

                Log.d("LOG", json_string);

                // The layout manager, animator and adapter are reattached on every success, so a
                // reload shows exactly the new list.
                purchases = res.listPurchases;

                deas = new DealsAdapter(purchases);
                deas.showBuyerInfo(false);
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(deas);

                // With no purchases, the text, image and empty view are all made visible;
                // otherwise all three are removed from layout with GONE.
                if (purchases.isEmpty()) {
                    emptyListText.setText("Você não tem nenhuma compra =(");
                    emptyListText.setVisibility(View.VISIBLE);
                    findViewById(R.id.image_not_selling).setVisibility(View.VISIBLE);
                    emptyListView.setVisibility(View.VISIBLE);
                } else {
                    emptyListText.setVisibility(View.GONE);
                    findViewById(R.id.image_not_selling).setVisibility(View.GONE);
                    emptyListView.setVisibility(View.GONE);
                }

                ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int i, View view) {


                        // The clicked view's tag is compared to a PurchaseStatus value.
                        // WAITING_DELIVERY with delivery opens tracking; WAITING_SHIPPING without
                        // delivery opens the purchase screen; WAITING_PAYMENT opens the bank slip
                        // only when useBoleto is true and a link exists. Any other combination
                        // does nothing.
                        if (view.getTag().equals(PurchaseStatus.WAITING_DELIVERY) && purchases.get(i).delivery) {
                            Intent infoIntent = new Intent(view.getContext(), BuyerTracking.class);

                            Bundle b = new Bundle();
                            b.putSerializable("purchase", purchases.get(i));

                            infoIntent.putExtras(b);
                            infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Request code 1 falls to the default branch of onActivityResult, so
                            // returning from tracking does not reload.
                            startActivityForResult(infoIntent, 1);

                        } else {
                            if (view.getTag().equals(PurchaseStatus.WAITING_SHIPPING) && !purchases.get(i).delivery) {
                                showPurchaseScreen(purchases.get(i));

                            } else {
                                if (view.getTag().equals(PurchaseStatus.WAITING_PAYMENT) && purchases.get(i).useBoleto != null && purchases.get(i).useBoleto && purchases.get(i).boletoLink != null) {

                                    Intent intent = BankSlipWebViewActivity.getStartedIntent(MyDealsActivity.this, purchases.get(i).boletoLink);
                                    startActivity(intent);
                                }

                            }
                        }

                    }
                });

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                    }
                };
                // The dismissal is delayed two seconds on the current thread's looper, and
                // isShowing guards against a dialog already closed.
                new Handler().postDelayed(runnable, 2000);

                super.onSuccess(i, headers, bytes);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // The list keeps whatever it showed before; only the indicators are cleared.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (swipe) {
                    hideRefreshing();
                }
            }
        });
    }

    private void showPurchaseScreen(Purchase purchase) {
        Products product = Products.toProductsModel(purchase.product);
        Intent intent = InHandsPurchaseActivity.getStartIntent(MyDealsActivity.this, purchase, product, false);
        // Request code 1753 is the one onActivityResult answers with a reload when the result is
        // OK.
        startActivityForResult(intent, 1753);

    }

    /**
     * Repeats the same request but only replaces the purchases field; the adapter and views are
     * not touched.
     */
    void loadMore() {

        AsyncHttpClient client = new AsyncHttpClient();
        CustomHttpHeaders.addRequiredHeaders(client, ((ObmezaApplication) getApplication()).getVersionName());
        client.get(getApplicationContext(), "https://cart.shop.example/api/wallet/" + ParseUser.getCurrentUser().getObjectId() + "/purchases/buyer", new RetainedResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json_string = new String(bytes);

                ResultPurchaseAPI res = (new Gson()).fromJson(json_string, ResultPurchaseAPI.class);

                Log.d("LOG", json_string);

                purchases = res.listPurchases;
            }
        });
    }

    protected void showRefreshing() {
        swipeToRefresh.setEnabled(true);
        // Re-enables the layout first, so the spinner can show.
        swipeToRefresh.setRefreshing(true);
    }

    protected void hideRefreshing() {
        swipeToRefresh.setRefreshing(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only an OK result from the purchase screen reloads the list with the spinner; other
            // results for 1753 are ignored.
            case 1753:

                if (resultCode == RESULT_OK) {

                    requestUserDeals(true);

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("LOG", "RESUME");

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the spinner so it does not stay visible when the screen returns.
        if (swipeToRefresh != null) {
            hideRefreshing();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a fastCreate start, where setupSwipeRefresh never ran.
        if (swipeToRefresh != null) {
            swipeToRefresh.setAcceptEvents(false);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (here == this) {
            here = null;
        }
    }
}
