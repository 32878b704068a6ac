/*
 * Shows paged product search results in a two-column staggered grid and keeps the current search
 * state (keyword, coordinates, category, sort, shipment, distance, price range) as extras on the
 * activity's own Intent. The spinners, the filter screen (through onNewIntent) and keyword
 * relaunches (through the startActivity override) write those extras. requestSearchResults reads
 * them all, records a tracking event and sends an asynchronous GET. SearchCallback parses the JSON
 * reply into Products and hands it to showResults, which either replaces the adapter or appends a
 * page. Paging depends on offset and scrollLoad: every new-search path sets offset to 0 and
 * scrollLoad to true before requesting, and the endless scroll listener clears scrollLoad until
 * the next page has been appended.
 */
package com.obmeza.android.ui.activities;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.view.ViewCompat;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParseException;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.loopj.android.http.RequestParams;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.datasource.providers.SearchProvider;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.SearchParameters;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.tracking.TrackingEventParamValues;
import com.obmeza.android.ui.adapters.ProductsAdapter;
import com.obmeza.android.ui.widgets.AmbatanaSwipeToRefreshLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.angmarch.views.NiceSpinner;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both NiceSpinners (onItemSelected) and for the close and redefine
 * buttons (onClick), telling them apart by view id.
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * TRACKING
	 */
	public static final String SCREEN_NAME = "search-tab";

	public static final String TAG = "tag";

	/**
	 * Intent action that onNewIntent treats as "filters changed": it copies the filters into this
	 * activity's Intent and runs an advanced search.
	 */
	public static final String ACTION_FILTER = "search-filter";
	/**
	 * Handled like Intent.ACTION_SEARCH in startActivity, and it also marks the relaunched search
	 * as a suggestion in tracking.
	 */
	public static final String ACTION_SUGGESTION = SearchActivity.class.getName() + ".suggestion";

	/**
	 * Keys of the Intent extras that hold the search state; requestSearchResults reads them and
	 * setSearchParams copies them from one Intent to another.
	 */
	public interface EXTRAS {
		String ZIP_CODE = "address-zip-code";
		String LATITUDE = "latitude";
		String LONGITUDE = "longitude";

		String LATITUDE_FILTERED = "latitude-filter";
		String LONGITUDE_FILTERED = "longitude-filter";
		/**
		 * When true, requestSearchResults uses the *_FILTERED coordinates and reports a new
		 * location; otherwise it uses LATITUDE and LONGITUDE.
		 */
		String FILTER_LAT_LGN = "filter-latitude-and-longitude";
		String CATEGORY_ID = "category";
		String ORDER_BY = "sort";
		String ORDER_BY_INDEX = "sort-index";
		String SHIPMENT = "shipment";
		String DISTANCE = "distance";
		String PRICE_RANGE_FROM = "priceRangeFrom";
		String PRICE_RANGE_TO = "priceRangeTo";
		/**
		 * Set by startActivity on a keyword relaunch, so onCreate restores the spinner selections
		 * from the copied extras before its first request.
		 */
		String KEYWORD_CHANGE = "keyword-change";
	}

	/**
	 * Page size sent as "rows" and the step by which offset grows on each page; the third page is
	 * requested with offset 32.
	 */
	private static final int NUMBER_OF_ROWS = 16;

	/**
	 * Shared by every tracking call; each caller clears it first so keys left from an earlier
	 * event are not sent again.
	 */
	private final EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);

	/**
	 * Pairs each sort with its spinner label; getSelectedOrderByValue searches it in reverse to
	 * turn a label into the value sent to the server.
	 */
	private EnumMap<SearchParameters.SortBy, String> orderByValues;

	private View notFoundImage;
	private TextView notFoundText;
	private RecyclerView recyclerView;
	private NiceSpinner categoriesSpinner;
	private NiceSpinner orderBySpinner;
	/**
	 * Index 0 is always the "all categories" entry with id 0, so a category spinner position is
	 * also an index into this list.
	 */
	private ArrayList<Category2> mCategories;
	private SearchView searchView;
	private AutoCompleteTextView searchEditText;
	private ImageView searchCloseButton;
	private AmbatanaSwipeToRefreshLayout swipeToRefresh;

	/**
	 * First row of the next request; 0 means a new result set, which replaces the adapter instead
	 * of being appended.
	 */
	private int offset;
	/**
	 * True while the endless scroll listener may start another page request; cleared when a page
	 * request starts and set again once a page is appended or a new search begins.
	 */
	private boolean scrollLoad = true;

	private AsyncHttpClient httpClient = new AsyncHttpClient();
	private SearchCallback searchCallback = new SearchCallback();
	private TextView distanceView;
	private View distanceViewGroup;
	/**
	 * Recomputed on every request; true only for a proximity sort with shipment off, and it
	 * controls whether showResults reveals the distance bar.
	 */
	private boolean showDistanceView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		Intent intent = getIntent();
		String query = intent.getStringExtra(SearchManager.QUERY);
		Log.d("LOGD", "ACTION " + intent.getAction());
		if (actionBar != null) {
			// A non-blank keyword becomes the title and is saved to recent suggestions through
			// SearchProvider; a missing or blank keyword keeps the app name.
			if (query != null && !query.trim().isEmpty()) {
				actionBar.setTitle(query);
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchProvider.AUTHORITY, 1);
				suggestions.saveRecentQuery(query, null);
			} else {
				actionBar.setTitle(R.string.app_name);
			}
		}

		setSwipeToRefresh();

		distanceView = (TextView) findViewById(R.id.distanceText);
		distanceViewGroup = findViewById(R.id.viewgroup_search_distance);
		distanceViewGroup.setVisibility(View.GONE);

		notFoundImage = findViewById(R.id.image_search_not_found);
		notFoundText = (TextView) findViewById(R.id.text_search_not_found);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/panton_bigger.ttf");
		notFoundText.setTypeface(tf);
		hideNotFoundMessage();

		// The order of these labels matters: the selected position is stored as ORDER_BY_INDEX and
		// later reselected by showSelection, and the EnumMap below must pair the same labels.
		ArrayList<String> orderByList = new ArrayList<>();
		orderByList.add(getString(R.string.search_sorting_filter_price_publish_date));
		orderByList.add(getString(R.string.search_sorting_filter_proximity));
		orderByList.add(getString(R.string.search_sorting_filter_price_asc));
		orderByList.add(getString(R.string.search_sorting_filter_price_desc));

		orderByValues = new EnumMap<>(SearchParameters.SortBy.class);
		orderByValues.put(SearchParameters.SortBy.PUBLISH_DATE, orderByList.get(0));
		orderByValues.put(SearchParameters.SortBy.PROXIMITY, orderByList.get(1));
		orderByValues.put(SearchParameters.SortBy.PRICE_ASC, orderByList.get(2));
		orderByValues.put(SearchParameters.SortBy.PRICE_DESC, orderByList.get(3));

		orderBySpinner = (NiceSpinner) findViewById(R.id.spinner_order_by);
		orderBySpinner.attachDataSource(orderByList);
		orderBySpinner.setOnItemSelectedListener(this);

		Category2 noCategoryItem = new Category2();
		noCategoryItem.setId(0);
		String noCategoryItemName = getString(R.string.all_categories);
		noCategoryItem.setName(noCategoryItemName);

		mCategories = new ArrayList<>();
		mCategories.add(0, noCategoryItem);

		ArrayList<String> categoryNames = new ArrayList<>();

		// With no categories the spinner shows only the "all categories" label; otherwise names
		// are listed in mCategories order, starting with that entry, so spinner positions match
		// list indices.
		ArrayList<Category2> categories = Products.getCategories(this);
		if (categories.isEmpty()) {
			categoryNames.add(noCategoryItem.getName());
		} else {
			mCategories.addAll(categories);
			for (int i = 0; i < mCategories.size(); i++) {
				categoryNames.add(mCategories.get(i).getName());
			}
		}

		categoriesSpinner = (NiceSpinner) findViewById(R.id.spinner_categories);
		categoriesSpinner.attachDataSource(categoryNames);
		categoriesSpinner.setOnItemSelectedListener(this);

		findViewById(R.id.button_search_redefine).setOnClickListener(this);

		StaggeredGridLayoutManager recyclerLayoutManager = new StaggeredGridLayoutManager(2,
				StaggeredGridLayoutManager.VERTICAL);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_search);
		recyclerView.setLayoutManager(recyclerLayoutManager);
		recyclerView.setHasFixedSize(true);

		// Only a relaunch from a keyword search restores the sort and category selections; this
		// runs before the first request.
		if (intent.getBooleanExtra(EXTRAS.KEYWORD_CHANGE, false)) {
			showSelection(intent);
		}

		// offset is still 0 here, so this loads the first page.
		requestSearchResults("simple-search");
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d("LOGD", "LIKE/DISLIKE ACTIVITY RESULT");
		switch (requestCode) {
			// For request code 619 with result code 1 or 2, the returned product replaces the item
			// at the returned adapter position, which is 0 when that extra is missing.
			case 619:
				if (resultCode == 1 || resultCode == 2) {
					Products product = (Products) data.getSerializableExtra("product");
					int adapterPosition = data.getIntExtra("adapter-position", 0);

					ProductsAdapter productAdapter = (ProductsAdapter) recyclerView.getAdapter();
					if (productAdapter != null) {
						productAdapter.replace(adapterPosition, product);
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Sets up the pull-to-refresh layout: the indicator's offsets are its start and end margin
	 * dimensions plus 2dp, and pulling resets paging and reloads the first page.
	 */
	private void setSwipeToRefresh() {
		swipeToRefresh = (AmbatanaSwipeToRefreshLayout) findViewById(R.id.swipeRefreshLayout);

		swipeToRefresh.setAcceptEvents(true);
		swipeToRefresh.setEnabled(true);
		swipeToRefresh.setColorSchemeResources(R.color.gray_spinner);

		int progressBarStartMargin = getResources().getDimensionPixelSize(
				R.dimen.swipe_refresh_progress_bar_start_margin);

		int progressBarEndMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

		// Converts 2dp to whole pixels; at density 2.0 this gives 4 px, and intValue drops any
		// fraction.
		int top = Float.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F,
				getResources().getDisplayMetrics()))
				.intValue();

		swipeToRefresh.setProgressViewOffset(false, top + progressBarStartMargin, top + progressBarEndMargin);
		swipeToRefresh.setOnChildScrollUpListener(new AmbatanaSwipeToRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canChildScrollUp() {
				// Swipe-to-refresh only triggers when the list cannot scroll further up.
				return ViewCompat.canScrollVertically(recyclerView, -1);
			}
		});
		swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting offset makes showResults replace the adapter rather than append, and
				// restoring scrollLoad lets paging start again.
				offset = 0;
				scrollLoad = true;
				requestSearchResults("simple-search");
			}
		});
	}

	private void hideNotFoundMessage() {
		notFoundImage.setVisibility(View.GONE);
		notFoundText.setVisibility(View.GONE);
	}

	/**
	 * Builds one request from the Intent extras and the current offset, so callers must set offset
	 * first; searchType goes only to tracking. Each parameter is added to eventProperties as well,
	 * and SEARCH_COMPLETE is tracked before the request is sent.
	 */
	private void requestSearchResults(@NonNull String searchType) {
		ParseUser user = ParseUser.getCurrentUser();

		eventProperties.clear();
		eventProperties.put(TrackingEventParamKey.USER_ID, user.getObjectId());
		eventProperties.put(TrackingEventParamKey.USER_ZIPCODE, user.getString("zipcode"));
		eventProperties.put(TrackingEventParamKey.SEARCH_TYPE, searchType);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		HashMap<String, String> requestParams = new HashMap<>();
		requestParams.put("userId", ParseUser.getCurrentUser().getObjectId());

		requestParams.put("token", null);
		requestParams.put("rows", String.valueOf(NUMBER_OF_ROWS));
		requestParams.put("offset", String.valueOf(offset));

		// The suggestion flag is written by startActivity on the relaunch Intent and is false
		// otherwise.
		boolean searchSuggestion = intent.getBooleanExtra(TrackingEventParamKey.SEARCH_SUGGESTION.toString(), false);
		Log.d("LOGD", "SUGGESTION? " + searchSuggestion);
		eventProperties.put(TrackingEventParamKey.SEARCH_SUGGESTION, String.valueOf(searchSuggestion));

		String query = intent.getStringExtra(SearchManager.QUERY);
		eventProperties.put(TrackingEventParamKey.SEARCH_KEYWORD, query);
		requestParams.put("keyword", query);

		String latitudeKey;
		String longitudeKey;

		// Chooses which pair of coordinate extras to send; a coordinate that is missing is sent as
		// "0.0".
		if (intent.getBooleanExtra(EXTRAS.FILTER_LAT_LGN, false)) {
			eventProperties.put(TrackingEventParamKey.NEW_LOCATION, String.valueOf(true));

			String zipCode = intent.getStringExtra(EXTRAS.ZIP_CODE);
			Log.d("LOGD", "CEP: " + zipCode);
			eventProperties.put(TrackingEventParamKey.SEARCH_ZIPCODE, zipCode);

			latitudeKey = EXTRAS.LATITUDE_FILTERED;
			longitudeKey = EXTRAS.LONGITUDE_FILTERED;
		} else {
			eventProperties.put(TrackingEventParamKey.NEW_LOCATION, String.valueOf(false));

			latitudeKey = EXTRAS.LATITUDE;
			longitudeKey = EXTRAS.LONGITUDE;
		}

		Log.d("LOGD", String.format("latkey: %s - lgnkey %s", latitudeKey, longitudeKey));

		requestParams.put("latitude", String.valueOf(intent.getDoubleExtra(latitudeKey, 0d)));
		requestParams.put("longitude", String.valueOf(intent.getDoubleExtra(longitudeKey, 0d)));

		// The category is sent only when its extra exists; onCategorySpinnerItemSelected removes
		// it for "all categories", so that search has no category parameter.
		if (extras != null && extras.containsKey(EXTRAS.CATEGORY_ID)) {
			String categoryIdString = String.valueOf(intent.getIntExtra(EXTRAS.CATEGORY_ID, 0));
			eventProperties.put(TrackingEventParamKey.CATEGORY_ID, categoryIdString);
			requestParams.put("category", categoryIdString);
		}

		// A missing shipment extra means true, because setSearchParams stores only false; the
		// parameter is sent only when true, so false is expressed by leaving it out.
		boolean shipment = intent.getBooleanExtra(EXTRAS.SHIPMENT, true);
		eventProperties.put(TrackingEventParamKey.DELIVERY, String.valueOf(shipment));
		if (shipment) {
			requestParams.put("shipment", String.valueOf(true));
		}

		String orderByValue;
		// An explicit ORDER_BY extra wins; otherwise the publish-date label is mapped to its
		// request value.
		if (extras != null && extras.containsKey(EXTRAS.ORDER_BY)) {
			orderByValue = intent.getStringExtra(EXTRAS.ORDER_BY);
		} else {
			orderByValue = getSelectedOrderByValue(getString(R.string.search_sorting_filter_price_publish_date));
		}
		Log.d("LOGD", "ORDER_BY value: " + orderByValue);

		// For example, a proximity sort with shipment false gives true, and the bar appears when
		// the first page arrives; in any other case it is hidden now.
		showDistanceView =
				orderByValue.equals(SearchParameters.SortBy.PROXIMITY.getStringEnumForRequest()) && !shipment;
		if (!showDistanceView)
			distanceViewGroup.setVisibility(View.GONE);

		eventProperties.put(TrackingEventParamKey.ORDER_BY, TrackingEventParamValues.getOrderByValue(orderByValue));
		requestParams.put("sort", orderByValue);

		// When the distance extra is absent this value is null, both in tracking and in the
		// request parameters.
		String distanceRange = intent.getStringExtra(EXTRAS.DISTANCE);
		eventProperties.put(TrackingEventParamKey.DISTANCE, distanceRange);
		requestParams.put("distance", distanceRange);

		// Price bounds travel as a pair, keyed on PRICE_RANGE_FROM; a missing upper bound is sent
		// as 0.
		if (extras != null && extras.containsKey(EXTRAS.PRICE_RANGE_FROM)) {
			String princeRangeFrom = String.valueOf(intent.getIntExtra(EXTRAS.PRICE_RANGE_FROM, 0));
			eventProperties.put(TrackingEventParamKey.MIN_PRICE, princeRangeFrom);
			requestParams.put("priceRangeFrom", princeRangeFrom);

			String priceRangeTo = String.valueOf(intent.getIntExtra(EXTRAS.PRICE_RANGE_TO, 0));
			eventProperties.put(TrackingEventParamKey.MAX_PRICE, priceRangeTo);
			requestParams.put("priceRangeTo", priceRangeTo);
		}

		TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_COMPLETE, eventProperties);

		RequestParams params = new RequestParams(requestParams);
		// The built URL is used only in the debug log; the request itself passes the params to
		// httpClient.
		String url = AsyncHttpClient.getUrlWithQueryString(false, "https://api.marketplace.example/v1/api/search", params);

		Log.d("LOGD", String.format("Busca: %s, rows: %d, offset %d", url, NUMBER_OF_ROWS, offset));

		// Required headers are added to the shared client before each request.
		CustomHttpHeaders.addRequiredHeaders(httpClient, ((ObmezaApplication) getApplication()).getVersionName());
		httpClient.get(this, "https://api.marketplace.example/v1/api/search", params, searchCallback);
	}

	/**
	 * Turns a sort label into its request value by searching orderByValues; a null selection uses
	 * the spinner's current text, and a label with no match gives an empty string.
	 */
	@NonNull
	private String getSelectedOrderByValue(@Nullable String orderBySelection) {
		String orderByValue;

		if (orderBySelection != null) {
			orderByValue = orderBySelection;
		} else {
			orderByValue = orderBySpinner.getText().toString();
		}

		for (Map.Entry<SearchParameters.SortBy, String> orderByEntry : orderByValues.entrySet()) {
			if (orderByValue.equals(orderByEntry.getValue())) {
				return orderByEntry.getKey().getStringEnumForRequest();
			}
		}
		return "";
	}

	protected void showRefreshing() {
		// Enables the layout as well so the indicator can show even when the request does not come
		// from a pull.
		swipeToRefresh.setEnabled(true);
		swipeToRefresh.setRefreshing(true);
	}

	protected void hideRefreshing() {
		swipeToRefresh.setRefreshing(false);
	}

	/**
	 * Sets up the search action view: its text is prefilled with the current keyword, blank
	 * submits are intercepted, and the suggestion dropdown is widened.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.search2, menu);

		MenuItem searchItem = menu.findItem(R.id.menu_item_search);
		MenuItemCompat.setOnActionExpandListener(searchItem, new SearchMenuOpenEvent());

		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(R.string.what_are_u_looking));

		searchCloseButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
		searchCloseButton.setOnClickListener(this);

		searchEditText = ((AutoCompleteTextView) searchView.findViewById(R.id.search_src_text));
		searchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		// Prefills the search text with the keyword this activity is showing.
		searchEditText.setText(getIntent().getStringExtra(SearchManager.QUERY));
		// A submit with blank text is handled by EmptyKeywordAction instead of the default
		// SearchView submit.
		searchEditText.setOnEditorActionListener(new EmptyKeywordAction(searchEditText));

		View dropDownAnchor = searchView.findViewById(searchEditText.getDropDownAnchor());
		if (dropDownAnchor != null) {
			// Only attached when the dropdown anchor view is found.
			dropDownAnchor.addOnLayoutChangeListener(new MatchParentSuggestionsLayout());
		}

		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		// Links the view to this activity's searchable configuration, so a submit reaches the
		// startActivity override as an ACTION_SEARCH Intent.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		return true;
	}

	/**
	 * A positive total with offset 0 and products gives a fresh adapter; a later page with
	 * products is appended and re-arms scrollLoad; an empty later page changes nothing and leaves
	 * scrollLoad false, which stops paging; a total of 0 resets to the not-found state.
	 */
	private void showResults(int productsTotal, @NonNull ArrayList<Products> products) {
		if (productsTotal > 0) {
			if (offset == 0 && !products.isEmpty()) {
				hideNotFoundMessage();

				// Starts the distance label from the first product; DistanceViewScrollListener
				// updates it during scrolling.
				if (showDistanceView) {
					showDistanceTextValue(products.get(0));
					distanceViewGroup.setVisibility(View.VISIBLE);
				}

				setRecyclerAdapter(products);
			} else {
				if (!products.isEmpty()) {
					hideNotFoundMessage();

					ProductsAdapter productAdapter = (ProductsAdapter) recyclerView.getAdapter();
					if (productAdapter != null) {
						productAdapter.addAll(products);
						// Appends the new page and passes the current offset and page size to the
						// adapter through setCurrentPage.
						productAdapter.setCurrentPage(offset, NUMBER_OF_ROWS);

						// Re-arming only after a page has been appended keeps the endless scroll
						// listener to one request per page.
						scrollLoad = true;
					} else {
						setRecyclerAdapter(products);
						Log.e("LOGD", "ISTO NÃO DEVIA ACONTECER: ISTO É ERRO OU FALHA NA LÓGICA");
					}
				} else {
					Log.d("LOGD", "Todos os resultados estão sendo exibidos...");
				}
			}
		} else {
			// With no results, paging is reset and the scroll listeners are removed so no further
			// pages are requested; the grid is scrolled to the top and hidden behind the not-found
			// message.
			offset = 0;

			distanceViewGroup.setVisibility(View.GONE);

			recyclerView.clearOnScrollListeners();

			StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.scrollToPositionWithOffset(0, 0);

			recyclerView.setVisibility(View.INVISIBLE);

			showNotFoundMessage();
		}
	}

	/**
	 * Replaces the grid's adapter with a new ProductsAdapter and scrolls to the top. Scroll
	 * listeners are cleared before the endless and distance listeners are added again, so they
	 * never stack up across searches.
	 */
	private void setRecyclerAdapter(@NonNull ArrayList<Products> products) {
		if (recyclerView.getVisibility() != View.VISIBLE) {
			recyclerView.setVisibility(View.VISIBLE);
		}

		recyclerView.clearOnScrollListeners();

		ProductsAdapter productAdapter = new ProductsAdapter(this, products);
		productAdapter.setScreenName(SearchActivity.SCREEN_NAME);

		if (recyclerView.getAdapter() != null) {
			// Passing false to swapAdapter makes RecyclerView drop the views it held from the old
			// adapter.
			recyclerView.swapAdapter(productAdapter, false);
		} else {
			recyclerView.setAdapter(productAdapter);
		}

		StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
		layoutManager.scrollToPositionWithOffset(0, 0);

		recyclerView.addOnScrollListener(new EndlessScrollListener());
		recyclerView.addOnScrollListener(new DistanceViewScrollListener());
	}

	private void showNotFoundMessage() {
		notFoundImage.setVisibility(View.VISIBLE);
		notFoundText.setVisibility(View.VISIBLE);
	}

	/**
	 * The distance is the product's bucket times its radius; bucket 2 with radius 5 shows 10 km,
	 * and a product of 0 is shown as 3.
	 */
	@SuppressLint("SetTextI18n")
	private void showDistanceTextValue(@NonNull Products product) {
		int sum = (product.getBucket() * product.getRadius());
		if (sum == 0) {
			sum = 3;
		}
		distanceView.setText("até " + sum + " km de você");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consume;

		switch (item.getItemId()) {
			// The toolbar's back arrow goes through onBackPressed so the filter screen also gets
			// its finish action.
			case android.R.id.home:
				onBackPressed();
				consume = true;
				break;
			default:
				consume = super.onOptionsItemSelected(item);
		}

		return consume;
	}

	/**
	 * Each selection resets paging first. For categories, the position indexes mCategories
	 * directly. For sorting, the label is mapped to its request value and stored with its index on
	 * the Intent, so later requests and the filter screen see it.
	 */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		offset = 0;
		scrollLoad = true;

		switch (parent.getId()) {
			case R.id.spinner_categories:
				Category2 category = mCategories.get(position);

				Log.v("LOGD", String.format("id: %1$d, position: %2$d", category.getId(), position));
				onCategorySpinnerItemSelected(category);
				break;
			case R.id.spinner_order_by:
				Intent intent = getIntent();
				String orderBySpinnerSelection = ((TextView) view).getText().toString();
				String orderByValue = getSelectedOrderByValue(orderBySpinnerSelection);

				intent.putExtra(EXTRAS.ORDER_BY, orderByValue);
				intent.putExtra(EXTRAS.ORDER_BY_INDEX, position);

				eventProperties.clear();
				eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
				eventProperties.put(TrackingEventParamKey.ORDER_BY,
						TrackingEventParamValues.getOrderByValue(orderByValue));
				TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_QUICK_ORDER_BY, eventProperties);

				requestSearchResults("quick-search");
				break;
		}
	}

	/**
	 * Id 0 (all categories) removes the category extra; any other id is stored. The choice is
	 * tracked and a quick search is requested.
	 */
	private void onCategorySpinnerItemSelected(Category2 category) {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		if (category.getId() == 0) {
			if (extras != null && extras.containsKey(EXTRAS.CATEGORY_ID)) {
				intent.removeExtra(EXTRAS.CATEGORY_ID);
			}
		} else {
			intent.putExtra(EXTRAS.CATEGORY_ID, category.getId());
		}

		eventProperties.clear();
		eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
		eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(category.getId()));
		TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_QUICK_CATEGORY, eventProperties);

		requestSearchResults("quick-search");
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	/**
	 * The close button clears the query text and tracks SEARCH_CLEAR. The redefine button opens
	 * the filter screen with the current categories, sort index and selected category.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.search_close_btn:
				eventProperties.clear();
				eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
				TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_CLEAR, eventProperties);

				searchEditText.getText().clear();
				searchCloseButton.setVisibility(View.INVISIBLE);
				break;
			case R.id.button_search_redefine:
				Intent searchFilterIntent = new Intent(this, SearchFilterActivity.class);
				searchFilterIntent.setAction(Intent.ACTION_VIEW);

				// Works on a copy, so removing the "all categories" entry at index 0 leaves
				// mCategories unchanged.
				ArrayList<Category2> categories = new ArrayList<>(mCategories);
				categories.remove(0);
				searchFilterIntent.putParcelableArrayListExtra("api-categories", categories);
				searchFilterIntent.putExtra(EXTRAS.ORDER_BY_INDEX, orderBySpinner.getSelectedIndex());
				int selectedCategoryId = getSelectedCategoryId();
				// A category id is passed only when a real category is selected; id 0 means all
				// categories.
				if (selectedCategoryId != 0) {
					searchFilterIntent.putExtra(EXTRAS.CATEGORY_ID, selectedCategoryId);
				}
				// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing filter screen forward instead
				// of creating a new one.
				searchFilterIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				startActivity(searchFilterIntent);
				break;
		}
	}

	private int getSelectedCategoryId() {
		return mCategories.get(categoriesSpinner.getSelectedIndex()).getId();
	}

	/**
	 * Keyword searches, whether from the SearchView, a suggestion or EmptyKeywordAction, are
	 * relaunched as a new SearchActivity. The device coordinates, the suggestion flag and the
	 * current filters are copied onto the new Intent, and this instance finishes. Any other Intent
	 * passes through unchanged.
	 */
	@Override
	public void startActivity(Intent intent) {
		boolean searchSuggestion = ACTION_SUGGESTION.equals(intent.getAction());
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) || searchSuggestion) {
			Intent activityIntent = getIntent();
			intent.putExtra(EXTRAS.KEYWORD_CHANGE, true);
			intent.putExtra(EXTRAS.LATITUDE, activityIntent.getDoubleExtra(EXTRAS.LATITUDE, 0d));
			intent.putExtra(EXTRAS.LONGITUDE, activityIntent.getDoubleExtra(EXTRAS.LONGITUDE, 0d));
			intent.putExtra(TrackingEventParamKey.SEARCH_SUGGESTION.toString(), searchSuggestion);

			setSearchParams(intent, activityIntent);
			finish();
		}
		super.startActivity(intent);
	}

	/**
	 * The framework does not replace getIntent() here, so the filter extras of the new Intent are
	 * copied into this activity's own Intent before the spinners are updated and the first page is
	 * requested.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		if (ACTION_FILTER.equals(newIntent.getAction())) {
			Intent intent = getIntent();
			setSearchParams(intent, newIntent);

			showSelection(intent);

			offset = 0;
			scrollLoad = true;
			requestSearchResults("advanced-search");
		} else if (Intent.ACTION_VIEW.equals(newIntent.getAction())) {
			Log.d("LOGD", "ACTION_VIEW");
		}
	}

	/**
	 * Copies the filter state from source to target. Optional filters missing from the source are
	 * removed from the target so old values do not carry over. Shipment is stored only when false,
	 * and ORDER_BY_INDEX defaults to 0.
	 */
	private static void setSearchParams(Intent targetIntent, Intent sourceIntent) {
		Bundle sourceIntentExtras = sourceIntent.getExtras();

		targetIntent.putExtra(EXTRAS.LATITUDE_FILTERED, sourceIntent.getDoubleExtra(EXTRAS.LATITUDE_FILTERED, 0d));
		targetIntent.putExtra(EXTRAS.LONGITUDE_FILTERED, sourceIntent.getDoubleExtra(EXTRAS.LONGITUDE_FILTERED, 0d));

		targetIntent.putExtra(EXTRAS.ZIP_CODE, sourceIntent.getStringExtra(EXTRAS.ZIP_CODE));
		targetIntent.putExtra(EXTRAS.FILTER_LAT_LGN, sourceIntent.getBooleanExtra(EXTRAS.FILTER_LAT_LGN, false));

		if (sourceIntentExtras != null && sourceIntentExtras.containsKey(EXTRAS.CATEGORY_ID)) {
			targetIntent.putExtra(EXTRAS.CATEGORY_ID, sourceIntent.getIntExtra(EXTRAS.CATEGORY_ID, 0));
		} else {
			targetIntent.removeExtra(EXTRAS.CATEGORY_ID);
		}

		if (sourceIntentExtras != null && sourceIntentExtras.containsKey(EXTRAS.ORDER_BY)) {
			targetIntent.putExtra(EXTRAS.ORDER_BY, sourceIntent.getStringExtra(EXTRAS.ORDER_BY));
		} else {
			targetIntent.removeExtra(EXTRAS.ORDER_BY);
		}
		targetIntent.putExtra(EXTRAS.ORDER_BY_INDEX, sourceIntent.getIntExtra(EXTRAS.ORDER_BY_INDEX, 0));

		boolean shipment = sourceIntent.getBooleanExtra(EXTRAS.SHIPMENT, true);
		if (shipment) {
			targetIntent.removeExtra(EXTRAS.SHIPMENT);
		} else {
			targetIntent.putExtra(EXTRAS.SHIPMENT, false);
		}

		if (sourceIntentExtras != null && sourceIntentExtras.containsKey(EXTRAS.DISTANCE)) {
			targetIntent.putExtra(EXTRAS.DISTANCE, sourceIntent.getStringExtra(EXTRAS.DISTANCE));
		} else {
			targetIntent.removeExtra(EXTRAS.DISTANCE);
		}

		if (sourceIntentExtras != null && sourceIntentExtras.containsKey(EXTRAS.PRICE_RANGE_FROM)) {
			targetIntent.putExtra(EXTRAS.PRICE_RANGE_FROM, sourceIntent.getIntExtra(EXTRAS.PRICE_RANGE_FROM, 0));
			targetIntent.putExtra(EXTRAS.PRICE_RANGE_TO, sourceIntent.getIntExtra(EXTRAS.PRICE_RANGE_TO, 0));
		} else {
			targetIntent.removeExtra(EXTRAS.PRICE_RANGE_FROM);
			targetIntent.removeExtra(EXTRAS.PRICE_RANGE_TO);
		}
	}

	/**
	 * Reselects the sort by its stored index and the category by the position of its stored id in
	 * mCategories; an id of 0, or one not found, selects position 0 (all categories).
	 */
	private void showSelection(Intent intent) {
		int orderByValueIndex = intent.getIntExtra(EXTRAS.ORDER_BY_INDEX, 0);
		Log.d("LOGD", "ORDER_BY_INDEX: " + orderByValueIndex);
		orderBySpinner.setSelectedIndex(orderByValueIndex);

		if (mCategories != null) {
			int categoryId = intent.getIntExtra(EXTRAS.CATEGORY_ID, 0);

			if (categoryId == 0) {
				categoriesSpinner.setSelectedIndex(0);
			} else {
				int categoryPosition = 0;

				// The loop keeps scanning, so if an id appears twice the last match wins.
				for (Category2 category : mCategories) {
					if (category.getId() == categoryId) {
						categoryPosition = mCategories.indexOf(category);
					}
				}
				categoriesSpinner.setSelectedIndex(categoryPosition);
			}
		}
	}

	/**
	 * First tells the filter screen to finish by sending it the "activity-finish" action, then
	 * runs the normal back handling; if that throws IllegalStateException, the activity finishes
	 * directly.
	 */
	@Override
	public void onBackPressed() {
		Intent searchFilterIntent = new Intent(this, SearchFilterActivity.class);
		searchFilterIntent.setAction("activity-finish");
		searchFilterIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(searchFilterIntent);

		try {
			super.onBackPressed();
		} catch (IllegalStateException ise) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (recyclerView != null) {
			// Passing true to swapAdapter also removes and recycles the existing views.
			recyclerView.swapAdapter(null, true);
		}
		searchCallback = null;
		httpClient = null;
	}

	/**
	 * Scroll listener that loads the next page of results
	 */
	private final class EndlessScrollListener extends RecyclerView.OnScrollListener {
		/**
		 * Filled on each downward scroll; isLastItemVisible compares them, so a page is requested
		 * when 6 visible plus first position 10 reaches 16 loaded items.
		 */
		private int visibleItemsCount;
		private int totalItemsCount;
		private int pastVisibleItems;

		@Override
		public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
			super.onScrolled(recyclerView, dx, dy);

			StaggeredGridLayoutManager recyclerLayoutManager = (StaggeredGridLayoutManager) recyclerView
					.getLayoutManager();

			// Only downward scrolls can trigger paging, and scrollLoad lets through just one
			// request until showResults re-arms it.
			if (dy > 0) { //check for scroll down
				visibleItemsCount = recyclerLayoutManager.getChildCount();
				totalItemsCount = recyclerLayoutManager.getItemCount();
				// Only the first span's first visible position is used in the end-of-list check.
				pastVisibleItems = recyclerLayoutManager.findFirstVisibleItemPositions(null)[0];

				if (scrollLoad && isLastItemVisible()) {
					scrollLoad = false;

					// Moves to the next page; from offset 16 this requests rows 32 onward.
					offset += NUMBER_OF_ROWS;
					requestSearchResults("simple-search");
				}
			}
		}

		private boolean isLastItemVisible() {
			return (visibleItemsCount + pastVisibleItems) >= totalItemsCount;
		}
	}

	/**
	 * Keeps the distance label in step with the product at the first visible position of the first
	 * span during scrolling.
	 */
	private final class DistanceViewScrollListener extends RecyclerView.OnScrollListener {
		/**
		 * Reused buffer for the per-span first positions; the grid has 2 spans.
		 */
		private final int[] positionsVisible = new int[50];

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			try {
				int[] positions = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager())
						.findFirstVisibleItemPositions(positionsVisible);

				ProductsAdapter recyclerAdapter = (ProductsAdapter) recyclerView.getAdapter();
				Products product = recyclerAdapter.getProducts().get(positions[0]);

				showDistanceTextValue(product);
			} catch (Exception e) {/* ignored */ } finally {
				super.onScrolled(recyclerView, dx, dy);
			}
		}
	}

	/**
	 * Shows the refresh indicator while a search request runs. Failures are only logged; a
	 * successful reply is parsed into products and passed to showResults.
	 */
	private final class SearchCallback extends RetainedResponseHandler {
		@Override
		public void onStart() {
			super.onStart();
			// onStart and onFinish bracket every request, so the indicator shows for its whole
			// duration, whether it succeeds or fails.
			showRefreshing();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			Log.d("LOGD", "Falha na requisição da busca: " + error.getMessage());

			if (responseBody != null) {
				String body = new String(responseBody);
				Log.d("LOGD", "body: " + body);
			} else {
				Log.d("LOGD", "Corpo da resposta vazio");
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			super.onSuccess(statusCode, headers, responseBody);

			if (responseBody != null) {
				JSONArray productsJsonArray = null;
				int productsTotal = 0;

				// If "data" parses but reading "info.total_products" fails, the total stays 0 and
				// showResults shows the not-found state.
				try {
					JSONObject jsonBody = new JSONObject(new String(responseBody));
					productsJsonArray = jsonBody.getJSONArray("data");
					productsTotal = jsonBody.getJSONObject("info").getInt("total_products");
				} catch (JSONException | JsonParseException e) {
					e.printStackTrace();
				}

				// A reply without a readable "data" array leaves the screen as it was.
				if (productsJsonArray != null) {
					ArrayList<Products> products = new ArrayList<>();

					for (int i = 0; i < productsJsonArray.length(); i++) {
						// A product that fails to parse is skipped; the rest of the page is still
						// shown.
						try {
							Products product = Products.createProduct(productsJsonArray.getJSONObject(i),
									null, null, getApplicationContext());

							products.add(product);
						} catch (JSONException e) {
							Log.e("LOGD", "Erro no parseamento de um produto na iteraçao " + i);
						}
					}

					showResults(productsTotal, products);
				} else {
					Log.d("LOGD", "Erro durante na leitura do corpo da resposta");
				}
			} else {
				Log.d("LOGD", "Corpo da resposta vazio");
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			hideRefreshing();
		}
	}

	/**
	 * On every layout change of the dropdown anchor, sets the suggestion dropdown to the full
	 * display width and anchors it to the toolbar.
	 */
	private final class MatchParentSuggestionsLayout implements View.OnLayoutChangeListener {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
		                           int oldRight, int oldBottom) {
			int location[] = new int[2];
			v.getLocationOnScreen(location);

			Rect dropDownAnchorRect = new Rect();
			SearchActivity.this.getWindowManager().getDefaultDisplay().getRectSize(dropDownAnchorRect);
			int width = dropDownAnchorRect.width();

			searchEditText.setDropDownWidth(width);
			searchEditText.setDropDownAnchor(R.id.toolbar_actionbar);
		}
	}

	/**
	 * On expanding the search item, tracks SEARCH_START and posts itself so the current keyword is
	 * set as the query after expansion, without submitting it; collapsing is always allowed.
	 */
	private final class SearchMenuOpenEvent implements MenuItemCompat.OnActionExpandListener, Runnable {
		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			eventProperties.clear();
			eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
			TrackerHelper.trackEvent(SearchActivity.this, TrackingEvent.SEARCH_START, eventProperties);

			// Setting the query is posted to run later, after the expansion, instead of being done
			// inside this callback.
			searchView.post(this);

			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			return true; // just close
		}

		@Override
		public void run() {
			String query = getIntent().getStringExtra(SearchManager.QUERY);
			searchView.setQuery(query, false);
		}
	}

	/**
	 * Intercepts editor actions when the text is blank, starting a SearchActivity search with an
	 * empty query; returning false for non-blank text lets the SearchView's own submit proceed.
	 */
	public static final class EmptyKeywordAction implements TextView.OnEditorActionListener {
		private final EditText searchEditText;

		public EmptyKeywordAction(EditText editText) {
			searchEditText = editText;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean consume = false;

			if (searchEditText.getText().toString().trim().isEmpty()) {
				consume = true;

				Intent intent = new Intent(v.getContext(), SearchActivity.class);
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, "");
				// This call goes through the view's Context; when that is a SearchActivity, the
				// startActivity override handles it like any other keyword search.
				v.getContext().startActivity(intent);
			}

			return consume;
		}
	}
}
