/*
 * Shows one user's profile: a header with avatar, blurred background, name, city, rating and a
 * friends-in-common line, above a three-page pager of product lists (selling, sold, favorites)
 * whose tab labels stay in step with the pager. onCreate first works out which user to show from
 * the intent (a deep-link path or extras). setUser then either uses a Products object passed in
 * the extras or fetches the user JSON and builds one. Both paths draw the tabs, set up the pager
 * and tab listeners, and request friends in common. The methods share state through the fields
 * user_object_id, productWithUser and tab_selected. The options menu offers blocking the user and
 * editing the profile; edit fetches the signed-in user before opening settings for request 105.
 */
package com.obmeza.android.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpClient;
import com.obmeza.android.network.RetainedResponseHandler;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.androidlibs.util.Brazil;
import com.obmeza.android.dialog.DialogFriends;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.Category2;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.models.User;
import com.obmeza.android.network.CustomHttpHeaders;
import com.obmeza.android.parse.ParseUserQuery;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.ui.activities.login.GetStartedActivity;
import com.obmeza.android.ui.activities.login.LoginManualActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;
import com.obmeza.android.ui.adapters.ProductsAdapter;
import com.obmeza.android.ui.adapters.UsersReviewAdapter;
import com.obmeza.android.ui.fragments.ProductListAbstractFragment;
import com.obmeza.android.ui.fragments.UserDetailProductListFragment;
import com.obmeza.android.ui.widgets.RecyclerViewWithEmpty;
import com.obmeza.android.ui.widgets.SellButtonLayout;
import com.obmeza.android.utils.CircleTransform;
import com.obmeza.android.utils.DiskCache;
import com.obmeza.android.utils.HTTPHelper;
import com.obmeza.android.utils.UserHelper;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UserDetailsActivity extends DrawableBase implements SellButtonLayout.HandleSellTap {

    /**
     * Tab that drawTabs falls back to when neither the extras nor a deep link set tab_selected.
     */
    private static final Tabs TAB_DEFAULT = Tabs.TAB_SELL;
    Bitmap image;
    /**
     * Disk cache holding the "block" + user id marker, which onCreateOptionsMenu checks to hide
     * the Block item.
     */
    DiskCache cache;
    /**
     * Carries the profiled user's id, name, city, avatar and rating. It comes either from the
     * extras or from the API response in setUser, and the header click, pager fragments, menu and
     * friends lookup all read it.
     */
    Products productWithUser;
    /**
     * Key under which onActivityResult stores the user returned by the settings screen on this
     * activity's own intent, so a later edit tap can open settings without another fetch.
     */
    private static final String EXTRA_USER_UPDATED = "updated-user";
    /**
     * Same key, "tab_selected", that setupDeepLinks reads a Tabs value from.
     */
    public static final String SELECTED_TAB_EXTRA = "tab_selected";
    private boolean justBeenCreated;
    private ProductsAdapter adapter;
    private LinearLayout emptyLayout;
    private ImageView user_header_layout_left_img_user;
    private TextView user_header_layout_right_username;
    private TextView user_header_layout_right_city;
    private ParseUser user = null;
    String fb_token = "";
    /**
     * Id of the user whose profile is shown. It is set from the deep-link path, the "user" extra
     * or productWithUser, and falls back to the signed-in user. It also keys the block cache entry
     * and the reviews screen.
     */
    private String user_object_id = null;
    /**
     * When true, setUser's extras path skips drawTabs; only the delayed favorites deep-link
     * runnable sets it.
     */
    boolean drawedTabs = false;
    private ResultsCountingTask resultsCountingTask;
    boolean isCachedUserCurrent = false;
    public User userObmeza;
    LinearLayout ratingContainer;
    private int selectedTabColor;
    private int nonSelectedTabColor;
    private View tabContainer;
    AsyncHttpClient client;
    ProgressDialog mProgressDialog;
    public static final int NON_SELECTED_TAB_BG_COLOR = 0;
    private RatingBar ratingBar;
    /**
     * Three tracking screen names indexed by pager position, own-profile or other-profile
     * variants, filled in by the ProductListFragmentAdapter constructor.
     */
    private String[] mScreenNames;
    private ImageView user_blur;
    private Button mPostButton;
    private ViewPager mViewPager;
    private DialogLoading mLoadingDialog;

    /**
     * Declaration order matters: ordinal() is used as the pager position (0 sell, 1 sold, 2
     * favorites) in updateCurrentTab, and Tabs.values()[position] maps back in getItem and
     * onPageSelected. name is the path segment matched in deep links.
     */
    public enum Tabs {
        TAB_SELL("sell"), TAB_SOLD("sold"), TAB_FAVORITES("favorites");
        public String name;

        private Tabs(String name) {
            this.name = name;
        }
    }

    /**
     * Currently highlighted tab; it stays null until setupDeepLinks, a deep link or drawTabs
     * assigns it.
     */
    Tabs tab_selected;
    TextView tab_sell;
    TextView tab_sold;
    TextView tab_favorites;
    private static String tabCurrent = "";

    private TextView textDescription;

    /**
     * Binds the header, tab and pager views. onCreate runs it after setupDeepLinks and before
     * setUser, because setUser writes into these views and attaches listeners to them.
     */
    private void setLayout() {

        user_header_layout_left_img_user = (ImageView) findViewById(R.id.user_header_layout_left_img_user);
        user_header_layout_right_username = (TextView) findViewById(R.id.user_header_layout_right_username);
        user_header_layout_right_city = (TextView) findViewById(R.id.user_header_layout_right_city);
        user_blur = (ImageView) findViewById(R.id.containerprofileimage);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        tab_sell = (TextView) findViewById(R.id.tab_sell);
        tab_sold = (TextView) findViewById(R.id.tab_sold);
        tab_favorites = (TextView) findViewById(R.id.tab_favorites);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        ratingContainer = (LinearLayout) findViewById(R.id.btContainer);
        tabContainer = findViewById(R.id.tabs_container);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Text colours applied by updateUiForSelectedTab and updateUiForUnselectedTab.
        selectedTabColor = getResources().getColor(R.color.ambatana_pinkish_red);
        nonSelectedTabColor = getResources().getColor(R.color.gray);

        setStatusBarColor(1);

        // Tapping the header opens the full-screen gallery for the avatar. Nothing happens until
        // productWithUser exists, from the extras or after the API fetch.
        findViewById(R.id.containerprofile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(productWithUser != null) {

                    String url = "http://img.marketplace.example/timthumb/timthumb.php?src=";
                    if(productWithUser.getAvatar() != null && !productWithUser.getAvatar().contains("timthumb")) {
                        url = url + productWithUser.getAvatar();
                    }
                    // The gallery receives the avatar endpoint keyed by the profile's user id.
                    url = "http://avatars.marketplace.example/v1/api/user/" + productWithUser.getUserId() + "/avatar";
                    showImage(url);
                }
            }
        });
    }

    /**
     * Configures the toolbar's up arrow and, on Lollipop and later, the status bar colour. The
     * outer try lets the screen continue with the default bar if any step throws.
     */
    public void setupActionBar() {
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            toolbar.setNavigationIcon(R.mipmap.ic_back_white);

            showBackIconAndHideDrawerButton(R.drawable.ic_back_black);
            // Inner try so that a failure tinting the up arrow white does not skip the status bar
            // colouring below.
            try {
                Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_pink);
                upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            } catch (Exception e) {
            }

            // Window.setStatusBarColor exists only from API 21, and the system-bar-backgrounds
            // flag is needed for the window to paint that colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Colour the status bar
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#FF0073"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decides which user and tab to show. The id starts as the signed-in user, then a URI in the
     * intent overrides it through handleDeepLinkingURI. Otherwise the extras supply "user",
     * "productFromExtra" and "tab_selected". This requires a signed-in Parse user, since
     * getCurrentUser() is dereferenced.
     */
    public void setupDeepLinks() {

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            Bundle extras = getIntent().getExtras();

            Log.d("LOGD", "Stating printing....");
            Set<String> set = new HashSet<>();

            for (String key : set) {
                Log.d("LOGD", "Try key...");
                System.out.println(key);
            }
            // Default to the signed-in user's own profile; the deep link or extras below replace
            // it.
            if (set.size() == 0) {
                user_object_id = ParseUser.getCurrentUser().getObjectId();
                Log.d("LOGD", "objectid ok...");
            }


            // A data URI takes precedence, and the extras are then ignored entirely. With neither,
            // tab_selected stays null and drawTabs later falls back to TAB_DEFAULT.
            if (data != null) {
                Log.d("LOGD", "uri ok...");
                handleDeepLinkingURI(data);
                // it is called from deep link
            } else if (extras != null) {
                //it is called inside the application
                Log.d("LOGD", "uri nok...");
                // May be null, in which case setUser keeps or derives the id from productWithUser
                // or the signed-in user.
                user_object_id = extras.getString("user");

                // When this product is present with an avatar, setUser takes the local path and
                // skips the user API request.
                productWithUser = (Products) extras.getSerializable("productFromExtra");

                Tabs selected = (Tabs) extras.getSerializable("tab_selected");

                // The caller may pass no tab, so selling is used.
                if (selected != null) {
                    tab_selected = selected;


                } else {
                    tab_selected = Tabs.TAB_SELL;
                }
            }
        }
    }

    /**
     * Shows the rating bar only for a positive rating and hides the container otherwise. The value
     * goes through String.valueOf into a Float, e.g. 4.5 becomes "4.5" and then 4.5f. Any
     * exception is swallowed, leaving the container as it was.
     */
    void setRating() {
        try {
            if (productWithUser.reviewsUserRating > 0) {
                Log.d("LOGRatingLoadFromParse", productWithUser.reviewsUserRating + "");
                if (productWithUser != null && ratingBar != null)
                    ratingBar.setRating(new Float(String.valueOf(productWithUser.reviewsUserRating)));
                ratingContainer.setVisibility(View.VISIBLE);
            } else {
                ratingContainer.setVisibility(View.GONE);
            }
        } catch (Exception err) {
        }
    }

    /**
     * Fills the header and builds the tabs and pager along one of two paths. If the extras gave a
     * product with an avatar, its data is used directly. Otherwise the user is fetched from the
     * API, a Products object is built from the response, and the same steps follow.
     */
    public void setUser() {
        // The local path needs both the product and its avatar; a product without an avatar goes
        // through the network path below.
        if (null != productWithUser && null != productWithUser.getAvatar()) {

            // The product's owner id replaces whatever setupDeepLinks chose, so the reviews link,
            // menu and pager all refer to this user.
            user_object_id = productWithUser.getUserId();

            // btContainer is the rating container; tapping it opens the review list for this user.
            findViewById(R.id.btContainer).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(getApplicationContext(), ReviewListActivity.class);
                    i.putExtra("user_object_id", user_object_id);
                    startActivity(i);
                }
            });

            final ParseUser currentUser = ParseUser.getCurrentUser();
            String currentUserObjectId = currentUser.getObjectId();
            // For the signed-in user's own profile the current ParseUser is used as is. Anyone
            // else is looked up asynchronously, and a failed lookup leaves the avatar views empty.
            if (currentUserObjectId != null && currentUserObjectId.equals(user_object_id)) {
                if (productWithUser.getAvatar() != null) {
                    showProfileImage(currentUser, productWithUser.getAvatar());
                }
            } else {
                ParseUserQuery parseUserQuery = new ParseUserQuery();
                parseUserQuery.registerCallback(new ParseUserQuery.ParseUserCallback() {
                    @Override
                    public void onUserQueryFailed() {
                    }

                    @Override
                    public void onUserFound(@NonNull ParseUser user) {
                        if (productWithUser.getAvatar() != null) {
                            showProfileImage(user, productWithUser.getAvatar());
                        }
                    }

                });
                parseUserQuery.execute(user_object_id);
            }

            user_header_layout_right_username.setText(productWithUser.getNameUser());
            user_header_layout_right_city.setText(productWithUser.getCity());


            // Skipped once the delayed favorites deep-link runnable has already drawn the tabs.
            if (!drawedTabs)
                drawTabs();

            setFriendsInCommon();

            // Must come after productWithUser is set, since the adapter's getItem reads its user
            // id and name.
            setUpViewPager();
            setTabListeners();

            setRating();

        } else {

            // Kept in the client field, which setFriendsInCommon later replaces with its own
            // client.
            client = new AsyncHttpClient();

            // No id from the intent, so the signed-in user's profile is shown.
            if (user_object_id == null)
                user_object_id = ParseUser.getCurrentUser().getObjectId();

            client.get("http://api.marketplace.example/v1/api/user/" + user_object_id, new RetainedResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // The body is parsed with Gson into User; a malformed body throws into the
                    // catch below and the header stays empty.
                    if (response != null) {
                        try {
                            User fetchedUser = new Gson().fromJson(response, User.class);

                            userObmeza = fetchedUser;

                            final String urlUser = userObmeza.getAvatar();

                            // The Parse user is looked up only to read its "adorable" flag, which
                            // showProfileImage uses to pick the image URL form.
                            if (urlUser != null) {
                                ParseUserQuery parseUserQuery = new ParseUserQuery();
                                parseUserQuery.registerCallback(new ParseUserQuery.ParseUserCallback() {
                                    @Override
                                    public void onUserQueryFailed() {
                                    }

                                    @Override
                                    public void onUserFound(@NonNull ParseUser user) {
                                        showProfileImage(user, urlUser);
                                    }
                                });
                                parseUserQuery.execute(userObmeza.getObjectId());
                            }

                            findViewById(R.id.btContainer).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    Intent i = new Intent(getApplicationContext(), ReviewListActivity.class);
                                    i.putExtra("user_object_id", userObmeza.getObjectId());
                                    startActivity(i);
                                }
                            });

                            user_header_layout_right_username.setText(userObmeza.getPublic_username());
                            user_header_layout_right_city.setText(userObmeza.getCity());

                            // Builds a minimal Products that carries only the user fields the rest
                            // of the screen reads: id, city, avatar, name and rating. The header
                            // click, pager, menu and friends lookup then work exactly as on the
                            // extras path. A null seller rating becomes 0.
                            productWithUser = new Products(userObmeza.getObjectId(), null, null, null, null, null, null, null, 0, null, 0, 0, null);
                            productWithUser.setUserId(userObmeza.getObjectId());
                            productWithUser.setCity(userObmeza.getCity());
                            productWithUser.setAvatar(userObmeza.getAvatar());
                            productWithUser.setNameUser(userObmeza.getPublic_username());
                            productWithUser.setReviewsUserRating(userObmeza.getReviewsRatingSeller() != null ? userObmeza.getReviewsRatingSeller() : 0);
                            // Re-runs onCreateOptionsMenu now that productWithUser exists, so
                            // edit_profile can appear on the user's own profile.
                            invalidateOptionsMenu();

                            // Drawn unconditionally here; only the extras path checks drawedTabs.
                            drawTabs();

                            // postDelayed runs setUpViewPager and setTabListeners 20 ms later on
                            // this Handler's looper, after the current callback has returned.
                            Handler d = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    setUpViewPager();
                                    setTabListeners();
                                }
                            };
                            d.postDelayed(r, 20);

                            setFriendsInCommon();

                            Log.d("LOGRatingLoadFromApi", productWithUser.getReviewsUserRating() + "");

                            ratingBar.setRating(new Float(String.valueOf(productWithUser.getReviewsUserRating())));
                            // Container shown only for a positive rating; e.g. a null seller
                            // rating was mapped to 0 above and hides it.
                            if (productWithUser.getReviewsUserRating() > 0) {
                                Log.d("LOGRating", productWithUser.getReviewsUserRating() + "");
                                ratingBar.setRating(new Float(String.valueOf(productWithUser.getReviewsUserRating())));
                                ratingContainer.setVisibility(View.VISIBLE);
                            } else {
                                ratingContainer.setVisibility(View.GONE);
                            }


                        } catch (Exception ex) {
                            // Parse or view errors in this callback are only logged.
                            Log.d("LOGD", "Erro ao carregar usuario", ex);
                        }
                    }
                }
            });

        }
    }

    /**
     * Order matters: setupDeepLinks fixes the user id and tab before setLayout binds the views,
     * and setUser then needs both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean hasBeenInitialized) {
        // Must be ready before the options menu is built, because onCreateOptionsMenu reads the
        // block marker from it.
        cache = DiskCache.get(getApplicationContext());
        mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);

        setupActionBar();
        setupDeepLinks();
        setLayout();

        setUser();

        Bundle b = getIntent().getExtras();
        // A push-notification extra means the screen was opened from a notification, which is
        // reported as clicked.
        if (b != null) {
            PushNotification push = (PushNotification) b.get("push-notification");
            if (push != null) {
                TrackerHelper.trackPushClicked(this, push, null);
            }
        }

        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            toolbar.setNavigationIcon(R.mipmap.ic_back_white);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The post button raises its elevation and routes taps to onSellTap, the same handler
        // SellButtonLayout calls.
        mPostButton = (Button) findViewById(R.id.action_post);
        ViewCompat.setElevation(mPostButton, 2.0F);
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSellTap();
            }
        });
        mPostButton.setVisibility(View.VISIBLE);

    }

    /**
     * The gallery expects a list of image URLs, so the single avatar URL is wrapped in a
     * one-element list.
     */
    private ArrayList<String> getArrayListString(String uri) {
        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(uri);
        return imageList;
    }

    /**
     * Opens the gallery at position 0, titled with the username currently shown in the header.
     */
    public void showImage(String uri) {
        Intent gallery = new Intent(getApplicationContext(), ImageGalleryActivity.class);
        gallery.putExtra("ProductObjectId", getArrayListString(uri));
        gallery.putExtra("nameProduct", user_header_layout_right_username.getText().toString());
        gallery.putExtra("ImagePosition", 0);
        startActivity(gallery);
    }

    /**
     * API levels above 19 get activity_user_details; older devices get activity_user_details_low2.
     */
    @Override
    protected void setContentView() {
        if (Build.VERSION.SDK_INT > 19) {
            setContentView(R.layout.activity_user_details);
        } else {
            setContentView(R.layout.activity_user_details_low2);
        }
    }

    public void show(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Request 105 is the settings screen. On RESULT_OK the serializable "obmeza-user" extra is
     * stored on this activity's intent so the next edit tap reuses it. Any other code, such as 537
     * from onSellTap, goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 105:
                if (resultCode == Activity.RESULT_OK) {
                    getIntent().putExtra(EXTRA_USER_UPDATED, data.getSerializableExtra("obmeza-user"));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
    }


    /**
     * Runs at creation and again after invalidateOptionsMenu. It hides Block once this user has
     * been blocked from this device, hides group2 on the user's own profile, and shows
     * edit_profile when the signed-in user owns productWithUser.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_details, menu);


        if (cache.getAsObject("block" + user_object_id) != null) {
            MenuItem synItem = menu.findItem(R.id.block);
            synItem.setVisible(false);
        }

        if (user_object_id != null && ParseUser.getCurrentUser() != null
                && ParseUser.getCurrentUser().getObjectId() != null
                && isOwnProfile()) {
            menu.setGroupVisible(R.id.group2, false);
        }

        if (productWithUser != null && ParseUser.getCurrentUser().getObjectId() != null && ParseUser.getCurrentUser().getObjectId().equals(productWithUser.getUserId())) {
            MenuItem synItem = menu.findItem(R.id.edit_profile);
            synItem.setVisible(true);
        }

        return true;
    }

    /**
     * False when the signed-in user has no object id or the ids differ; a signed-in ParseUser must
     * exist.
     */
    private boolean isOwnProfile() {
        String currentUserId = ParseUser.getCurrentUser().getObjectId();
        return currentUserId != null && currentUserId.equals(user_object_id);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only shows edit_profile when the user field holds the signed-in user.
        if (user != null && user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
            MenuItem synItem = menu.findItem(R.id.edit_profile);
            synItem.setVisible(true);
        }
        return true;
    }

    /**
     * edit_profile opens settings, either directly with a stored user or after fetching one. block
     * records the block locally, in Parse and through the API, then falls through to the base
     * class because it is not the home item. home finishes with the slide-back animation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int i = item.getItemId();
        if (i == R.id.edit_profile) {
            // A user returned earlier by settings skips the network fetch.
            if (getIntent().hasExtra(EXTRA_USER_UPDATED)) {
                User userUpdated = (User) getIntent().getSerializableExtra(EXTRA_USER_UPDATED);
                final Intent intent = UserSettingsActivity.getStartIntent(this, userUpdated, "my-obmeza-screen");
                startActivityForResult(intent, 105);
            } else {
                // show the loading dialog while the user details are fetched
                mLoadingDialog.show();
                // The loading dialog is dismissed in UserDataResponse.onFinish, whether the
                // request succeeds or fails.
                requestUserDetails();
            }
        } else {
            if (i == R.id.block) {
                Toast.makeText(getApplicationContext(), "Usuário bloqueado com sucesso", Toast.LENGTH_SHORT).show();
                // The cache marker makes onCreateOptionsMenu hide Block for this user from now on.
                cache.put("block" + user_object_id, user_object_id);
                // The Parse save runs in the background, and its outcome is not observed.
                ParseObject blockUser = new ParseObject("Blockeds");
                blockUser.put("user_from", ParseUser.getCurrentUser().getObjectId());
                blockUser.put("user_to", user_object_id);
                blockUser.saveInBackground();

                // Errors while building the JSON or posting it are swallowed; the local and Parse
                // block records are unaffected.
                try {
                    JSONObject js = new JSONObject();
                    js.put("userId", ParseUser.getCurrentUser().getObjectId());
                    js.put("userBlockedId", user_object_id);

                    HTTPHelper.AsyncPOST("http://api.marketplace.example/v1/api/userBlock", js.toString());

                } catch (Exception err) {

                }

            }
            // The block item also reaches this check and, not being home, is passed to the base
            // class.
            if (android.R.id.home == i) {
                finish();
                overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Fetches the signed-in user, not the profile's user, with the required headers including the
     * app version name; UserDataResponse handles the reply.
     */
    private void requestUserDetails() {
        final String resourceUrl = String.format("https://apissl.marketplace.example/v1/api/user/%s", ParseUser.getCurrentUser().getObjectId());
        final AsyncHttpClient client = new AsyncHttpClient();

        final String versionName = ((ObmezaApplication) getApplication()).getVersionName();
        CustomHttpHeaders.addRequiredHeaders(client, versionName);

        client.get(this, resourceUrl, new UserDataResponse(this));
    }

    /**
     * Static nested class holding the activity through a WeakReference, so a pending request does
     * not keep a closed screen alive; the result is dropped once the activity is gone.
     */
    private static final class UserDataResponse extends RetainedResponseHandler {

        private final WeakReference<UserDetailsActivity> mActivityReference;

        private UserDataResponse(final UserDetailsActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);


            final UserDetailsActivity activity = mActivityReference.get();
            // No activity or no body means there is nothing to open.
            if (null == activity || responseBody == null) {
                return;
            }

            try {
                // The body is decoded with the platform default charset, and malformed JSON is
                // only logged.
                User user = new Gson().fromJson(new String(responseBody), User.class);
                final Intent intent = UserSettingsActivity.getStartIntent(activity, user, "my-obmeza-screen");
                activity.startActivityForResult(intent, 105);
            } catch (JsonSyntaxException err) {
                Log.w("LOGD", "Ocorreu um erro inesperado: " + err.getMessage());
            }
        }

        /**
         * Dismisses the dialog shown by onOptionsItemSelected; this runs after both success and
         * failure.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            final UserDetailsActivity activity = mActivityReference.get();
            if (activity != null) {
                activity.mLoadingDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registered users go straight to the new-product screen, with the cached categories attached
     * when there are any. Others go to GetStartedActivity with login_type "posting" under request
     * code 537.
     */
    @Override
    public void onSellTap() {
        if (UserHelper.isRegistered(ParseUser.getCurrentUser())) {
            final Intent sendProduct = new Intent(this, ProductNewActivity.class);
            ArrayList<Category2> categories = Products.getCategories(this);
            if (!categories.isEmpty()) {
                sendProduct.putParcelableArrayListExtra("api-categories", categories);
            }
            startActivity(sendProduct);
        } else {
            final Intent posting = new Intent(this, GetStartedActivity.class);
            final Bundle bundle = new Bundle();
            bundle.putString("login_type", "posting");
            posting.putExtras(bundle);
            startActivityForResult(posting, 537);
        }
    }

    /**
     * CLEAR_TOP plus NEW_TASK brings up the login screen, clearing any activities above an
     * existing login instance in its task.
     */
    private void startLoginActivity() {
        final Intent intentLogin = new Intent(this, LoginManualActivity.class);
        intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentLogin);
    }

    /**
     * The Parse user's "adorable" flag picks the URL form. For an adorable avatar given as a
     * thumbnail URL, the original URL is taken from its src query parameter. For any other avatar,
     * a plain URL is wrapped in a thumbnail URL with height 180. The header shows the result
     * circle-cropped. The background shows the same URL for adorable avatars, otherwise a blurred
     * thumbnail of the raw avatar.
     */
    private void showProfileImage(ParseUser user, @NonNull String userAvatar) {
        final boolean adorableAvatar = user.getBoolean("adorable");
        String url = userAvatar;
        if (adorableAvatar) {
            try {
                // Uri parsing errors are swallowed, leaving url as the avatar passed in.
                if (userAvatar.contains("timthumb")) {
                    // use the original avatar url passed in the src parameter
                    url = Uri.parse(userAvatar).getQueryParameter("src");
                }
            } catch (Exception e) {
            }
        } else {
            // Already-thumbnailed URLs are used unchanged; Brazil.LOCALE governs how the height
            // number is formatted.
            if (!userAvatar.contains("timthumb")) {
                // avatar url without resizing query params
                url = String.format(Brazil.LOCALE, "http://img.marketplace.example/timthumb/timthumb.php?src=%1$s&h=%2$d", userAvatar, 180);
            }
        }

        Picasso.with(this).load(url).transform(new CircleTransform()).fit().centerCrop().into(user_header_layout_left_img_user);

        if (adorableAvatar) {
            Picasso.with(this).load(url).into(user_blur);
        } else {
            Picasso.with(this).load("http://img.marketplace.example/timthumb/timthumb.php?src=" + userAvatar + "&blur=true").into(user_blur);
        }
    }

    private void startResultsCountingTask() {
        resultsCountingTask = new ResultsCountingTask(this);
        resultsCountingTask.execute();
    }

    /**
     * Holds the activity weakly so the task does not keep it alive; both UI callbacks return early
     * once the activity is gone or finishing.
     */
    private class ResultsCountingTask extends AsyncTask<Void, Void, Boolean> {

        final WeakReference<UserDetailsActivity> activityRef;
        private final String TAG = ResultsCountingTask.class.getSimpleName();

        private ResultsCountingTask(UserDetailsActivity context) {
            activityRef = new WeakReference<UserDetailsActivity>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = activityRef == null ? null : activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            int nb_sell = 0;
            int nb_sold = 0;
            int nb_favorites = 0;
            Boolean result;

            try {
                result = true;
            } catch (Exception err) {
                err.printStackTrace();
                try {
                    result = true;
                } catch (Exception err2) {
                    result = (nb_sold == 0 && nb_sell == 0 && nb_favorites == 0) ? false : true;
                }
            }
            return result;
        }

        @SuppressLint("UseValueOf")
        @Override
        protected void onPostExecute(Boolean result) {

            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * A null URI leaves user_object_id unchanged.
     */
    public void handleDeepLinkingURI(Uri data) {
        if (data != null) {
            user_object_id = userObjectIdFromURIPath(data.getPath());
        }

    }

    /**
     * Splitting a path with a leading slash yields an empty first component, so the id is the
     * second one. For example, "/abc/favorites" splits to ["", "abc", "favorites"], giving id
     * "abc" and the favorites tab. "/abc" gives the id only. A null path, or "/" which splits to
     * an empty array, gives null.
     */
    private String userObjectIdFromURIPath(String uriPath) {
        String userObjectId = null;
        if (uriPath != null) {

            String[] components = uriPath.split("/");
            if (components.length > 1) {
                userObjectId = components[1];

                if (components.length > 2) {
                    System.out.println("path 2: " + components[2]);
                    // Only the favorites segment is recognised; any other third segment leaves the
                    // tab unchanged.
                    if (components[2].equals(Tabs.TAB_FAVORITES.name)) {

                        tab_selected = Tabs.TAB_FAVORITES;
                        // This runs from setupDeepLinks, before setLayout has bound the tab views,
                        // so the UI update is posted to run a second later. The runnable reads the
                        // fields when it runs, selects pager page 2, which is the favorites
                        // ordinal, and sets drawedTabs.
                        Handler d = new Handler();
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                updateUiForSelectedTab(tab_favorites, R.id.tab_favorites_under);
                                updateUiForUnselectedTab(tab_sold, R.id.tab_sold_under);
                                updateUiForUnselectedTab(tab_sell, R.id.tab_sell_under);
                                tab_selected = Tabs.TAB_FAVORITES;
                                int viewPagerCurrent = mViewPager.getCurrentItem();

                                mViewPager.setCurrentItem(2);
                                drawedTabs = true;
                            }
                        };
                        d.postDelayed(r, 1000);
                    }
                }
            }
        }
        return userObjectId;
    }

    /**
     * Colours the selected tab and shows its underline, dimming the other two; a null selection
     * becomes TAB_DEFAULT first.
     */
    private void drawTabs() {

        if (tab_selected == null) {
            tab_selected = TAB_DEFAULT;
        }

        switch (tab_selected) {
            case TAB_SELL:
                updateUiForSelectedTab(tab_sell, R.id.tab_sell_under);
                updateUiForUnselectedTab(tab_sold, R.id.tab_sold_under);
                updateUiForUnselectedTab(tab_favorites, R.id.tab_favorites_under);
                break;
            case TAB_SOLD:
                updateUiForSelectedTab(tab_sold, R.id.tab_sold_under);
                updateUiForUnselectedTab(tab_sell, R.id.tab_sell_under);
                updateUiForUnselectedTab(tab_favorites, R.id.tab_favorites_under);
                break;
            case TAB_FAVORITES:
                updateUiForSelectedTab(tab_favorites, R.id.tab_favorites_under);
                updateUiForUnselectedTab(tab_sold, R.id.tab_sold_under);
                updateUiForUnselectedTab(tab_sell, R.id.tab_sell_under);
                break;
            default:
                updateUiForSelectedTab(tab_sell, R.id.tab_sell_under);
                updateUiForUnselectedTab(tab_sold, R.id.tab_sold_under);
                updateUiForUnselectedTab(tab_favorites, R.id.tab_favorites_under);
                break;
        }

    }

    private void updateUiForSelectedTab(TextView tab, int resIdUnder) {
        tab.setTextColor(selectedTabColor);
        findViewById(resIdUnder).setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the underline's space, so the tab row does not shift when
     * the selection changes.
     */
    private void updateUiForUnselectedTab(TextView tab, int resIdUnder) {
        tab.setTextColor(nonSelectedTabColor);
        findViewById(resIdUnder).setVisibility(View.INVISIBLE);
    }

    /**
     * Each tab label routes to updateCurrentTab, which moves the pager and redraws the tabs.
     */
    private void setTabListeners() {
        tab_sell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateCurrentTab(Tabs.TAB_SELL);
            }
        });


        tab_sold.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateCurrentTab(Tabs.TAB_SOLD);
            }
        });

        tab_favorites.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateCurrentTab(Tabs.TAB_FAVORITES);
            }
        });
    }

    /**
     * Does nothing when the tab is already selected, which also ends the round trip from a tab
     * click through setCurrentItem and onPageSelected back into this method. The enum ordinal is
     * used as the pager index, e.g. TAB_SOLD moves to page 1.
     */
    public void updateCurrentTab(Tabs selectedTab) {
        if (tab_selected != selectedTab) {
            tab_selected = selectedTab;
            final int currentItem = tab_selected.ordinal();
            int viewPagerCurrent = mViewPager.getCurrentItem();
            if (currentItem != viewPagerCurrent) {
                mViewPager.setCurrentItem(currentItem);
            }

            drawTabs();
        }

    }

    /**
     * Builds a fresh ProgressDialog with the loading title and message unless one is already
     * showing, in which case that one is kept.
     */
    private void showProgressDialog() {
        try {
            if (mProgressDialog == null || (mProgressDialog != null && !mProgressDialog.isShowing())) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setTitle(getString(R.string.loading_dialog_title));
                mProgressDialog.setMessage(getString(R.string.loading_dialog_message));
                mProgressDialog.setIndeterminate(false);
            }

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Inner, non-static class, so it reads the activity's productWithUser and mScreenNames. Its
     * constructor fills mScreenNames, which getItem and onPageSelected index by position.
     */
    private class ProductListFragmentAdapter extends FragmentStatePagerAdapter {

        private final String userObjectId;
        /**
         * Pages currently instantiated, keyed by position, so onPageSelected can reach a page's
         * fragment and its adapter.
         */
        private final SparseArray<ProductListAbstractFragment> registeredFragments = new SparseArray<ProductListAbstractFragment>();

        /**
         * Matches the three Tabs values, since positions are mapped back through Tabs.values().
         */
        public static final int NUMBER_OF_TABS = 3;

        private ProductListFragmentAdapter(FragmentManager fm, final String userObjectId) {
            super(fm);
            this.userObjectId = userObjectId;
            UserDetailsActivity.this.mScreenNames = isOwnProfile() ?
                    new String[]{
                            "own-profile-selling",
                            "own-profile-sold",
                            "own-profile-favorite"}
                    : new String[]{
                    "other-profile-selling",
                    "other-profile-sold",
                    "other-profile-favorite"
            };
        }

        @Override
        public int getCount() {
            return NUMBER_OF_TABS;
        }


        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The base class may return a restored fragment instead of calling getItem; either way
            // it is recorded under its position.
            final ProductListAbstractFragment fragment = (ProductListAbstractFragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Drops the registry entry, so getRegisteredFragment returns null for pages that are no
         * longer alive.
         */
        @Override
        public void destroyItem(ViewGroup viewPager, int position, Object object) {
            registeredFragments.remove(position);
            viewPager.removeView((View) object);
        }

        /**
         * Each page gets a new fragment for the tab at that position. It receives the profile's
         * user id and name, the screen name for the position, and the selling screen name.
         */
        @Override
        public Fragment getItem(int position) {
            return UserDetailProductListFragment.newInstance(
                    Tabs.values()[position],
                    productWithUser.getUserId(),
                    productWithUser.getNameUser(), mScreenNames[position],
                    mScreenNames[0]);
        }

        public ProductListAbstractFragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        /**
         * Positions outside 0 to 2 throw IllegalArgumentException.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.user_profile_tab_sell);
                    break;
                case 1:
                    title = getString(R.string.user_profile_tab_sold);
                    break;
                case 2:
                    title = getString(R.string.user_profile_tab_favorites);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid tab position max is 2");
            }
            return title;
        }
    }

    /**
     * Creates a new adapter each time it runs. An offscreen limit of 4 exceeds the three pages, so
     * every page stays instantiated and registered.
     */
    private void setUpViewPager() {
        final ProductListFragmentAdapter adapter = new ProductListFragmentAdapter(getSupportFragmentManager(), user_object_id);
        mViewPager.setAdapter(adapter);
        mViewPager.setOffscreenPageLimit(4);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the tab highlight in step with swipes; updateCurrentTab returns at once
                // when the tab already matches.
                updateCurrentTab(Tabs.values()[i]);

                ProductListFragmentAdapter adapter = (ProductListFragmentAdapter) mViewPager.getAdapter();
                ProductListAbstractFragment fragment = adapter.getRegisteredFragment(i);
                // The fragment may not be instantiated or attached yet, in which case the screen
                // name is not updated.
                if (fragment == null || !fragment.isAdded()) {
                    return;
                }
                fragment.adapter.setCurrentScreen(mScreenNames[i]);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        ProductListingActivity.showPostButton(this);
    }

    /**
     * Asks the API for mutual friends between the signed-in user and the profile's user, and reads
     * mutual_friends.data. One or two friends show their first names. More than two show the count
     * plus two first names, and tapping opens a dialog listing them all. Zero leaves the container
     * as laid out.
     */
    public void setFriendsInCommon() {
        if (null != productWithUser) {
            final String url = "http://api.marketplace.example/v1/api/friendsInCommon/" + (ParseUser.getCurrentUser().getObjectId() + "/" + productWithUser.getUserId());
            Log.d("FriendsInCommonURL", url);
            // Replaces the client field, including the one created in setUser.
            client = new AsyncHttpClient();

            client.get(url, new RetainedResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Only a 200 response is parsed; other success codes fall through to the base
                    // handler.
                    if (statusCode == 200) {

                        String response = new String(responseBody);

                        if (response != null) {
                            try {
                                JSONObject jsonParse = new JSONObject(response);
                                jsonParse = jsonParse.getJSONObject("mutual_friends");
                                final JSONArray jsonArray = jsonParse.getJSONArray("data");

                                final int number = jsonArray.length();

                                if (number == 1) {

                                    // The first name is the text before the first space, e.g. a
                                    // one-word name is used whole.
                                    String text = jsonArray.getJSONObject(0).getString("name").split(" ")[0];
                                    findViewById(R.id.communContainer).setVisibility(View.VISIBLE);
                                    text = (text + " é amigo de vocês");
                                    ((TextView) findViewById(R.id.friendsText)).setText(text);

                                } else if (number == 2) {

                                    String text = jsonArray.getJSONObject(0).getString("name").split(" ")[0];
                                    String text2 = jsonArray.getJSONObject(1).getString("name").split(" ")[0];
                                    findViewById(R.id.communContainer).setVisibility(View.VISIBLE);
                                    text = (text + " e " + text2 + " são amigos de vocês");
                                    ((TextView) findViewById(R.id.friendsText)).setText(text);

                                } else if (number > 2) {

                                    // With e.g. 5 friends the text starts with 5 and names the
                                    // first two entries.
                                    String text = jsonArray.getJSONObject(0).getString("name").split(" ")[0];
                                    String text2 = jsonArray.getJSONObject(1).getString("name").split(" ")[0];
                                    text = number + " amigos em comum incluindo " + text + " e " + text2;
                                    findViewById(R.id.communContainer).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.friendsText)).setText(text);

                                    // Only the case with more than two friends gets a tap handler;
                                    // number and jsonArray are captured as final for it.
                                    findViewById(R.id.communContainer).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View arg0) {

                                            try {
                                                DialogFriends df = new DialogFriends(arg0.getContext());
                                                df.show();
                                                df.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                // The first word of the profile name is HTML-escaped
                                                // before going into fromHtml, so any markup
                                                // characters in it show as text.
                                                Spanned text = Html.fromHtml("Você e <b>" + TextUtils.htmlEncode(productWithUser.getNameUser().split(" ")[0]) + "</b>, tem " + number + " amigos em comum, mundo pequeno né?");
                                                List<ParseUser> amigos = new ArrayList<ParseUser>();

                                                // Builds unsaved ParseUser objects carrying each
                                                // friend's picture and name under avatar_f and
                                                // username_public, for UsersReviewAdapter to
                                                // display.
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    ParseUser parse_user = new ParseUser();
                                                    String picture = jsonArray.getJSONObject(i).getString("picture");
                                                    String name = jsonArray.getJSONObject(i).getString("name");
                                                    parse_user.put("avatar_f", picture);
                                                    parse_user.put("username_public", name);
                                                    amigos.add(parse_user);
                                                }

                                                TextView f = (TextView) df.findViewById(R.id.description);
                                                f.setText(text);

                                                RecyclerViewWithEmpty list = (RecyclerViewWithEmpty) df.findViewById(R.id.listUsers);
                                                RecyclerView list2 = (RecyclerView) df.findViewById(R.id.listUsers);
                                                list.setHasFixedSize(true);
                                                // Friends are laid out in a vertical grid of three
                                                // columns.
                                                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                                                list.setLayoutManager(staggeredGridLayoutManager);
                                                UsersReviewAdapter adapter = new UsersReviewAdapter(df.getContext(), amigos, null);
                                                list.setAdapter(adapter);
                                            } catch (Exception err) {
                                                err.printStackTrace();
                                                // Any error while building the dialog is printed and
                                                // logged, leaving whatever part of the dialog was
                                                // set up.
                                                Timber.e("problemsParseFriendsInCommon", err);
                                            }

                                        }
                                    });
                                }


                            } catch (JSONException err) {
                                // Missing keys or malformed JSON leave the friends container
                                // untouched.
                                Log.d("ProblemsFail", "fail get data");
                            }

                        }
                    }

                    // The base handler is notified after the response has been handled.
                    super.onSuccess(statusCode, headers, responseBody);

                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // A failed request is only logged, and the friends container stays as laid
                    // out.
                    Log.d("ProblemsFail", "fail get data");
                    super.onFailure(error, content);
                }

            });

        }

    }

}
