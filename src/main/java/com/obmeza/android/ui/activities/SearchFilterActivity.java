/*
 * Lets the user pick search filters (category, sort order, distance range, price range, free
 * shipping and a location) and passes them to SearchActivity as intent extras. onCreate builds the
 * views, and showSelection restores the sort order and category from the starting intent. That
 * same starting intent also stores the chosen location: onActivityResult writes it, and
 * showLocationScreen, showResultScreen and showDefaultSelection read or reset it. Category icons
 * load asynchronously through CategoryIconTarget, which gives each radio button a
 * checked/unchecked StateListDrawable and caches unchecked bitmaps in mCategoryIcons. Most
 * listeners send a tracking event with a per-session iteration counter, and those counters reset
 * when the screen is brought back with ACTION_VIEW.
 */
package com.obmeza.android.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.androidlibs.location.LocationActivity;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.SearchParameters;
import com.obmeza.android.rangeseekbar.RangeSeekBar;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.tracking.TrackingEventParamValues;
import com.obmeza.android.ui.widgets.toogle.ToggleButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.angmarch.views.NiceSpinner;

/**
 * The Activity that shows the search filter screen.
 */
public class SearchFilterActivity extends AppCompatActivity
        implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener, RangeSeekBar.OnRangeSeekBarChangeListener,
        ToggleButton.OnToggleChanged {
    // Constants
    public static final String ACTION_FINISH = "activity-finish";
    /** The default maximum of the price range. */
    private static final int MAX_PRICE_VALUE = 3000;
    /**
     * Request code passed to startActivityForResult in showLocationScreen and matched in
     * onActivityResult; the value only has to agree between those two places.
     */
    private static final int LOCATION_REQUEST = 7;

    // Members -- Views
    /** The RadioGroup that shows the categories. */
    private RadioGroup categoryRadios;
    private NiceSpinner orderBySpinner;
    /**
     * Label views beside the distance radios, collected in layout order in onCreate.
     * onCheckedChanged uses fixed indices 0 to 3 for close, around, city and far, and
     * showDefaultSelection treats the last element as the far label, so the layout order must
     * match.
     */
    private ArrayList<CheckedTextView> distanceRangeLabelViews;
    private RadioGroup distanceRangeRadios;
    private RadioButton farDistanceRadio;
    private Button locationButton;
    private ToggleButton shipmentToggle;
    private RangeSeekBar rangeSeekBar;

    /**
     * Holds a strong reference to each pending Picasso target, since Picasso keeps only a weak
     * reference to a Target. Entries remove themselves when their load succeeds or fails, and
     * onPause cancels whatever is left when the activity finishes.
     */
    private final ArrayList<CategoryIconTarget> mCategoryIconTargets = new ArrayList<>();
    /**
     * Unchecked icon per category id, stored when an unchecked download finishes. A later
     * checked-state target reads it to fill the unchecked slot of its StateListDrawable.
     */
    private final SparseArray<BitmapDrawable> mCategoryIcons = new SparseArray<>();
    /**
     * One map reused for every tracking event. Each handler clears it before filling it, so keys
     * from an earlier event (a CATEGORY_ID, say) never reach the next one.
     */
    private final EnumMap<TrackingEventParamKey, String> eventProperties
            = new EnumMap<>(TrackingEventParamKey.class);

    /**
     * Categories read from the intent. When the extra is absent this is null: no category buttons
     * are built and showSelection skips the category restore.
     */
    private ArrayList<Category2> mCategories;


    /** This maps the OrderBy constants with their respective values display to the user for the
     * NiceSpinner. */
    private EnumMap<SearchParameters.SortBy, String> orderByValues;

    // Members -- Events
    private boolean priceBarChanged;
    /**
     * Last price values seen by onRangeSeekBarValuesChanged. They start at 0 and MAX_PRICE_VALUE,
     * the same bounds showResultScreen treats as no price filter, so a callback only counts a
     * thumb that moved away from them.
     */
    private int lastMinPriceValue;
    private int lastMaxPriceValue = MAX_PRICE_VALUE;

    /**
     * Per-event iteration counters sent as ITERATION_COUNT. Each is incremented before its event
     * is sent, so the first event carries 1; onNewIntent resets them all to 0 when the screen is
     * shown again.
     */
    private int minPriceChangeCount;
    private int maxPriceChangeCount;
    private int locationScreenCount;
    private int locationChangeCount;
    private int locationChangeCancelCount;
    private int shipmentToggleChangeCount;
    private int categoryRadiosCheckCount;
    private int orderBySelectionCount;
    private int distanceRadiosCheckCount;


    /*
                               +-------------+
                               | UI LIFECYCLE|
                               +-------------+
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startingIntent = getIntent();

        // Finish right away when started with the finish action
        if (ACTION_FINISH.equals(startingIntent.getAction())) {
            // Returning before setContentView matters: with no layout, every later findViewById
            // would return null.
            finish();
            return;
        }

        setContentView(R.layout.activity_search_filter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        // Replace the regular back ActionBarDrawable icon with a custom one
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(R.string.search_filter);
        }

        // Assumes a logged-in user; the same lookup is repeated in nearly every handler below.
        eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_SCREEN, eventProperties);

        // Views' initialization
        mCategories = getIntent().getParcelableArrayListExtra(EXTRAS.CATEGORIES);
        // Looked up even when there are no categories, because showResultScreen and
        // showDefaultSelection use the group unconditionally.
        categoryRadios = (RadioGroup) findViewById(R.id.radiogroup_search_filter_categories);
        if (mCategories != null) {
            showCategoryRadioGroup();
        }

        orderBySpinner = (NiceSpinner) findViewById(R.id.spinner_order_by);
        // Must run before showSelection, which selects a spinner index within this data source.
        showOrderByValues();
        orderBySpinner.setOnItemSelectedListener(this);

        distanceRangeLabelViews = new ArrayList<>();
        ViewGroup distanceRangeLabelsViewGroup = (ViewGroup) findViewById(R.id.viewgroup_search_filter_distance_range_labels);
        View child;
        // Only CheckedTextView children are kept, so spacers or other views in the group don't
        // shift the label indices.
        for (int i = 0; i < distanceRangeLabelsViewGroup.getChildCount(); i++) {
            child = distanceRangeLabelsViewGroup.getChildAt(i);
            if (child instanceof CheckedTextView) {
                distanceRangeLabelViews.add((CheckedTextView) child);
            }
        }

        farDistanceRadio = (RadioButton) findViewById(R.id.compound_far);
        // Checked before the group listener is attached at the next step, so the default selection
        // fires no distance event; the far label is therefore checked by hand below.
        farDistanceRadio.setChecked(true);

        distanceRangeRadios = (RadioGroup) findViewById(R.id.radiogroup_search_filter_distance_ranges);
        distanceRangeRadios.setOnCheckedChangeListener(this);

        CheckedTextView farDistanceRangeLabel = (CheckedTextView) findViewById(R.id.text_search_filter_far);
        farDistanceRangeLabel.setChecked(true);

        rangeSeekBar = (RangeSeekBar) findViewById(R.id.range_seek_bar);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this);

        shipmentToggle = (ToggleButton) findViewById(R.id.toggle_search_filter_free_shipping);
        // Switched on before the listener is attached, so the default state is not counted as a
        // user toggle.
        shipmentToggle.setToggleOn();
        shipmentToggle.setOnToggleChanged(this);

        locationButton = (Button) findViewById(R.id.button_filter_location);
        locationButton.setOnClickListener(this);

        findViewById(R.id.button_search_filter_apply).setOnClickListener(this);
        findViewById(R.id.text_search_filter_clear).setOnClickListener(this);

        // Runs last, after all listeners are attached, so restoring a category fires
        // onCheckedChanged, which loads that button's pink icon and sends a category event.
        showSelection(startingIntent);
    }

    /**
     * Rebuilds the category row with one inflated RadioButton per category, using the category id
     * as the view id, and a fixed-width Space between neighbours.
     */
    private void showCategoryRadioGroup() {
        categoryRadios.removeAllViews();
        final int categorySpaceSize = getResources().getDimensionPixelSize(R.dimen.dp16);
        Float density = getResources().getDisplayMetrics().density;
        // 42dp rounded to whole pixels: density 1.5 gives 63 px and density 2.75 gives 116 px.
        final int categoryIconPixelSize = Math.round(42 * density);

        for (Category2 category : mCategories) {
            RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_search_filter, categoryRadios, false);
            // Using the category id as the view id lets checked ids map straight back to
            // categories in showSelection, onCheckedChanged and showResultScreen. A category with
            // id 0 cannot be restored, because showSelection reads 0 as no category.
            radioButton.setId(category.getId());
            radioButton.setText(category.getName());
            radioButton.setTag(category);
            // Placeholder icon shown until the download below replaces it.
            radioButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.selector_comp_others), null, null);

            // Download the unchecked category image
            CategoryIconTarget target = new CategoryIconTarget(radioButton, false);
            // Kept in mCategoryIconTargets so the target stays reachable until Picasso calls back.
            mCategoryIconTargets.add(target);

            if (categoryIconPixelSize > 0) {
                Picasso.with(this).load(category.getIconUrl()).resize(categoryIconPixelSize, categoryIconPixelSize).into(target);
            } else {
                Picasso.with(this).load(category.getIconUrl()).into(target);
            }

            categoryRadios.addView(radioButton);

            // Adds a spacer after every category except the last, so three categories give button,
            // space, button, space, button.
            if (mCategories.indexOf(category) < mCategories.size() - 1) {
                LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(categorySpaceSize, 0);
                Space space = new Space(this);
                space.setLayoutParams(spaceLayoutParams);
                categoryRadios.addView(space);
            }
        }

        // Attached only after the buttons are added, so filling the group fires no check events.
        categoryRadios.setOnCheckedChangeListener(this);
    }

    /**
     * Builds the spinner labels in display order and maps each SortBy to its label, so
     * getSelectedOrderByValue can turn the shown text back into a request value. ORDER_BY_INDEX
     * stores a spinner position, so reordering this list changes what saved indices mean.
     */
    private void showOrderByValues() {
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

        orderBySpinner.attachDataSource(orderByList);
    }

    private void showSelection(@NonNull Intent intent) {
        // Restore the selected sort order
        int orderByValueIndex = intent.getIntExtra(EXTRAS.ORDER_BY_INDEX, 0);
        // Index 0, the publish-date label, is used when no index was passed.
        orderBySpinner.setSelectedIndex(orderByValueIndex);

        // Restore the selected category, if any
        if (mCategories != null) {
            // 0 means no category was chosen. clearCheck then leaves every button unchecked, and
            // onCheckedChanged ignores the resulting NO_ID.
            int categoryId = intent.getIntExtra(EXTRAS.CATEGORY_ID, 0);
            if (categoryId == 0) {
                categoryRadios.clearCheck();
            } else {
                ((Checkable)categoryRadios.findViewById(categoryId)).setChecked(true);
            }
        }
    }


    /*
                               +-------------------+
                               | UI LISTENER STUFF |
                               +-------------------+
     */
    /** Handles the click on the ActionBar's home button. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed, so the toolbar arrow sends the same cancel
        // event and reorders SearchActivity to the front.
        boolean menuItemResult = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                menuItemResult = super.onOptionsItemSelected(item);
                break;
        }

        return menuItemResult;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One listener serves both radio groups, told apart by the group's id.
        switch (group.getId()) {
            case R.id.radiogroup_search_filter_categories:
                // NO_ID arrives after clearCheck; there is no icon to load and no event to send
                // then.
                if (checkedId != RadioGroup.NO_ID) {
                    // When a radio button is checked, load the drawable for its checked state
                    RadioButton radioButton = (RadioButton) findViewById(checkedId);
                    Category2 category = (Category2) radioButton.getTag();

                    // Loads the pink icon for the checked state. The unchecked slot of the
                    // resulting drawable comes from mCategoryIcons, which the earlier unchecked
                    // download fills.
                    CategoryIconTarget target = new CategoryIconTarget(radioButton, true);
                    mCategoryIconTargets.add(target);

                    Float density = getResources().getDisplayMetrics().density;
                    // Same size as in showCategoryRadioGroup, so checked and unchecked icons
                    // match.
                    int categoryIconPixelSize = Math.round(42 * density);
                    if (categoryIconPixelSize > 0) {
                        Picasso.with(this).load(category.getIconPinkUrl()).resize(categoryIconPixelSize, categoryIconPixelSize).into(target);
                    } else {
                        Picasso.with(this).load(category.getIconPinkUrl()).into(target);
                    }

                    categoryRadiosCheckCount++;

                    eventProperties.clear();
                    eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                    // checkedId is the category id, because showCategoryRadioGroup set each
                    // button's id to it.
                    eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(checkedId));
                    eventProperties.put(TrackingEventParamKey.ITERATION_COUNT, String.valueOf(categoryRadiosCheckCount));
                    TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_CATEGORY_CHECK, eventProperties);
                }
                break;

            case R.id.radiogroup_search_filter_distance_ranges:
                // Uncheck selected text views
                for (CheckedTextView checkedTextView : distanceRangeLabelViews) {
                    // Unchecking every label first keeps exactly one label highlighted after the
                    // switch below.
                    checkedTextView.setChecked(false);
                }

                // Check the proper text view
                int distanceRangeLabelIndex = 0;
                // Maps radio ids to label positions. Any other id, NO_ID included, falls to index
                // 0.
                switch (checkedId) {
                    case R.id.compound_close:
                        distanceRangeLabelIndex = 0;
                        break;
                    case R.id.compound_around:
                        distanceRangeLabelIndex = 1;
                        break;
                    case R.id.compound_city:
                        distanceRangeLabelIndex = 2;
                        break;
                    case R.id.compound_far:
                        distanceRangeLabelIndex = 3;
                        break;
                    default:
                        distanceRangeLabelIndex = 0;
                }
                distanceRangeLabelViews.get(distanceRangeLabelIndex).setChecked(true);

                // Only a real selection is counted and tracked; the labels above are updated in
                // either case.
                if (checkedId != RadioGroup.NO_ID) {
                    distanceRadiosCheckCount++;

                    eventProperties.clear();
                    eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                    eventProperties.put(TrackingEventParamKey.DISTANCE, getSelectedDistanceRangeValue());
                    eventProperties.put(TrackingEventParamKey.ITERATION_COUNT, String.valueOf(distanceRadiosCheckCount));
                    TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_DISTANCE_CHECK, eventProperties);
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Takes the label from the selected row's text, maps it to a request value with
        // getSelectedOrderByValue, then converts that to a tracking value. Assumes the row view is
        // a TextView.
        orderBySelectionCount++;

        eventProperties.clear();
        eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());

        String orderBySpinnerSelection = ((TextView) view).getText().toString();
        eventProperties.put(TrackingEventParamKey.ORDER_BY, TrackingEventParamValues.getOrderByValue(getSelectedOrderByValue(orderBySpinnerSelection)));
        eventProperties.put(TrackingEventParamKey.ITERATION_COUNT, String.valueOf(orderBySelectionCount));

        TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_ORDER_BY, eventProperties);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels only when finishing. An ordinary pause, such as opening LocationActivity, lets
        // downloads continue to the still-visible buttons.
        if (isFinishing()) {
            // Cancel pending icon downloads when the activity finishes
            for (CategoryIconTarget categoryIconTarget : mCategoryIconTargets) {
                // Targets that already finished have removed themselves, so only pending loads are
                // cancelled here.
                Picasso.with(SearchFilterActivity.this).cancelRequest(categoryIconTarget);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Shared click handler for the location button, the apply button and the clear text.
        switch (view.getId()) {
            case R.id.button_filter_location:
                locationScreenCount++;

                eventProperties.clear();
                eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                eventProperties.put(TrackingEventParamKey.ITERATION_COUNT, String.valueOf(locationScreenCount));
                TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_LOCATION_SCREEN, eventProperties);

                showLocationScreen();
                break;

            case R.id.button_search_filter_apply:
                eventProperties.clear();
                eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_APPLY, eventProperties);

                showResultScreen();
                break;

            case R.id.text_search_filter_clear:
                eventProperties.clear();
                eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_CLEAR, eventProperties);

                showDefaultSelection();
                break;
        }
    }

    private void showLocationScreen() {
        Intent startingIntent = getIntent();
        // These coordinates are written into this activity's own starting intent by
        // onActivityResult; a fresh screen has none, so both default to 0.0.
        double latitude = startingIntent.getDoubleExtra("latitude", 0.0D);
        double longitude = startingIntent.getDoubleExtra("longitude", 0.0D);

        Intent intent = new Intent(this, LocationActivity.class);

        // There is location to display
        if (latitude != 0.0D && longitude != 0.0D) {
            Location initialLocation = new Location(SearchFilterActivity.class.getName());
            initialLocation.setLatitude(latitude);
            initialLocation.setLongitude(longitude);

            intent.putExtra("initial-location", initialLocation);
            // The address shown on the button is the one onActivityResult set from
            // LocationActivity's result.
            intent.putExtra("address", locationButton.getText().toString());
            intent.putExtra("address-zip-code", startingIntent.getStringExtra("address-zip-code"));
        }
        startActivityForResult(intent, LOCATION_REQUEST);
    }

    private void showResultScreen() {
        Intent startingIntent = getIntent();
        Intent intent = new Intent(this, SearchActivity.class);

        intent.setAction("search-filter");
        intent.putExtra("shipment", shipmentToggle.isToggleOn());

        // Set to true by onActivityResult and back to false by showDefaultSelection. Coordinates
        // are forwarded only when it is true.
        boolean isFromLocation = startingIntent.getBooleanExtra("filter-latitude-and-longitude", false);
        intent.putExtra("filter-latitude-and-longitude", isFromLocation);
        if (isFromLocation) {
            intent.putExtra("latitude-filter", startingIntent.getDoubleExtra("latitude", 0.0D));
            intent.putExtra("longitude-filter", startingIntent.getDoubleExtra("longitude", 0.0D));
            intent.putExtra("address-zip-code", startingIntent.getStringExtra("address-zip-code"));
        }

        // With nothing checked, getCheckedRadioButtonId gives NO_ID, the lookup yields null, and
        // no category extra is sent.
        RadioButton selectedCategory = (RadioButton) findViewById(categoryRadios.getCheckedRadioButtonId());
        if (selectedCategory != null) {
            intent.putExtra(EXTRAS.CATEGORY_ID, selectedCategory.getId());
        }

        // Passing null makes the lookup read the spinner's current text.
        String sortOrder = getSelectedOrderByValue(null);

        // The request value of the selected sort order
        intent.putExtra("sort", sortOrder);
        // The spinner's selected position
        intent.putExtra(EXTRAS.ORDER_BY_INDEX, orderBySpinner.getSelectedIndex());


        // The far range adds no distance extra, so only close, around and city limit the search.
        if (!farDistanceRadio.isChecked()) {
            intent.putExtra("distance", getSelectedDistanceRangeValue());
        }

        int maxPrice = rangeSeekBar.getSelectedMaxValue().intValue();
        int minPrice = rangeSeekBar.getSelectedMinValue().intValue();
        // Prices are sent only when a thumb left the full range. 0 to 3000 sends nothing; 0 to
        // 2500 sends both 0 and 2500.
        if (maxPrice != MAX_PRICE_VALUE || minPrice != 0) {
            intent.putExtra("priceRangeFrom", minPrice);
            intent.putExtra("priceRangeTo", maxPrice);
        }

        // REORDER_TO_FRONT brings an existing SearchActivity forward instead of stacking a new
        // one; onBackPressed uses the same flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Linear search by display text over orderByValues. Returns null when the text matches no
     * label.
     */
    @Nullable
    private String getSelectedOrderByValue(@Nullable String orderByValueText) {
        // Get the selected order by value from the Spinner
        String selectedOrderBy = (orderByValueText != null) ? orderByValueText : orderBySpinner.getText().toString();
        // With a for each over the EnumMap, find the selected order by
        for (Map.Entry<SearchParameters.SortBy, String> orderByEntry : orderByValues.entrySet()) {
            if (selectedOrderBy.equals(orderByEntry.getValue())) {
                return orderByEntry.getKey().getStringEnumForRequest();
            }
        }

        return null;
    }

    /**
     * Maps the checked distance radio to its request string. The far radio and any unmatched id
     * both give "10+".
     */
    private @NonNull String getSelectedDistanceRangeValue() {
        String distanceValue;

        switch (distanceRangeRadios.getCheckedRadioButtonId()) {
            case R.id.compound_close:
                distanceValue = "1";
                break;
            case R.id.compound_around:
                distanceValue = "5";
                break;
            case R.id.compound_city:
                distanceValue = "10";
                break;
            case R.id.compound_far:
            default:
                distanceValue = "10+";
                break;
        }

        return distanceValue;
    }

    private void showDefaultSelection() {
        // Resets the location stored in the starting intent, so showLocationScreen opens with no
        // initial location and showResultScreen sends no coordinates.
        Intent startingIntent = getIntent();
        if (startingIntent.getExtras() != null) {
            startingIntent.getExtras().clear();
        }

        startingIntent.putExtra("filter-latitude-and-longitude", false);
        startingIntent.removeExtra("latitude");
        startingIntent.removeExtra("longitude");
        startingIntent.removeExtra("address-zip-code");

        // Listeners are detached during the reset so clearing and re-checking fire no tracking
        // events or icon loads; they are reattached at the end.
        categoryRadios.setOnCheckedChangeListener(null);
        distanceRangeRadios.setOnCheckedChangeListener(null);

        categoryRadios.clearCheck();
        orderBySpinner.setSelectedIndex(0);

        // Reset distance range labels
        for (CheckedTextView rangeLabelView : distanceRangeLabelViews) {
            rangeLabelView.setChecked(false);
        }
        // The last label is the far one, matching the far radio checked below.
        distanceRangeLabelViews.get(distanceRangeLabelViews.size() - 1).setChecked(true);

        farDistanceRadio.setChecked(true);
        rangeSeekBar.resetSelectedValues();
        lastMinPriceValue = 0;
        lastMaxPriceValue = MAX_PRICE_VALUE;
        locationButton.setText(R.string.where_u_want_to_find);
        shipmentToggle.setToggleOn();

        categoryRadios.setOnCheckedChangeListener(this);
        distanceRangeRadios.setOnCheckedChangeListener(this);
    }

    /**
     * Sends one PRICE_CHANGE event the first time the bar moves in a session, then separate min
     * and max events when each value differs from the last seen one. For example, going from
     * 0–3000 to 100–3000 sends only a min event, carrying count 1.
     */
    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
        Log.d("LOGD", String.format("current: %d - %d;   new: %s - %s", lastMinPriceValue, lastMaxPriceValue, minValue.toString(), maxValue.toString()));
        if (!priceBarChanged) {
            priceBarChanged = true;

            eventProperties.clear();
            eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_PRICE_CHANGE, eventProperties);
        }

        // The values arrive as Object and are parsed through toString, so they must print as plain
        // integers.
        int minValueInt = Integer.parseInt(minValue.toString());
        if (minValueInt != lastMinPriceValue) {
            lastMinPriceValue = minValueInt;
            minPriceChangeCount++;

            eventProperties.clear();
            eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            eventProperties.put(TrackingEventParamKey.MIN_PRICE, minValue.toString());
            eventProperties.put(TrackingEventParamKey.ITERATION_COUNT, String.valueOf(minPriceChangeCount));
            TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_MIN_PRICE_CHANGE, eventProperties);
        }

        int maxValueInt = Integer.parseInt(maxValue.toString());
        if (maxValueInt != lastMaxPriceValue) {
            lastMaxPriceValue = maxValueInt;
            maxPriceChangeCount++;

            eventProperties.clear();
            eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            eventProperties.put(TrackingEventParamKey.MAX_PRICE, maxValue.toString());
            eventProperties.put(TrackingEventParamKey.ITERATION_COUNT, String.valueOf(maxPriceChangeCount));
            TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_MAX_PRICE_CHANGE, eventProperties);
        }
    }

    @Override
    public void onToggle(boolean toggleOn) {
        // Unlike the other handlers, this event carries no USER_ID, only DELIVERY and the count.
        shipmentToggleChangeCount++;

        eventProperties.clear();
        eventProperties.put(TrackingEventParamKey.DELIVERY, String.valueOf(toggleOn));
        eventProperties.put(TrackingEventParamKey.ITERATION_COUNT, String.valueOf(shipmentToggleChangeCount));
        TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_FREE_SHIPPING, eventProperties);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only LOCATION_REQUEST is handled here; other codes go to the superclass.
        switch (requestCode) {
            case LOCATION_REQUEST:
                if (resultCode == RESULT_OK) {
                    locationChangeCount++;

                    eventProperties.clear();
                    eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                    eventProperties.put(TrackingEventParamKey.ITERATION_COUNT, String.valueOf(locationChangeCount));
                    TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_LOCATION_CHANGE, eventProperties);

                    Intent startingIntent = getIntent();
                    // The result is stored in this activity's own starting intent, which serves as
                    // the location store read by showLocationScreen and showResultScreen.
                    startingIntent.putExtra("latitude", data.getDoubleExtra("latitude", 0.0D));
                    startingIntent.putExtra("longitude", data.getDoubleExtra("longitude", 0.0D));
                    startingIntent.putExtra("filter-latitude-and-longitude", true);
                    startingIntent.putExtra("address-zip-code", data.getStringExtra("address-zip-code"));

                    String address = data.getStringExtra("address");
                    // Without an address, the button keeps its previous text while the new
                    // coordinates are still stored.
                    if (address != null) {
                        locationButton.setText(address);
                    } else {
                        Log.d("LOGD", "Location address not ok");
                    }
                } else {
                    Log.d("LOGD", "Location Not Ok");

                    // Any result other than RESULT_OK, including a back press in LocationActivity,
                    // counts as a cancel.
                    locationChangeCancelCount++;

                    eventProperties.clear();
                    eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                    eventProperties.put(TrackingEventParamKey.ITERATION_COUNT, String.valueOf(locationChangeCancelCount));
                    TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_LOCATION_CHANGE_CANCEL, eventProperties);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("LOGD", "NEW INTENT");

        // ACTION_VIEW starts a new session: every counter and the first-price-change flag reset
        // before the screen event is sent. The selection is restored from the new intent, but
        // getIntent still returns the original intent, so the stored location stays where
        // onActivityResult put it.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Reset all event counts
            categoryRadiosCheckCount = 0;
            orderBySelectionCount = 0;
            distanceRadiosCheckCount = 0;

            priceBarChanged = false;
            minPriceChangeCount = 0;
            maxPriceChangeCount = 0;

            locationScreenCount = 0;
            locationChangeCount = 0;
            locationChangeCancelCount = 0;

            shipmentToggleChangeCount = 0;
            eventProperties.clear();

            eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
            TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_SCREEN, eventProperties);
            showSelection(intent);

        } else if (ACTION_FINISH.equals(intent.getAction())) {
            // Lets another screen close this one by delivering ACTION_FINISH to the existing
            // instance.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // CANCEL
        eventProperties.clear();
        eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        TrackerHelper.trackEvent(this, TrackingEvent.SEARCH_FILTER_CANCEL, eventProperties);

        // super.onBackPressed is not called, so this activity stays alive with its state while
        // SearchActivity is brought to the front.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Drops the cached unchecked icons along with the buttons they belonged to.
        mCategoryIcons.clear();
        super.onDestroy();
    }


    /*
                       +-------------------------------+
                       | AUXILIARY INNER CLASS AND LOAD STATE |
                       +-------------------------------+
     */
    /** Specific target implementation used to show the appropriate drawable for the {@code RadioButton}s
     * that acts as categories.
     */
    private final class CategoryIconTarget implements Target {
        /**
         * The button whose compound drawable is replaced, and whether the download is its checked
         * or its unchecked image.
         */
        private final RadioButton mRadioButton;
        private final boolean mCheckedState;

        /**
         * @param radioButton The radio button for which the drawable for each state is being loaded.
         * @param checkedState A boolean value equal to the state to load.
         */
        private CategoryIconTarget(@NonNull RadioButton radioButton, boolean checkedState) {
            this.mRadioButton = radioButton;
            this.mCheckedState = checkedState;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // For a checked download, the unchecked slot comes from the cache (the placeholder while
            // the unchecked download is missing) and the checked slot is the new bitmap. For an
            // unchecked download, the bitmap is cached and the checked slot keeps the icon a checked
            // button already shows, else the fixed pink resource.
            StateListDrawable stateListDrawable = new StateListDrawable();
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            final Category2 category = (Category2) mRadioButton.getTag();

            if (mCheckedState) {
                Drawable uncheckedDrawable = mCategoryIcons.get(category.getId());
                stateListDrawable.addState(new int[] {-android.R.attr.state_checked},
                        uncheckedDrawable != null ? uncheckedDrawable : getResources().getDrawable(R.drawable.selector_comp_others));
                stateListDrawable.addState(new int[] {android.R.attr.state_checked}, bitmapDrawable);

            } else {
                mCategoryIcons.put(category.getId(), new BitmapDrawable(getResources(), bitmap));

                stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, bitmapDrawable);
                Drawable checkedDrawable = getResources().getDrawable(R.drawable.ic_cat_others_pink);
                Drawable currentDrawable = mRadioButton.getCompoundDrawables()[1];
                if (mRadioButton.isChecked() && currentDrawable instanceof StateListDrawable
                        && currentDrawable.getCurrent() != null) {
                    checkedDrawable = currentDrawable.getCurrent();
                }
                stateListDrawable.addState(new int[] {android.R.attr.state_checked}, checkedDrawable);
            }

            mRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
            // Free the target from its target list
            mCategoryIconTargets.remove(this);
        }

        /**
         * On failure the button keeps its current drawable, the placeholder or an earlier icon.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Free the target from its target list
            mCategoryIconTargets.remove(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    /**
     * Extra keys shared with callers that start this activity; ORDER_BY_INDEX and CATEGORY_ID are
     * also written by showResultScreen.
     */
    public interface EXTRAS {
        String CATEGORIES = "api-categories";
        String CATEGORY_ID = "category";
        String ORDER_BY_INDEX = "sort-index";
    }
}
