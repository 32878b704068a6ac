/*
 * Shows a paged, staggered grid of products in a fragment whose subclasses do the actual fetching
 * through startNewTask, resetAndReloadAllData and getEmptyViewText. onCreateView builds the grid,
 * adapter, pull-to-refresh and scroll listeners, loads the user's favorite ids and sends the
 * device id for a block check. Each fetch result comes back through updateUI, which appends to the
 * shared product list, updates offset and the reported total, and installs an endless-scroll
 * listener that asks for the next batch while fewer products are loaded than that total.
 * refreshData and resetData clear the list and restart from offset 0. Static fields (lastPaused,
 * favoritedIds, visiblePosition) are shared by every instance of every subclass.
 */
package com.obmeza.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseUser;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.R;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.Products;
import com.obmeza.android.tasks.taskresults.NegativeTaskResultProductList;
import com.obmeza.android.tasks.taskresults.PositiveTaskResultProductList;
import com.obmeza.android.tasks.taskresults.TaskResultProductList;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.ui.activities.UserDetailsActivity;
import com.obmeza.android.ui.adapters.ProductsAdapter;
import com.obmeza.android.ui.listeners.EndlessScrollListenerRecycler;
import com.obmeza.android.ui.widgets.AmbatanaSwipeToRefreshLayout;
import com.obmeza.android.ui.widgets.RecyclerViewWithEmpty;
import com.obmeza.android.ui.widgets.SellButtonLayout;
import com.obmeza.android.utils.DeviceInfoUtil;
import com.obmeza.android.utils.DiskCache;
import com.obmeza.android.utils.SharedPreferencesHelper;
import com.obmeza.android.utils.UserDataHandler;
import com.obmeza.android.utils.UserHelper;
import com.obmeza.android.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ProductListAbstractFragment extends Fragment {

    public static final String URL_BANNER_ADS = "https://assets.marketplace.example/json/dialog.json";
    private boolean isOnline = false;

    /**
     * Sets the payment mode flag; onCreateView later replaces it with the activity intent's
     * "online" extra, so a value set here before the view is built is kept only if that read
     * fails.
     */
    public void isOnlinePayment(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public static boolean isonline = false;

    public static final int NUMBER_PAGES_DISMISS_BUBBLE = 2;
    public static final int NUMBER_OF_PRODUCTS_PER_BATCH = 20;
    /**
     * 30 * 60 * 1000 * 60 is 108,000,000 ms, which is 30 hours; it fits in an int before widening
     * to long.
     */
    public static final long MAXIMUM_PAUSE_TIME_BEFORE_RESET = 30 * 60 * 1000 * 60;

    /**
     * Marks lastPaused as unset, so shouldReloadDataOnResume treats the elapsed time as zero.
     */
    private static final int DEF_VALUE_LAST_ACTIVITY_PAUSED = -1;
    private static final int REQUEST_CODE_IMEI = 3;
    private static Toast distanceToast;
    /**
     * Static, so a pause in any instance of any subclass sets the time the next resumed instance
     * measures against.
     */
    private static long lastPaused = DEF_VALUE_LAST_ACTIVITY_PAUSED;
    /**
     * Built by extractFavorites as " - id1 - id2 ..." and read elsewhere through this public
     * static.
     */
    public static String favoritedIds = "";
    /**
     * First visible grid position of the first span, written on every scroll by the listener in
     * onCreateView.
     */
    public static int visiblePosition = 0;
    public ProductsAdapter adapter;
    Bitmap bp;
    DonutProgress dp;
    /**
     * Still used: it holds the total count reported by the last positive result and is the limit
     * onLoadMore checks before fetching more.
     */
    @Deprecated
    protected volatile int db_total_products = 0;
    /**
     * Paging position taken from the last positive result's page value; onLoadMore adds one batch
     * size to it for the next request.
     */
    protected volatile int offset = 0;
    protected CountryCurrencyInfo countryCurrencyInfo;
    protected String distanceType;
    protected String languageCode;
    protected LatitudeLongitude userLocationPoint;
    public RecyclerViewWithEmpty recyclerView = null;
    private SellButtonLayout sellButtonLayout;
    private AmbatanaSwipeToRefreshLayout swipeToRefresh;
    private SellButtonLayout.HandleSellTap tapHandler;
    /**
     * The single list the adapter shows; it is cleared and appended to in place, never swapped,
     * because the adapter was built over this same instance.
     */
    private List<Products> allProducts = new ArrayList<>();
    private int columnCount = 2;

    public DiskCache mCache;
    protected TextView notFoundTextView;
    ImageView notFoundImage;
    /**
     * True between onCreateView and the first onResume, so that onResume skips the reload checks
     * right after the view was built.
     */
    private boolean onCreateView;
    private String text = "";
    protected String tabName;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;
    private TextView distanceText;

    /**
     * Created on the thread that constructs the fragment; runnables posted here run after the
     * current call, so adapter updates and scrolls happen once the list change is complete.
     */
    private Handler handler = new Handler();
    /**
     * Handles the Sell element tap
     * @param activity Activity to handle the event
     */
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement HandleSellTap; the cast fails fast with the host's
        // class name in the message instead of failing later on a tap.
        super.onAttach(activity);
        try {
            tapHandler = (SellButtonLayout.HandleSellTap)activity;
            setTapHandledForSellLayout();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement HandleSellTap");
        }
        // swipeToRefresh still exists only when the view outlived a detach; it is switched back on
        // to undo disableSwipeToRefreshEvents from onDetach.
        if(swipeToRefresh != null) {
            swipeToRefresh.setAcceptEvents(true);
        }
    }

    /**
     * Loads the ids of the current user's favorites in one request (up to 9999 rows) and stores
     * them in favoritedIds; does nothing for users UserHelper does not treat as registered.
     */
    void extractFavorites() {
        try {
            if (UserHelper.isRegistered(ParseUser.getCurrentUser())) {
                AsyncHttpClient client = new AsyncHttpClient();

                Log.d("LOGD", "https://api.marketplace.example/v1/api/user/" + ParseUser.getCurrentUser().getObjectId() + "/favorites?rows=9999&offset=0");

                client.get(getActivity(), "https://api.marketplace.example/v1/api/user/" + ParseUser.getCurrentUser().getObjectId() + "/favorites?rows=9999&offset=0", new RetainedResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Reset before parsing so each successful response replaces the old ids;
                        // if parsing fails midway, only the ids appended before the failure
                        // remain.
                        favoritedIds = "";
                        try {
                            String s = new String(responseBody, "UTF-8");
                            JSONArray lis = new JSONObject(s).getJSONArray("data");

                            for (int i = 0; i < lis.length(); i++) {
                                // For ids "a" then "b" this yields " - a - b", each id preceded by
                                // the separator, including the first.
                                favoritedIds = favoritedIds + " - " + lis.getJSONObject(i).get("objectId");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        super.onSuccess(statusCode, headers, responseBody);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        error.printStackTrace();
                        super.onFailure(statusCode, headers, responseBody, error);
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends the device id read by DeviceInfoUtil to the block server named in resources, and on a
     * response with "blocked" true ends this app's own process.
     */
    void sendImeiToServer() {
        String imei = DeviceInfoUtil.getIMEI(getActivity());
        AsyncHttpClient client = new AsyncHttpClient();
        System.out.println("Send imei to server");
        client.get(getString(R.string.device_block_server) + "/fenix/api/block/imei/" + imei, new RetainedResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                super.onFailure(statusCode, headers, responseBody, error);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                System.out.println("Blocked get");
                try {
                    String s = new String(responseBody);
                    JSONObject jsonObject = new JSONObject(s);

                    // getBoolean throws when the key is missing or not a boolean; the catch below
                    // prints it and the app keeps running.
                    boolean blocked = jsonObject.getBoolean("blocked");
                    Log.d("LOGBLOCKED", blocked + "");
                    if (blocked) {
                        // Kills the current process at once, from inside the response callback,
                        // without any further lifecycle calls.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's layout params are not applied from the
        // container here.
        View view = inflater.inflate(R.layout.fragment_product_listing, null, false);

        // getArguments() must not be null here, since this call sits outside the try block; the
        // subclass or caller has to supply arguments holding the tab key.
        tabName = getArguments().getString(TrackingEventParamKey.TAB.toString());

        // Any exception in this block is caught and dropped, so the remaining setup steps after
        // the one that threw are skipped and execution continues with the IMEI request.
        try {
            notFoundTextView = (TextView) view.findViewById(R.id.product_listing_text_not_found);
            notFoundImage = (ImageView) view.findViewById(R.id.image_not_selling);
            columnCount = getActivity().getResources().getInteger(R.integer.gridview_columns);
            // Read distance type
            distanceType = SharedPreferencesHelper.loadDistanceType(getActivity());
            distanceText = (TextView) view.findViewById(R.id.distanceText);
            // RecyclerView
            recyclerView = (RecyclerViewWithEmpty) view.findViewById(R.id.list_products_view);
            recyclerView.setHasFixedSize(true);
            // One column per span; the count comes from a resource, so it can differ per screen
            // configuration.
            staggeredGridLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
            distanceFloating = view.findViewById(R.id.distanceFloating);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);
            recyclerView.setEmptyView(notFoundTextView);

            setHasOptionsMenu(true);
            // Swipe refresh layout
            trySetupSwipeRefresh(view);
            // Must follow trySetupSwipeRefresh because it only acts when that method found the
            // layout.
            updateSwipeRefreshProgressBar();
            allProducts.clear();
            countryCurrencyInfo = Utils.loadCountryCurrencyInfo(getActivity());

            // The adapter wraps allProducts itself, so later addAll and clear calls on the list
            // only need notify calls, not a new adapter.
            adapter = new ProductsAdapter(getActivity(), allProducts, getActivity());
            adapter.setScreenName(tabName);
            adapter.setCurrentScreen(getArguments().getString("current-tab"));
            recyclerView.setAdapter(adapter);

            // Throws inside the try when the activity intent has no extras, which also skips
            // extractFavorites below.
            isOnline = getActivity().getIntent().getExtras().getBoolean("online", false);

            extractFavorites();

            if (isOnline) {
                Toast.makeText(getContext(),"isOnline",Toast.LENGTH_SHORT).show();
            }


        } catch (Exception e) {
        }

        sendImeiToServer();

        sellButtonLayout = (SellButtonLayout) view.findViewById(R.id.sell_button_layout);
        setTapHandledForSellLayout();

        // Receive one position per span from the layout manager, which rejects an array shorter
        // than the span count, so up to 50 columns fit.
        final int positionsVisible[] = new int[50];
        final int positionsVisibleLast[] = new int[50];

        // Hides or shows the post button and the activity's top content as the user scrolls, and
        // updates the distance label from the first visible product.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // SETTLING is the fling phase after the finger lifts; the direction stored in up
                // by onScrolled decides which way the header goes.
                if(newState == RecyclerView.SCROLL_STATE_SETTLING) {

                    if(getActivity() instanceof UserDetailsActivity) {
                        // Hides the post button, collapses the top content and gives the tabs a 40
                        // px top margin.
                        final Runnable r = new Runnable()
                        {
                            public void run()
                            {
                                ProductListingActivity.hidePostButton(getActivity());

                                collapse(getActivity().findViewById(R.id.relativeContent));

                                LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.tabs_container);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(0, 40, 0, 0);
                                ll.setLayoutParams(params);


                            }
                        };

                        Handler h = new Handler();

                        if(getActivity() instanceof UserDetailsActivity) {

                            // Reverses r: shows the post button, removes the tabs' top margin and
                            // expands the top content again.
                            final Runnable r1 = new Runnable() {
                                public void run() {

                                    ProductListingActivity.showPostButton(getActivity());


                                    LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.tabs_container);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                    params.setMargins(0, 0, 0, 0);
                                    ll.setLayoutParams(params);


                                    expand(getActivity().findViewById(R.id.relativeContent));

                                }
                            };

                            // Posting with a 1 ms delay runs the view changes after this scroll
                            // callback returns.
                            if (up) {

                                h.postDelayed(r, 1);

                                up = false;


                            } else {

                                // Only expands when the content is fully collapsed, which avoids
                                // starting expand on a view that is still visible; up is then set
                                // so the next settle collapses again.
                                if (getActivity().findViewById(R.id.relativeContent).getVisibility() == View.GONE) {
                                    h.postDelayed(r1, 1);

                                    up = true;
                                }
                            }
                        }
                    } else if(getActivity() instanceof ProductListingActivity) {

                        // In the listing activity only the post button reacts; the header is left
                        // as it is.
                        if (up) {
                            ProductListingActivity.hidePostButton(getActivity());
                        } else {
                            ProductListingActivity.showPostButton(getActivity());
                        }

                    }

                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    if (up) {
                        ProductListingActivity.hidePostButton(getActivity());
                    } else {
                        ProductListingActivity.showPostButton(getActivity());
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                try {

                    // Positive dy means the list content moves up as the user scrolls toward later
                    // items; zero counts as not up.
                    if (dy > 0) {
                        up = true;
                    } else {
                        up = false;
                    }

                    staggeredGridLayoutManager.findFirstVisibleItemPositions(positionsVisible);

                    staggeredGridLayoutManager.findLastVisibleItemPositions(positionsVisibleLast);

                    // Uses the first span's first visible item; with an empty list or no visible
                    // item the lookup throws and the catch skips the rest, including
                    // visiblePosition.
                    Products product = allProducts.get(positionsVisible[0]);

                    // Shipped products hide the floating distance view; nothing here shows it
                    // again.
                    if(product.shipment) {
                        distanceFloating.setVisibility(View.GONE);
                    }

                    text = Products.getDistanceString(product, 0);
                    if (product.getBucket() > 0) {
                        // The label shows bucket times radius in km, with 3 used when the product
                        // is zero; for bucket 2 and radius 5 it shows 10, for radius 0 it shows 3.
                        int bucket = product.getBucket() * product.getRadius();
                        if (bucket == 0) {
                            bucket = 3;
                        }

                        distanceText.setText("até " + bucket + " km de você");
                    } else if(distanceText != null) {

                        if(text != null && !text.isEmpty()) {

                            int bucket = product.getBucket() * product.getRadius();
                            if (bucket == 0) {
                                bucket = 3;
                            }

                            distanceText.setText("até " + bucket + " km de você");
                        } else {

                            int bucket = product.getBucket() * product.getRadius();
                            if (bucket == 0) {
                                bucket = 3;
                            }

                            distanceText.setText("até " + bucket + " km de você");
                        }

                    }

                    visiblePosition = positionsVisible[0];


                } catch (Exception e) {
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });





        // Consumed by the next onResume so the freshly built view is not reloaded straight away.
        onCreateView = true;
        getActivity().findViewById(R.id.toolbar_actionbar).setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Shrinks the view's height from its current measured height to zero, then sets it GONE on the
     * last frame so it no longer takes space.
     */
    public static void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation anim = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                }else{
                    // Linear shrink: with an initial height of 300 px, at interpolatedTime 0.5 the
                    // height is 300 - 150 = 150 px.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Duration in ms equals the height in dp, so taller views take longer: 300 px at density 2
        // gives 150 ms.
        anim.setDuration((int)(initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(anim);
    }

    /**
     * Slides the view in from above its top edge when the argument equals "expand"; any other
     * string slides it up by its own height and sets it GONE when the animation ends.
     */
    public void expandOrCollapse(final View v, String exp_or_colpse) {
        TranslateAnimation anim = null;
        if (exp_or_colpse.equals("expand"))
        {
            // Starting at -height puts the view just above its final place, so it appears to drop
            // into position.
            anim = new TranslateAnimation(0.0f, 0.0f, -v.getHeight(), 0.0f);
            v.setVisibility(View.VISIBLE);
        }
        else{
            anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -v.getHeight());
            Animation.AnimationListener collapselistener = new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}

            };

            anim.setAnimationListener(collapselistener);
        }

        // 300 ms with an interpolator factor of 0.5, which starts slowly and speeds up more gently
        // than the default factor of 1.
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateInterpolator(0.5f));
        v.startAnimation(anim);
    }

    /**
     * Asks the system to show the given image file through an ACTION_VIEW intent with a file Uri
     * and any image type.
     */
    private void openScreenshot(File imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(imageFile);
        intent.setDataAndType(uri, "image/*");
        startActivity(intent);
    }

    /**
     * Passes the current handler, possibly null after onDetach, to the sell layout once that
     * layout exists; called from both onAttach and onCreateView because either may run first with
     * the layout present.
     */
    private void setTapHandledForSellLayout() {
        if(sellButtonLayout != null)
            sellButtonLayout.setTapHandler(tapHandler);
    }

    /**
     * Grows the view from 1 px to its measured height and ends at WRAP_CONTENT so later content
     * changes resize it normally.
     */
    public static void expand(final View view) {
        try {
            view.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final int targetHeight = view.getMeasuredHeight();


            // Set to 1 instead of 0 before making it visible, so the view starts nearly hidden
            // rather than jumping to full height for one frame.
            view.getLayoutParams().height = 1;
            view.setVisibility(View.VISIBLE);
            Animation a = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // On the final frame the height becomes WRAP_CONTENT instead of the measured
                    // pixel value, so the view is not fixed to the size taken at the start.
                    view.getLayoutParams().height = interpolatedTime == 1
                            ? LinearLayout.LayoutParams.WRAP_CONTENT
                            : (int)(targetHeight * interpolatedTime);
                    view.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            // Same dp-based timing as collapse: a 240 px target at density 3 takes 80 ms.
            a.setDuration((int)(targetHeight / view.getContext().getResources().getDisplayMetrics().density));
            view.startAnimation(a);
        } catch (Exception e) {

        }

    }

    /**
     * Configures pull-to-refresh when the layout has one; it starts disabled and is enabled by
     * resetData, updateUI or showRefreshing.
     */
    private void trySetupSwipeRefresh(@NonNull View view) {

        swipeToRefresh = (AmbatanaSwipeToRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        if(swipeToRefresh != null) {
            swipeToRefresh.setColorSchemeResources(R.color.gray_spinner);
            swipeToRefresh.setEnabled(false);

            swipeToRefresh.setOnChildScrollUpListener (new AmbatanaSwipeToRefreshLayout.OnChildScrollUpListener() {
                @Override
                public boolean canChildScrollUp() {
                    if(recyclerView == null)
                        return false;
                    return ViewCompat.canScrollVertically(recyclerView, -1);
                }

            });

            swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Clears the scroll direction so buttons settle in the shown state after the
                    // refresh.
                    up = false;
                    refreshData();
                }
            });


        }
    }

    private void updateSwipeRefreshProgressBar() {
        if (swipeToRefresh != null) {
            int progressBarStartMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            // The spinner sits 2 dp plus each margin from the top: at density 3 that is 6 px plus
            // the start and end dimensions.
            int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
            swipeToRefresh.setProgressViewOffset(false, top + progressBarStartMargin, top + progressBarEndMargin);
        }
    }

    /**
     * Discards loaded products and fetches the first page again, taking the location from the
     * application's cached value or, without one, from the address saved in preferences.
     */
    protected void refreshData() {
        if(getActivity() != null) {
            swipeToRefresh.setEnabled(false);

            // Reset offset values
            resetData();

            // Use cached data
            CurrentUserLocation currentLoc = ObmezaApplication.getCachedLocation();
            if (currentLoc != null) {
                userLocationPoint = currentLoc.getLatitudeLongitude();
            } else {
                AddressCache addressCache = new PrefsAddressCache(getActivity(), new AddressMapper());
                userLocationPoint = UserDataHandler.getUserLocation(addressCache);
            }
            // offset is 0 here because resetData has just reset it.
            startNewTask(offset, userLocationPoint);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume after onCreateView only clears the flag; later resumes check whether a
        // full reload is needed.
        if(onCreateView)
            onCreateView = false;
        else {

            // Check if distance type changed
            String newDistanceType = SharedPreferencesHelper.loadDistanceType(getActivity());
            // distanceType must be non-null here, which holds once onCreateView has read it from
            // preferences.
            boolean distanceTypeDidChange = !distanceType.equalsIgnoreCase(newDistanceType);
            distanceType = newDistanceType;

            // Check if there are no loaded items
            boolean itemsListIsEmpty = (allProducts == null || allProducts.isEmpty());

            // Force refresh all data
            if (distanceTypeDidChange || shouldReloadDataOnResume() || itemsListIsEmpty) {
                // Because of short-circuit evaluation, a changed distance type skips
                // shouldReloadDataOnResume, so lastPaused is not cleared on that resume.
                resetAndReloadAllData();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recorded for every instance in the shared static, read by the next
        // shouldReloadDataOnResume call.
        lastPaused = System.currentTimeMillis();
    }

    /**
     * Returns true when more than 30 hours passed since the last pause: a 31 hour pause is
     * 111,600,000 ms, above the 108,000,000 ms limit. It also clears lastPaused, so a second call
     * before the next pause returns false.
     */
    public static boolean shouldReloadDataOnResume() {
        long timePassed = lastPaused != DEF_VALUE_LAST_ACTIVITY_PAUSED ? System.currentTimeMillis() - lastPaused : 0;
        lastPaused = DEF_VALUE_LAST_ACTIVITY_PAUSED;
        return timePassed > MAXIMUM_PAUSE_TIME_BEFORE_RESET;
    }

    @Override
    public void onDestroy() {
        disableSwipeToRefreshEvents();
        super.onDestroy();
    }

    /**
     * Turns off event handling in the custom refresh layout; onAttach turns it back on.
     */
    public void disableSwipeToRefreshEvents() {
        if(swipeToRefresh != null) {
            swipeToRefresh.setAcceptEvents(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity and passes the null on to the sell layout so the
        // layout no longer holds the detached activity either.
        tapHandler = null;
        setTapHandledForSellLayout();
        disableSwipeToRefreshEvents();
    }

    /**
     * Implemented by subclasses to fetch one batch starting at offset near userLocation; the
     * result is expected to come back through updateUI.
     */
    abstract void startNewTask(int offset, LatitudeLongitude userLocation);
    abstract void resetAndReloadAllData();

    /**
     * Requests cancellation only for a task that exists and is pending or running; false lets a
     * running background step finish instead of interrupting its thread.
     */
    public void cancelTaskIfNeeded(AsyncTask productFetchingDataTask) {
        if (productFetchingDataTask != null && productFetchingDataTask.getStatus() != AsyncTask.Status.FINISHED) {
            productFetchingDataTask.cancel(false);
        }
    }

    /**
     * Empties the list, zeroes offset and total, and clears the empty text; the adapter is told
     * later through the handler, and refresh is left enabled at the end.
     */
    protected void resetData() {
        swipeToRefresh.setEnabled(false);
        notFoundTextView.setText("");
        if (allProducts != null) {
            allProducts.clear();
            // The list is already cleared when this runs; posting defers the adapter refresh to a
            // later turn of the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();

                }
            });
        }
        offset = 0;
        db_total_products = 0;
        swipeToRefresh.setEnabled(true);
    }

    /**
     * Lays the view out at its layout params width and height and draws it into a new ARGB_8888
     * bitmap of the given size, 4 bytes per pixel, so 100 by 200 takes 80,000 bytes.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Layout params width and height must be real pixel sizes here, since they are passed
        // directly as the right and bottom edges.
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }

    View distanceFloating;

    /**
     * Applies one fetch result: a positive result appends products and updates the paging state, a
     * null or negative one shows the empty view when nothing is loaded, and any other type throws.
     * Refresh is disabled during the update and re-enabled afterward.
     */
    public void updateUI(TaskResultProductList taskResultProductList) {
        swipeToRefresh.setEnabled(false);
        int previousNumberOfProducts = allProducts == null ? 0 : allProducts.size();

        System.out.println("000000" + taskResultProductList);

        Log.d("Logd", "a-" + String.valueOf(isOnline));

        if (taskResultProductList != null && taskResultProductList instanceof PositiveTaskResultProductList) {
            PositiveTaskResultProductList results = (PositiveTaskResultProductList) taskResultProductList;

            Log.d("loadmore", "alimentando db results");
            Log.d("loadmore","results.getResults().size() " + results.getResults().size());
            Log.d("loadmore","results.getResults().size() " + offset);
            Log.d("loadmore", "results.getResults().size() " + db_total_products);
            Log.d("loadmore","--------------");

            // results is never null inside this branch, so total and offset always come from the
            // result.
            db_total_products = results == null ? db_total_products : results.getTotalResults();
            offset = results == null? offset : results.getPage();
            
            if (allProducts == null) {
                allProducts = new ArrayList<>();
            }

            ArrayList<Products> allResults = results == null ? null : results.getResults();

            if( allResults != null && allResults.size() != 0){
                allProducts.addAll(allResults);
            }
            int currentNumberOfProducts = allProducts == null ? 0 : allProducts.size();

            addListeners();

            // True only for the first batch after an empty list, such as right after resetData.
            boolean shouldResetCurrentPosition = previousNumberOfProducts == 0 && currentNumberOfProducts > 0;

            Log.d("loadmore","alimentando db results");
            Log.d("loadmore","results.getResults().size() " + results.getResults().size());
            Log.d("loadmore","results.getResults().size() " + offset);
            Log.d("loadmore","results.getResults().size() " + db_total_products);
            Log.d("loadmore","--------------");

            if (adapter == null) {
                adapter = new ProductsAdapter(getActivity(), allProducts);
                adapter.setScreenName(tabName);
                recyclerView.setAdapter(adapter);
                Log.d("loadmore","adapter eh nulo");
            } else if (shouldResetCurrentPosition) {
                // A first batch redraws everything and the posted scroll returns the grid to its
                // top.
                adapter.notifyDataSetChanged();
                Log.d("loadmore","adapter eh atualizado com scroll");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Will show newest results
                        recyclerView.scrollToPosition(0);
                    }
                });
            } else if (previousNumberOfProducts < currentNumberOfProducts) {
                Log.d("loadmore","adapter eh atualizado com posicao");
                // Inserts only the new items, starting at the offset from this result: 20 products
                // before and 40 after inserts 20 items.
                adapter.notifyItemRangeInserted(offset, currentNumberOfProducts-previousNumberOfProducts);

            }


        } else if (taskResultProductList == null || taskResultProductList instanceof NegativeTaskResultProductList) {

            Log.d("loadmore","erro!");

            CharSequence text;
            // Loads the font from assets on each negative result; the font file must exist in the
            // assets.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/panton_bigger.ttf");
            notFoundTextView.setTypeface(tf);

            // The empty message and image appear only when nothing was loaded before; a failed
            // later page keeps the shown products and hides the image.
            if (previousNumberOfProducts == 0) {
                text = getEmptyViewText();
                notFoundImage.setVisibility(View.VISIBLE);
                notFoundTextView.setText(text);
                notFoundTextView.setTextSize(24);
            }else{
                notFoundImage.setVisibility(View.GONE);

            }

        } else {
            // Reached only for a result that is neither positive nor negative, since null is
            // handled by the branch above.
            String errorMessage = taskResultProductList == null ? "null" : taskResultProductList.getClass().getSimpleName();
            throw new IllegalArgumentException("Invalid TaskResultProductList : " + errorMessage);
        }

        swipeToRefresh.setRefreshing(false);
        swipeToRefresh.setEnabled(true);
    }

    protected abstract CharSequence getEmptyViewText();

    /**
     * Installs a fresh endless-scroll listener after each positive result, in place of any
     * listener set the same way before; the listener added in onCreateView stays.
     */
    private void addListeners() {
        try {
            recyclerView.setOnScrollListener(new EndlessScrollListenerRecycler(ImageLoader.getInstance()) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    try {
                        Log.d("loadmore","loadmore- allprod " + allProducts.size() + " offset - " + offset + " - " + db_total_products);

                        int allProductsSize = allProducts == null ? 0 : allProducts.size();
                        // Loads more only while fewer products are held than the total from the
                        // last result: with 40 of 100 and offset 20, it requests offset 40.
                        if (allProductsSize < db_total_products) {
                            startNewTask(offset + NUMBER_OF_PRODUCTS_PER_BATCH, userLocationPoint);


                            Log.d("loadmore","loadmore20"+ allProducts.size() + offset);
                        }

                    } catch (Exception e) {

                    }

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Shows and starts the refresh spinner, and counts calls separately for the two modes of
     * isOnline.
     */
    protected void showRefreshing() {
        DiskCache mCache = DiskCache.get(getActivity());
        mCache.getAsBoolean("dCorreios2", false);

        if (!isOnline) {
            scrollCount++;
        }

        if(isOnline) {
            scrollCountViagem++;
        }

        if(isOnline && scrollCountViagem > 2) {
        }

        Log.d("Logd", "a-" + String.valueOf(isOnline));

        if (swipeToRefresh != null) {
            swipeToRefresh.setVisibility(View.VISIBLE);
            swipeToRefresh.setEnabled(true);
            swipeToRefresh.setRefreshing(true);
        }

    }

    /**
     * Stops the spinner but leaves the layout visible and its enabled state unchanged.
     */
    protected void hideRefreshing() {
        if (swipeToRefresh != null) {
            swipeToRefresh.setRefreshing(false);
        }
    }

    /**
     * Counts showRefreshing calls made while isOnline is true; scrollCount below counts those made
     * while it is false.
     */
    int scrollCountViagem = 0;
    int scrollCount = 0;
    /**
     * Last scroll direction: set by onScrolled, cleared by a pull-to-refresh, and flipped by the
     * header animations in UserDetailsActivity.
     */
    boolean up = false;
}
