/*
 * Home screen activity that shows products in two ViewPager tabs, each a ProductListFragment built
 * by HomeAdapter, with a category filter in the options menu that HomeFilterPreference persists.
 * onCreate loads cached categories and starts FetchCategoriesTask, whose result comes back through
 * onCategoriesLoaded to rebuild the menu. It also geocodes the cached location into DiskCache on a
 * background thread, tags the push user, can play an intro video and can show a rating dialog on
 * later launches. Choosing a tab or a category updates the fragments that HomeAdapter registered
 * and sends tracking events. The static viewPager and mTabsLinearLayout are rebound in onStart and
 * cleared in onDestroy only while they still belong to this instance.
 */
package com.obmeza.android.ui.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.astuetz.PagerSlidingTabStrip;
import com.parse.ParseUser;
import com.pushwoosh.PushManager;
import com.pushwoosh.SendPushTagsCallBack;
import com.pushwoosh.fragment.PushEventListener;
import com.pushwoosh.fragment.PushFragment;
import com.obmeza.android.BadgeManager;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.dialog.DialogRating;
import com.obmeza.android.events.LocationSettingsDialogOpened;
import com.obmeza.android.interfaces.Keys;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.persistance.HomeFilterPreference;
import com.obmeza.android.services.SellFloatingBubbleService;
import com.obmeza.android.tasks.FetchCategoriesTask;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.login.GetStartedActivity;
import com.obmeza.android.ui.activities.pagamentos.WebViewActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.obmeza.android.ui.fragments.ProductListFragment;
import com.obmeza.android.ui.widgets.SellButtonLayout;
import com.obmeza.android.ui.widgets.navigationdrawer.LetgoDrawerToggleWithListener;
import com.obmeza.android.utils.DiskCache;
import com.obmeza.android.utils.HTTPHelper;
import com.obmeza.android.utils.UserHelper;
import com.obmeza.android.utils.Utils;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.codetail.animation.ViewAnimationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives taps from the sell button, drawer state changes, page changes from its own pager, and
 * Pushwoosh registration and message callbacks through the interfaces it implements.
 */
public class ProductListingActivity extends PublicBaseActivity
        implements SellButtonLayout.HandleSellTap, LetgoDrawerToggleWithListener.OnDrawerStateListener,
        ViewPager.OnPageChangeListener, PushEventListener, Keys

{
	/**
	 * onNewIntent does not forward intents with this action to PushFragment.
	 */
	public static final String HOME_ACTION = "home-action";
	public static final boolean ENABLE_BUBBLE = false;
	public static final String URL_BANNER_ADS = "https://assets.storefront.example/json/dialog.json";

	static final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

	private Button mPostButton;
	/**
	 * Set true on every resume, and on drawer opening set to whether the bubble service exists;
	 * onDrawerClosed calls showSellBubble only while it is true.
	 */
	private boolean wasBubbleShown;
	private VideoView videoView;
	private View videoAnimView;
	/**
	 * Set when a LocationSettingsDialogOpened bus event arrives and cleared when request 433
	 * returns.
	 */
	private boolean dialogShown;
	private boolean drawerOpened;

	/**
	 * Persisted category filter, where 0 means no category; the menu icon, the highlighted submenu
	 * entry and the PRODUCT_LIST event all read it.
	 */
	private HomeFilterPreference mHomeFilterPreference;

	/**
	 * Starts from the cached list and is replaced by onCategoriesLoaded; it must not be null,
	 * because isEmpty is called on it in the menu and sell paths.
	 */
	private ArrayList<Category2> mCategories;
	private View mOverlay;
	HomeAdapter homeAdapter;
	PagerSlidingTabStrip pagerSlidingTabStrip;
	TrackerHelper trackerHelper = new TrackerHelper();
    /**
     * Static, so other classes can reach the live pager; onDestroy clears it only if it still
     * points at this activity's pager, and onStart rebinds it.
     */
    public static ViewPager viewPager;
    public static LinearLayout mTabsLinearLayout;

	/**
	 * "delivery-tab" for page 0 and "near-tab" for page 1; sent as the TAB value of events and
	 * passed to the fragments' adapters.
	 */
	private String mCurrentTabName;
	/**
	 * The tab whose first PRODUCT_LIST event is held back until the user first leaves the initial
	 * tab.
	 */
	private String mUnselectedTabName;
	/**
	 * Never assigned, so it keeps Java's default of 0, which matches the delivery tab that
	 * mCurrentTabName starts on.
	 */
	private int mInitialTabNumber;
	/**
	 * True until the first page change away from the initial tab, so the held-back list event for
	 * mUnselectedTabName is sent at most once per instance.
	 */
	private boolean hackEvent=true;

    /**
     * Category id string taken from the launching intent's "category" extra; HomeAdapter.getItem
     * copies it into the arguments of both tabs.
     */
    public static String cateIdFromDeep  ;
	public void setWasBubbleShown(boolean wasBubbleShown) {
		this.wasBubbleShown = wasBubbleShown;
	}
    /**
     * Assigned in onCreate before the geocoding thread starts, because that thread and
     * checkRatingDialog write to it.
     */
    public DiskCache mCache;

	/**
	 * Shared map for menu events; each use clears it first, so keys from an earlier event never
	 * leak into the next one.
	 */
	private final EnumMap<TrackingEventParamKey, String> mEventProperties = new EnumMap<TrackingEventParamKey, String>(TrackingEventParamKey.class);
	/**
	 * Picasso keeps only weak references to a Target, so these strong references keep the menu
	 * icon targets alive until their load ends; each target removes itself on success or failure.
	 */
	private final ArrayList<MenuIconTarget> mMenuIconTargets = new ArrayList<MenuIconTarget>();



	/**
	 * Opens the store page for this package through the market scheme; if no activity handles that
	 * scheme, the ActivityNotFoundException falls back to the web page of the same listing.
	 */
	public void callGooglePlay(){

		String appPackageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}

	}

	/**
	 * Shows a toast, then opens the help page in WebViewActivity; ratings of one to three stars
	 * lead here.
	 */
	public void callContact(){

		Toast.makeText(getApplicationContext(),"Seu review foi enviado , nos conte o que aconteceu...",Toast.LENGTH_LONG).show();
		Intent i = WebViewActivity.getHelpCenterPageStartedIntent(this, null , "help");
		startActivity(i);
	}

	/**
	 * Shows the rating dialog: the success button opens the store, cancel only dismisses, and
	 * moving the rating bar picks a route by star count. Each path dismisses the dialog and tracks
	 * its own event.
	 */
	public void checkRatingDialog(){

		final DialogRating dr = new DialogRating(this);
		dr.show();
		dr.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		trackerHelper.trackEvent(this,TrackingEvent.DIALOG_RATING_MAIN);
		final TextView reviewText = (TextView) dr.findViewById(R.id.ratingTextGplay);
		final RatingBar rb = (RatingBar) dr.findViewById(R.id.ratingBarGplay);

		dr.findViewById(R.id.buttonSuccess).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callGooglePlay();
				dr.dismiss();
				trackerHelper.trackEvent(ProductListingActivity.this,TrackingEvent.DIALOG_RATING_CONFIRM);
			}
		});

		dr.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dr.dismiss();
				trackerHelper.trackEvent(ProductListingActivity.this,TrackingEvent.DIALOG_RATING_LATER);
			}
		});


		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The float rating is truncated, so 3.5 stars becomes 3 and goes to the help page,
				// while 4.0 opens the store.
				int ratingInt = (int) rating;
				switch (ratingInt) {
					// A rating of 0 does nothing and leaves the dialog open.
					case 0:

						break;
					case 1:
						reviewText.setText("Encontrei muitos problemas");
						callContact();
						dr.dismiss();
						trackerHelper.trackEvent(ProductListingActivity.this,TrackingEvent.DIALOG_RATING_CONTACT);
						break;
					case 2:
						reviewText.setText("Encontrei problemas");
						callContact();
						dr.dismiss();
						trackerHelper.trackEvent(ProductListingActivity.this,TrackingEvent.DIALOG_RATING_CONTACT);
						break;
					case 3:
						reviewText.setText("Achei interessante");
						callContact();
						dr.dismiss();
						trackerHelper.trackEvent(ProductListingActivity.this,TrackingEvent.DIALOG_RATING_CONTACT);
						break;
					case 4:
						reviewText.setText("Gostei");
						callGooglePlay();
						dr.dismiss();
						trackerHelper.trackEvent(ProductListingActivity.this,TrackingEvent.DIALOG_RATING_STORe);
						break;
					case 5:
						reviewText.setText("Arrebentou");
						callGooglePlay();
						dr.dismiss();
						trackerHelper.trackEvent(ProductListingActivity.this,TrackingEvent.DIALOG_RATING_STORe);
						break;
				}

			}
		});

		// Marks the review as sent as soon as the dialog is shown, whatever the user picks;
		// onCreate shows the dialog only while this key is absent, so it appears at most once.
		mCache.put("review", "sent");

	}



	/**
	 * Slides the post view back to its resting place, but only in this activity or
	 * UserDetailsActivity, and only when their layout contains it.
	 */
	public static void showPostButton(Activity activity) {
		final View postView = activity.findViewById(R.id.action_post);
		if (postView != null && (activity instanceof ProductListingActivity || activity instanceof UserDetailsActivity)) {
			postView.animate().translationY(0);
		}
	}

	public static void hidePostButton(Activity activity) {
		final View postView = activity.findViewById(R.id.action_post);
		if (postView != null && (activity instanceof ProductListingActivity || activity instanceof UserDetailsActivity)) {
			final ViewPropertyAnimator propertyAnimator = postView.animate();
			// Moves the view down by twice its height, for example 112 px for a 56 px button,
			// which takes it fully below its own position.
			propertyAnimator.translationY(postView.getHeight() + postView.getHeight());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



		// Cached categories give the filter menu something to show at once; the fetch below
		// refreshes them through onCategoriesLoaded.
		mCategories = Products.getCategories(this);
		// Passes the two-letter language of the current locale, so the categories come back in
		// that language.
		new FetchCategoriesTask(this, getResources().getConfiguration().locale.getLanguage()).execute();

		TrackerHelper.onActivityCreated(this);
		addProductListFragment();
		Log.d("LogPush", "try load");
		mHomeFilterPreference = new HomeFilterPreference(this);



        // When a push notification opened the activity, its click is tracked once here.
        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            PushNotification push = (PushNotification) extras.get("push-notification");
            if (push != null) {
                TrackerHelper.trackPushClicked(this, push, null);
            }
        }





		videoView = (VideoView) findViewById(R.id.video_view);
		videoAnimView = findViewById(R.id.reveal_home);
		videoAnimView.setVisibility(View.GONE);
		mPostButton = (Button) findViewById(R.id.action_post);
		ViewCompat.setElevation(mPostButton, 2);
		// The post button uses the same path as the sell button interface, so login checks and
		// category passing live only in onSellTap.
		mPostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSellTap();
			}
		});
		mPostButton.setVisibility(View.VISIBLE);
		mOverlay = findViewById(R.id.view_overlay);
		// The overlay stays hidden until an options menu opens; onMenuOpened and onPanelClosed
		// toggle it.
		mOverlay.setVisibility(View.GONE);






		// Geocoder.getFromLocation is a blocking lookup, so it runs on its own thread. Any
		// failure, such as a null cached location, an empty result list or an I/O error, is
		// swallowed and leaves the cached address unchanged.
		final Runnable run = new Runnable() {
			@Override
			public void run() {


				try {

					Geocoder geocoder = new Geocoder(ProductListingActivity.this, Locale.getDefault());
					// Asks for at most one result; only the first address is read.
					List<Address> addresses = geocoder.getFromLocation(ObmezaApplication.getCachedLocation().getLatitude(), ObmezaApplication.getCachedLocation().getLongitude(), 1);
					String address = addresses.get(0).getAddressLine(0);
					String city = addresses.get(0).getLocality();
					String state = addresses.get(0).getAdminArea();
					String country = addresses.get(0).getCountryName();
					String postalCode = addresses.get(0).getPostalCode();
					String knownName = addresses.get(0).getFeatureName(); // Only if available else return NULL

					mCache.put("address", address);
					mCache.put("state", state);
					mCache.put("country", country);
					mCache.put("city", city);
					mCache.put("postalCode", postalCode);
					mCache.put("knowName", knownName);


				} catch (Exception ex) {
				}
			}

		};
		// Must run before the thread starts, because run() writes to mCache.
		mCache = DiskCache.get(getApplicationContext());
		new Thread(run).start();

		// Registers for bus events such as LocationSettingsDialogOpened; onDestroy unregisters.
		Utils.registerBus(this);

		setStatusBarColor(Color.TRANSPARENT);

		// Starts push registration; the outcome returns through the doOn methods of
		// PushEventListener.
		PushFragment.init(this);
		Map<String, Object> sendTags = new HashMap<String, Object>();
		// Tags the push device with the current user's id, so a current user must exist here.
		sendTags.put("userId", ParseUser.getCurrentUser().getObjectId());
		PushManager.sendTags(getApplicationContext(),sendTags,new SendPushTagsCallBack(){

			@Override
			public void taskStarted() {

			}

			@Override
			public void onSentTagsSuccess(Map<String, String> map) {
				for(String k : map.keySet()){
					Log.d("Logd" , k);
				}
			}

			@Override
			public void onSentTagsError(Exception e) {
				e.printStackTrace();
			}
		});

		if (getIntent() != null) {
			boolean firstTime = getIntent().getBooleanExtra(EXTRAS.FIRST_TIME, false);
			// On first launch the overlay is shown and the bundled video resource is loaded;
			// IntroVideoHandler starts playback once it is prepared and hides the overlay
			// afterwards.
			if (firstTime) {
				videoAnimView.setVisibility(View.VISIBLE);
				IntroVideoHandler introVideoHandler = new IntroVideoHandler();
				String path = "android.resource://" + getPackageName() + File.separator + R.raw.video;
				videoView.setVideoURI(Uri.parse(path));
				videoView.setOnPreparedListener(introVideoHandler);
				videoView.setOnCompletionListener(introVideoHandler);

			}
			// Reset on every creation so a category from an earlier launch does not linger in the
			// static field.
			cateIdFromDeep = null;
			if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("category") ){

                 if(getIntent().getExtras().getString("category")!=null){
					 String cat = getIntent().getExtras().getString("category");
					 if(cat!=null){
                         cateIdFromDeep = cat;
                         // The linked category becomes the home filter of both tabs.
                         try {
                             // Only numeric ids reach the filter; a non-numeric value leaves the
                             // stored filter as it was, but cateIdFromDeep still holds the raw
                             // string.
                             mHomeFilterPreference.setCategoryId(Integer.parseInt(cat.trim()));
                         } catch (NumberFormatException e) {
                         }
                     }

                 }



			}
		}

           mCache = DiskCache.get(getApplicationContext());
           try {
               // The dialog appears only from the second launch on: "firstTime" is written below,
               // after this check, so on first launch the key is still absent.
               if(mCache.getAsString("firstTime") != null ) {
                   if(mCache.getAsString("review") == null) {
                       checkRatingDialog();
                   }
               }

           }catch (Exception e){
           }

           mCache.put("firstTime", "firstTime");

		    // The delivery tab starts selected, so its list event is sent now and the near tab's
		    // waits for the first swipe.
		    mCurrentTabName = "delivery-tab";
		    mUnselectedTabName = "near-tab";

			sendInitialListEvent(mCurrentTabName);


			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 viewPager = (ViewPager)findViewById(R.id.pager);
		     pagerSlidingTabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs);
			 // The initial tab name reaches each fragment as its "current-tab" argument.
			 homeAdapter = new HomeAdapter(this,getSupportFragmentManager(),mCurrentTabName);
			 viewPager.setAdapter(homeAdapter);
			 pagerSlidingTabStrip.setViewPager(viewPager);
		     // The strip's first child is the row of tab views, one per page, each inflated by
		     // HomeAdapter.getCustomTabView.
		     mTabsLinearLayout = (LinearLayout)pagerSlidingTabStrip.getChildAt(0);

		 // Simple code for select ( change color of tab )
		 pagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			 @Override
			 public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			 }

			 @Override
			 public void onPageSelected(int position) {

				 Log.d("pso" , ""+position);

				 // Indices 0 and 1 are fixed to the two pages of HomeAdapter; any child whose
				 // class name contains TextView is greyed before the selected tab is made pink.
				 LinearLayout tab = (LinearLayout) mTabsLinearLayout.getChildAt(0);

				 for(int j = 0;j<tab.getChildCount();j++){
					 Log.d("pos" , ""+j);
					 Log.d("pos1" ,tab.getChildAt(j).getClass().getName() );
					 if(tab.getChildAt(j).getClass().getName().contains("TextView")){
						 ((TextView)tab.getChildAt(j)).setTextColor(Color.parseColor("#d8d8d8"));
					 }

				 }

				 LinearLayout tab1 = (LinearLayout) mTabsLinearLayout.getChildAt(1);

				 for(int j = 0;j<tab1.getChildCount();j++){
					 Log.d("pos" , ""+j);
					 Log.d("pos1" ,tab1.getChildAt(j).getClass().getName() );
					 if(tab1.getChildAt(j).getClass().getName().contains("TextView")){
						 ((TextView)tab1.getChildAt(j)).setTextColor(Color.parseColor("#d8d8d8"));
					 }

				 }

				 // The selected tab's title gets the pink color after both titles were greyed, so
				 // exactly one title is pink.
				 LinearLayout tab_selected = (LinearLayout) mTabsLinearLayout.getChildAt(position);

				 for(int j = 0;j<tab_selected.getChildCount();j++){
					 Log.d("pos" , ""+j);
					 Log.d("pos1" ,tab_selected.getChildAt(j).getClass().getName() );
					 if(tab_selected .getChildAt(j).getClass().getName().contains("TextView")){
						 ((TextView)tab_selected .getChildAt(j)).setTextColor(getResources().getColor(R.color.obmeza_pink));
					 }

				 }
			 }

			 @Override
			 public void onPageScrollStateChanged(int state) {

			 }
		 });



		       // With mInitialTabNumber at 0 this keeps the delivery tab selected.
		       viewPager.setCurrentItem(mInitialTabNumber);


  // grey out the titles of the tabs that are not selected
		       for(int i =0 ; i< mTabsLinearLayout.getChildCount();i++){
			   LinearLayout tab = (LinearLayout) mTabsLinearLayout.getChildAt(i);
			   for(int j = 0;j<tab.getChildCount();j++){
				   if(i!=mInitialTabNumber) {
					   if (tab.getChildAt(j).getClass().getName().contains("TextView")) {
						   ((TextView)tab.getChildAt(j)).setTextColor(Color.parseColor("#d8d8d8"));
					   }
				   }

			   }
		       }
		      // Added after the initial setCurrentItem, so that call cannot reach this activity's
		      // onPageSelected.
		      viewPager.addOnPageChangeListener(this);


	}

	 public void showDialogCorreios(){

	 }



	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {



	}

	@Override
	public void onPageSelected(int position) {
		switch (position) {
			case 0:
				mCurrentTabName = "delivery-tab";
				final EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<TrackingEventParamKey, String>(TrackingEventParamKey.class);
				eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
				eventProperties.put(TrackingEventParamKey.TAB, mCurrentTabName);
				TrackerHelper.trackEvent(this, TrackingEvent.CHANGE_TAB, eventProperties);
				break;
			case 1:
				mCurrentTabName = "near-tab";
				final EnumMap<TrackingEventParamKey, String> mEventProperties = new EnumMap<TrackingEventParamKey, String>(TrackingEventParamKey.class);
				mEventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
				mEventProperties.put(TrackingEventParamKey.TAB, mCurrentTabName);
				TrackerHelper.trackEvent(this, TrackingEvent.CHANGE_TAB, mEventProperties);
				break;
		}
		// For example, starting on page 0 and swiping to 1 sends the "near-tab" list event and
		// clears hackEvent, so swiping back and forth later sends nothing more.
		if(position!=mInitialTabNumber) {
			if (hackEvent){
				hackEvent = false;
				sendInitialListEvent(mUnselectedTabName);
			}
		}

		// The fragment is null when the pager has not instantiated that page yet; then only the
		// events above are sent.
		ProductListFragment fragment = homeAdapter.getRegisteredFragment(position);
		if(fragment!=null) {
			if (fragment.isAdded()) {
				fragment.adapter.setCurrentScreen(mCurrentTabName);
			}

		}


	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}


	/**
	 * Sends PRODUCT_LIST for page 0 of a tab with the user's zipcode, city, country and the
	 * current filter category, which is "0" when no filter is set; the parameter hides the field
	 * of the same name.
	 */
	private void sendInitialListEvent(String mCurrentTabName) {
		EnumMap<TrackingEventParamKey, String> eventProperties =
				new EnumMap<TrackingEventParamKey, String>(TrackingEventParamKey.class);
		final ParseUser user = ParseUser.getCurrentUser();
		eventProperties.put(TrackingEventParamKey.USER_ID, user.getObjectId());
		eventProperties.put(TrackingEventParamKey.USER_ZIPCODE, user.getString("zipcode"));
		eventProperties.put(TrackingEventParamKey.USER_CITY, user.getString("city"));
		eventProperties.put(TrackingEventParamKey.USER_COUNTRY, user.getString("country_code"));
		eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(mHomeFilterPreference.getCategoryId()));
		eventProperties.put(TrackingEventParamKey.PAGE_NUMBER, String.valueOf(0));
		eventProperties.put(TrackingEventParamKey.TAB, mCurrentTabName);
		TrackerHelper.trackEvent(this, TrackingEvent.PRODUCT_LIST, eventProperties);
	}

	@Override
	protected boolean shouldShowDrawerMenu() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setActionBarTitle("");
		updateActionBarAndTitle("");
		// Setting this before showSellBubble means a later drawer close also tries to show the
		// bubble.
		setWasBubbleShown(true);
		showSellBubble();
	}

	private void showSellBubble() {

	}

	@Override
	protected void onPause() {
		super.onPause();
		hideFloatingBubble();
		// Pending icon loads are cancelled only when the activity is finishing, so a normal pause
		// lets them finish.
		if (this.isFinishing()) {
			for (MenuIconTarget target: mMenuIconTargets) {
				Picasso.with(this).cancelRequest(target);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Puts the post button back in place, so it is visible if it was hidden while scrolling.
		showPostButton(this);
		hideFloatingBubble();
	}

	@Override
	protected void onDestroy() {
		Utils.unregisterBus(this);
		// Each static field is cleared only if it still points at this instance's views. If a
		// newer listing activity was created first, its pager and tabs stay referenced.
		if (viewPager == findViewById(R.id.pager)) {
			viewPager = null;
		}
		if (mTabsLinearLayout != null && mTabsLinearLayout.getParent() == pagerSlidingTabStrip) {
			mTabsLinearLayout = null;
		}
		hideFloatingBubble();
		ProductListFragment fragment = (ProductListFragment) getSupportFragmentManager()
				.findFragmentByTag(ProductListFragment.class.getSimpleName());
		try{
			if (fragment.isAdded()) {
				fragment.setArguments(getIntent().getExtras());
			}
			if (fragment != null) {
				fragment.disableSwipeToRefreshEvents();
			}
		}catch (Exception e){

		}
		try{
			super.onDestroy();

		}catch (Exception ex){

		}

	}

	public void hideFloatingBubble() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Search opens SearchStartActivity through the item's intent; the unread messages item
		// shows only for registered users with a count above 0.
		getMenuInflater().inflate(R.menu.product_listing, menu);
		menu.findItem(R.id.menu_search).setIntent(new Intent(this, SearchStartActivity.class));
		unreadMessagesMenuItem = menu.findItem(R.id.messages_item);
		if (UserHelper.isRegistered(currentUser) && unreadMessagesMenuItem != null) {
			final BadgeManager badgeManager = BadgeManager.getInstance(this);
			int unreadMsgCount = badgeManager.getUnreadMessageCount();
			final boolean unreadMessagesVisible = unreadMsgCount > 0;
			unreadMessagesMenuItem.setVisible(unreadMessagesVisible);
		}

		MenuItem filterMenuItem = menu.findItem(R.id.menu_filter);
		final int categoryId = mHomeFilterPreference.getCategoryId();
		// The funnel icon shows whether a filter is active: 0 means no filter, any other id means
		// one is set.
		if (categoryId == 0) {
			filterMenuItem.setIcon(R.drawable.ic_menu_filter_funnel_disabled);
		} else {
			filterMenuItem.setIcon(R.drawable.ic_menu_filter_funnel_enabled);
		}

		// Until categories are loaded the submenu keeps only its static entries.
		if (!mCategories.isEmpty()) {
			showCategoryMenuOptions(filterMenuItem, categoryId);
		}

		return true;
	}

	/**
	 * Adds one submenu entry per category, with the category id as item id and order position + 1,
	 * so the first category gets order 1. A placeholder icon is set first and Picasso replaces it.
	 * Then the active entry gets a pink icon and a pink title.
	 */
	public void showCategoryMenuOptions(MenuItem filterMenuItem, int categoryId) {
		final SubMenu categoriesMenu = filterMenuItem.getSubMenu();
		final int iconPxSize = getResources().getDimensionPixelSize(R.dimen.dp24);
		for (int position = 0; position < mCategories.size(); position++) {
			Category2 category = mCategories.get(position);
			final MenuItem categoryMenuItem = categoriesMenu.add(R.id.menu_category, category.getId(), position + 1, category.getName());
			categoryMenuItem.setIcon(R.drawable.ic_menu_filter_misc);
			MenuIconTarget menuIconTarget = new MenuIconTarget(categoryMenuItem);
			mMenuIconTargets.add(menuIconTarget);
			Picasso.with(this).load(category.getIconUrl())
					.resize(iconPxSize, iconPxSize)
					.priority(Picasso.Priority.HIGH)
					.into(menuIconTarget);
		}
		Category2 filterCategory = null;
		for (Category2 category: mCategories) {
			// If no category matches, including the case categoryId 0, the "all" entry is
			// highlighted instead.
			if (category.getId() == categoryId) {
				filterCategory = category;
				break;
			}
		}
		final MenuItem menuItem;
		if (filterCategory == null) {
			menuItem = categoriesMenu.findItem(R.id.menu_item_filter_all);
			menuItem.setIcon(R.drawable.ic_menu_filter_all_pink);
		} else {
			menuItem = categoriesMenu.findItem(filterCategory.getId());
			MenuIconTarget menuIconTarget = new MenuIconTarget(menuItem);
			mMenuIconTargets.add(menuIconTarget);
			Picasso.with(this).load(filterCategory.getIconPinkUrl())
					.resize(iconPxSize, iconPxSize)
					.priority(Picasso.Priority.HIGH)
					.into(menuIconTarget);
		}
		final CharSequence menuTitle = menuItem.getTitle();
		final SpannableString styledMenuTitle = new SpannableString(menuTitle);
		// The color span covers the whole title, from 0 to its length.
		styledMenuTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.obmeza_pink)), 0, menuTitle.length(), 0);
		menuItem.setTitle(styledMenuTitle);
	}

	/**
	 * The categories downloaded by FetchCategoriesTask; the filter menu is rebuilt with them.
	 */
	public void onCategoriesLoaded(ArrayList<Category2> categories) {
		mCategories = categories;
		// Makes the system call onCreateOptionsMenu again, which rebuilds the submenu from the new
		// list.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume;
		final int itemId = item.getItemId();
		switch (itemId) {
			// Opening the filter only tracks the start; the submenu itself comes from the menu
			// resource.
			case R.id.menu_filter:
				consume = true;
				mEventProperties.clear();
				mEventProperties.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
				mEventProperties.put(TrackingEventParamKey.TAB, mCurrentTabName);
				TrackerHelper.trackEvent(this, TrackingEvent.CATEGORY_FILTER_START, mEventProperties);
				break;
			case R.id.menu_item_filter_all:
				consume = true;
				mEventProperties.clear();
				mEventProperties.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
				TrackerHelper.trackEvent(this, TrackingEvent.CATEGORY_FILTER_CLEAR, mEventProperties);
				onCategoryMenuItemSelected(null);
				break;
			// Any other id is looked up among the categories, and the loop keeps the last match.
			// Ids that match no category, such as drawer or search items, go to the superclass,
			// and the menu is rebuilt.
			default:
				Category2 selectedCategory = null;
				for (Category2 category: mCategories) {
					if (category.getId() == item.getItemId()) {
						selectedCategory = category;
					}
				}
				if (selectedCategory == null) {
					consume = super.onOptionsItemSelected(item);
					invalidateOptionsMenu();
				} else {
					consume = true;
					onCategoryMenuItemSelected(selectedCategory);
				}
				break;
		}
		return consume;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The overlay dims the list while any menu panel is open.
		mOverlay.setVisibility(View.VISIBLE);
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		super.onPanelClosed(featureId, menu);
		mOverlay.setVisibility(View.GONE);
	}

	/**
	 * Stores the chosen id, 0 for "all", and rebuilds the menu. It then resets paging on each
	 * registered fragment and reloads it, sending the list event only for the fragment of the
	 * visible tab.
	 */
	private void onCategoryMenuItemSelected(@Nullable  Category2 category) {
		if (category == null) {
			mHomeFilterPreference.setCategoryId(0);
		} else {
			mEventProperties.clear();
			mEventProperties.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
			mEventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(category.getId()));
			mEventProperties.put(TrackingEventParamKey.TAB, mCurrentTabName);
			TrackerHelper.trackEvent(this, TrackingEvent.CATEGORY_FILTER_COMPLETE, mEventProperties);
			mHomeFilterPreference.setCategoryId(category.getId());
		}
		invalidateOptionsMenu();
		for (int position = 0; position < homeAdapter.getCount(); position++) {
			ProductListFragment fragment = homeAdapter.getRegisteredFragment(position);
			fragment.pagesCounter = 0;
			fragment.firstProductListing = true;
			fragment.resetAndReloadAllData();
			if (mCurrentTabName.equals(fragment.getTabName())) {
				sendInitialListEvent(mCurrentTabName);
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Get shared current fragment.
		ProductListFragment fragment = (ProductListFragment) getSupportFragmentManager()
				.findFragmentByTag(ProductListFragment.class.getSimpleName());

		// Request codes: 1 re-adds a missing list, 2 clears the title on success, 4 reloads the
		// list, and 433 follows a dialog and retries the bubble. For 619, result codes 1 and 2
		// return an edited product that replaces the row at its adapter position in the visible
		// tab.
		switch (requestCode) {
			case 1:
				if (fragment == null) {
					addProductListFragment();
				}
				break;
			case 2:
				if (fragment != null && resultCode == Activity.RESULT_OK) {
					setTitle("");
				}
				break;
			case 4:
				if (resultCode == RESULT_OK) {
					loadProductList();
				}
				break;
			case 433:
				dialogShown = false;
				showSellBubble();
				break;
			case 619:
				if (resultCode == 1 || resultCode == 2) {
					Products product = (Products) imageReturnedIntent.getSerializableExtra("product");
					// When the extra is absent, position 0 is used.
					int adapterPosition = imageReturnedIntent.getIntExtra("adapter-position", 0);
					final ProductListFragment currentFragment = homeAdapter.getRegisteredFragment(viewPager.getCurrentItem());
					if (currentFragment!=null && currentFragment.isAdded()) {
						currentFragment.adapter.replace(adapterPosition, product);
					}
				}
				break;
		}

	}


	/**
	 * Builds a ProductListFragment whose "category" argument is the linked category id, which may
	 * be null.
	 */
	protected void addProductListFragment() {
		Bundle bundle = new Bundle();
		bundle.putString("category",cateIdFromDeep);
		ProductListFragment plf = ProductListFragment.newInstance();
		plf.setArguments(bundle);
	}

	public void reloadData() {
	}

	@Override
	protected void loadProductList() {
		// Looks the list fragment up by its simple class name as tag.
		final ProductListFragment f = (ProductListFragment) getSupportFragmentManager().findFragmentByTag(ProductListFragment.class.getSimpleName());
		if (f != null) {
			f.resetAndReloadAllData();
		} else {
			addProductListFragment();
		}
	}

	@Override
	public void onSellTap() {
		// Registered users go straight to posting, with the category list when it is loaded;
		// others go to login with login_type "posting" under request 537.
		if (UserHelper.isRegistered(ParseUser.getCurrentUser())) {
			final Intent i = new Intent(this, ProductNewActivity.class);
			if (!mCategories.isEmpty()) {
				i.putParcelableArrayListExtra("api-categories", mCategories);
			}
			startActivity(i);
		} else {
			Intent loginIntent = new Intent(this, GetStartedActivity.class);
			Bundle extras = new Bundle();
			extras.putString("login_type", "posting");
			loginIntent.putExtras(extras);
			startActivityForResult(loginIntent, 537);
		}
	}

	@Override
	public void showLocationSettingsDialog() {
		// The bubble is hidden before any location dialog, so it cannot cover it.
		hideFloatingBubble();
		super.showLocationSettingsDialog();
	}

	@Override
	public void showSettingsAlertIfNeeded() {
		hideFloatingBubble();
		super.showSettingsAlertIfNeeded();
	}

	@Override
	public void onDrawerClosed() {
		drawerOpened = false;
		if (wasBubbleShown) {
			showSellBubble();
		}
	}

	@Override
	public void onDrawerOpened() {
		drawerOpened = true;
	}

	@Override
	public void onActivityDrawerWillOpen() {
		// Records whether the bubble service exists before hiding it, so onDrawerClosed can bring
		// it back.
		setWasBubbleShown(SellFloatingBubbleService.isInstanceCreated());
		hideFloatingBubble();
		drawerOpened = true;
	}

	@Subscribe
	public void onEvent(LocationSettingsDialogOpened evt) {
		// Posted on the bus when a location settings dialog opens; the bubble stays hidden until
		// request 433 returns.
		dialogShown = true;
		hideFloatingBubble();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Another listing's onDestroy may have cleared the static views; they point here again.
		if (pagerSlidingTabStrip != null) {
			viewPager = (ViewPager) findViewById(R.id.pager);
			mTabsLinearLayout = (LinearLayout) pagerSlidingTabStrip.getChildAt(0);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents without HOME_ACTION are passed to PushFragment, so a push that reopens the
		// activity is handled.
		if (!ProductListingActivity.HOME_ACTION.equals(intent.getAction())) {
			PushFragment.onNewIntent(this, intent);
		}
	}

	@Override
	public void doOnRegistered(String registrationId) {
		// Posts an install record for the user with app version, device id and push token. With no
		// current user the id is empty, both in the body and in the URL path; a JSON error drops
		// the request.
		final ObmezaApplication application = (ObmezaApplication) getApplication();
		try {
			final JSONObject homeHackJsonObject = new JSONObject();
			homeHackJsonObject.put("appIdentifier", String.valueOf(application.getVersionCode()));
			homeHackJsonObject.put("appVersion", application.getVersionName());
			homeHackJsonObject.put("appName", "");
			homeHackJsonObject.put("imei", application.getDeviceImei());
			final ParseUser user = ParseUser.getCurrentUser();
			final String objectId = user != null ? user.getObjectId() : "";
			homeHackJsonObject.put("userId", objectId);
			homeHackJsonObject.put("deviceToken", registrationId);
			homeHackJsonObject.put("deviceType", "android");
			final String homeHackUrl = String.format("https://api.storefront.example/v1/api/user/%s/install", objectId);
			HTTPHelper.AsyncPOST(homeHackUrl, homeHackJsonObject.toString());
		} catch (final JSONException e) {

		}
	}

	@Override
	public void doOnRegisteredError(String errorId) {
		if (errorId != null) {
			// Registration, unregistration and message callbacks only log their non-null text.
			Log.d("pushwoosh", errorId);
		}
	}

	@Override
	public void doOnUnregistered(String message) {
		if (message != null) {
			Log.d("pushwoosh", message);
		}
	}

	@Override
	public void doOnUnregisteredError(String errorId) {
		if (errorId != null) {
			Log.d("pushwoosh", errorId);
		}
	}

	@Override
	public void doOnMessageReceive(String message) {

		if (message != null) {
			Log.d("MensagemRebida","LogPushWoosh");
			Log.d("pushwoosh", message);
		}
	}


	/**
	 * Picasso target that sets the loaded bitmap as its menu item's icon, then drops itself from
	 * mMenuIconTargets, as it also does on failure.
	 */
	private final class MenuIconTarget implements Target {

		private final MenuItem mMenuItem;

		private MenuIconTarget(MenuItem menuItem) {
			mMenuItem = menuItem;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			mMenuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
			mMenuIconTargets.remove(this);
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			mMenuIconTargets.remove(this);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}


	/**
	 * Supplies the two tab pages and their custom tab views. It keeps live fragments in a
	 * SparseArray by position, so the activity can reach them.
	 */
	public static class HomeAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

		/**
		 * Only its length is read here; it fixes the page count at 2.
		 */
		private final int[] ICONS = {R.mipmap.ic_launcher, R.mipmap.ic_launcher};
		Context mContext;
		private final String mCurrentTab;
		private final SparseArray<ProductListFragment> registeredFragments = new SparseArray<ProductListFragment>();
		/**
		 * Holds the last fragment built; a position other than 0 or 1 would return that earlier
		 * fragment.
		 */
		private Fragment f;

		public HomeAdapter(Context ctx, FragmentManager frag , String currTab) {
			super(frag);
			f = null;
			mContext = ctx;
			mCurrentTab = currTab;
		}



		@Override
		public int getCount() {
			return ICONS.length;
		}


		@Override
		public Fragment getItem(int position) {

			switch (position){
				case 0:
					final Bundle bundle2 = new Bundle();
					bundle2.putString(TrackingEventParamKey.TAB.toString(),"delivery-tab");
					bundle2.putString("category",cateIdFromDeep);
					bundle2.putString("current-tab",mCurrentTab);
					ProductListFragment plf2 = ProductListFragment.newInstance(true);
					// The arguments from newInstance(true) are merged in after the tab keys, so
					// they are kept and win on any key clash.
					bundle2.putAll(plf2.getArguments());
					plf2.setArguments(bundle2);
					f = plf2;
					break;
				case 1:

					final Bundle bundle = new Bundle();
					bundle.putString(TrackingEventParamKey.TAB.toString(),"near-tab");
					bundle.putString("category",cateIdFromDeep);
					bundle.putString("current-tab",mCurrentTab);
					ProductListFragment plf = ProductListFragment.newInstance();
					plf.setArguments(bundle);
					f = plf;
					break;
			}

			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ProductListFragment fragment = (ProductListFragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removed before the superclass detaches it, so getRegisteredFragment returns null for
			// destroyed pages.
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}



		@Override
		public View getCustomTabView(ViewGroup parent, int position) {

			LinearLayout customLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.custom_tab, parent, false);
			TextView title = (TextView) customLayout.findViewById(R.id.title);
			// Both titles start pink; onCreate greys the ones that are not selected.
			title.setTextColor(customLayout.getContext().getResources().getColor(R.color.obmeza_pink));
			if(position==0){
				title.setText("PRA VIAGEM");
			}

			if(position==1){
				title.setText("POR PERTO");
			}
			return customLayout;
		}

		public ProductListFragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}


	}

	/**
	 * Starts the intro video as soon as it is prepared. On the first completion it shrinks the
	 * video frame with a circular reveal and then hides the overlay.
	 */
	private final class IntroVideoHandler implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

		private final View frame;
		private boolean reproduced;

		private IntroVideoHandler() {
			frame = findViewById(R.id.frame_intro_video);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			videoView.start();
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (!reproduced) {
				reproduced = true;
				// The reveal is centred on the frame and starts at half its width: a frame from 0
				// to 1080 px gives x 540 and radius 540, shrinking to 0.
				int x = (frame.getLeft() + frame.getRight()) / 2;
				int y = (frame.getTop() + frame.getBottom()) / 2;
				int initialRadius = frame.getWidth() / 2;
				Animator animator = ViewAnimationUtils.createCircularReveal(frame, x, y, initialRadius, 0);
				animator.setInterpolator(new AccelerateDecelerateInterpolator());
				animator.setDuration(1500);
				Handler handler = new Handler();

				// The hide action is posted with the animator's own 1500 ms duration, so the
				// overlay disappears as the reveal ends.
				handler.postDelayed(new AnimationEndAction(), animator.getDuration());
				animator.start();
			}
		}

		private final class AnimationEndAction implements Runnable {

			@Override
			public void run() {
				frame.clearAnimation();
				videoAnimView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Intent extra keys read by this activity; FIRST_TIME turns on the intro video.
	 */
	public interface EXTRAS {
		String FIRST_TIME = "first-time";
	}
}
