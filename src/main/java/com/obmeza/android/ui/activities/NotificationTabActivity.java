/*
 * Lists the current Parse user's unread Notification rows in a pull-to-refresh ListView and runs a
 * separate flow for each notification type when a row is tapped, while a long-press asks whether
 * to mark the row read. Type 1 opens a star dialog where the buyer rates the seller. Type 3 opens
 * an expiry dialog whose sold button leads into reviewUser, where the seller marks the product
 * sold and rates one of the users who had conversations about it. Type 9 asks for a phone number,
 * and type 45 fetches survey options over HTTP and hands them to NpsActivity through
 * NpsResponseHandler. Rows of those four types are marked read and dropped from the local list
 * when tapped; other types only show their title and text. The dialogs share activity fields:
 * listeners write ratingInt, someoneIsCheck, checkedItens and the static selectedUserFromAdapter,
 * and confirm handlers read them, so reviewUser resets them at its start.
 */
package com.obmeza.android.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorInflater;
import com.nineoldandroids.animation.ObjectAnimator;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogBuyer;
import com.obmeza.android.dialog.DialogExpire;
import com.obmeza.android.dialog.DialogExpireKeep;
import com.obmeza.android.dialog.DialogExpireRemove;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.dialog.DialogPink;
import com.obmeza.android.dialog.DialogShippingEndCall;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.network.HttpRequest;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.ProductDetailTrackingDelegate;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.adapters.NotificationAdapter;
import com.obmeza.android.ui.adapters.UsersReviewAdapter;
import com.obmeza.android.ui.listeners.RecyclerViewItemClickListener;
import com.obmeza.android.ui.widgets.RecyclerViewWithEmpty;
import com.obmeza.android.utils.UserHelper;
import com.obmeza.android.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup runs in the two-argument onCreate inherited from DrawableBase. The class registers itself
 * as the SwipeRefreshLayout listener, so a pull gesture re-runs loadData.
 */
public class NotificationTabActivity extends DrawableBase implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Extras of the launching intent, captured in onCreate after loadData has already been
     * started.
     */
    Bundle bundle;
    /**
     * The removal confirmation most recently built by showDialog; each long-press overwrites it.
     */
    AlertDialog dialog;
    ListView listView;
    /**
     * Rebuilt on every successful load. The tap and confirm handlers call notifyDataSetChanged on
     * it after removing a row from the list that was passed to its constructor.
     */
    NotificationAdapter ra;
    ParseObject r;
    /**
     * Set to the loaded list on each long-press. Because it is the same list object the adapter
     * was built from, showDialog's remove(position) takes the row out of what the adapter shows.
     */
    List<ParseObject> listNotification = new ArrayList<ParseObject>();
    TextView titleLine1, titleLine2;
    Typeface face;

    /**
     * Shared request manager; only requestNpsOptions sends requests through it.
     */
    private final HttpRequestManager mHttpManager = HttpRequestManager.getInstance();
    /**
     * Non-cancelable loader shown while survey options load. onPause sets it to null when the
     * activity is finishing, which is why showProgress and hideProgress check for null first.
     */
    @Nullable
    private DialogLoading mLoadingDialog;

    /**
     * Becomes true once a candidate buyer tile is tapped in reviewUser's grid. While it is false,
     * the para_quem button only prompts for a choice and does not move to the stars view.
     */
    public boolean someoneIsCheck = false;
    /**
     * Star value last written by a rating bar listener and read when a review is saved. It starts
     * at 5 and is not reset between dialogs, so a review whose bar was never touched saves
     * whatever value an earlier rating change left here.
     */
    int ratingInt = 5;


    /**
     * Pull-to-refresh runs the same query as the first load. loadData turns the spinner on itself
     * and turns it off in both callback branches.
     */
    @Override
    public void onRefresh() {
        loadData();
    }

    /**
     * Must be assigned before the first loadData call, because loadData calls setRefreshing on it
     * right away; onCreate assigns it before calling loadData.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Loads the current user's unread notifications, oldest first, and rebuilds the adapter on
     * every call, including pull-to-refresh. The include() calls pull nested pointers
     * (product, review.product, retirement.product, sender) in the same query. This lets the click
     * handlers read fields like the retirement product name, and the rows their pictures, without
     * fetching.
     */
    public void loadData() {

        // Exceptions thrown while the query is built are only printed. Query failures arrive later
        // through the callback's ParseException instead.
        try {
            swipeRefreshLayout.setRefreshing(true);

            ParseQuery<ParseObject> reviewsQuery = ParseQuery.getQuery("Notification");
            reviewsQuery.whereEqualTo("read", false);
            reviewsQuery.include("receiver");
            reviewsQuery.include("product");
            reviewsQuery.include("review");
            reviewsQuery.include("review.product");
            reviewsQuery.include("retirement");
            reviewsQuery.include("retirement.product");
            reviewsQuery.addAscendingOrder("createdAt");
            reviewsQuery.include("sender");
            reviewsQuery.whereEqualTo("receiver", ParseUser.getCurrentUser());
            // On error the spinners are stopped and a message is shown; the old adapter stays in
            // place.
            reviewsQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    // On success the progress bar is hidden and a fresh adapter replaces the old
                    // one, so a refresh also drops rows that were removed locally but whose read
                    // flag never reached the server.
                    if (e == null) {
                        findViewById(R.id.pb).setVisibility(View.GONE);
                        ra = new NotificationAdapter(list, NotificationTabActivity.this);
                        listView.setAdapter(ra);

                        listView.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                        // An empty result shows the imageBG placeholder; the list view itself
                        // stays visible but has no rows.
                        if (list.size() == 0) {
                            findViewById(R.id.imageBG).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.imageBG).setVisibility(View.GONE);
                        }


                        // Both listeners are set again on every load. Each new pair replaces the
                        // previous one, so taps always act on the list from the latest query.
                        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, final long id) {
                                TextView view1 = (TextView) v.findViewById(R.id.userName);
                                String view = "" + view1.getTag();
                                // Aligns listNotification with the list the adapter shows before
                                // showDialog removes from it by position.
                                listNotification = list;
                                // The objectId is passed so the confirm handler can fetch the
                                // Notification again by id before setting read.
                                showDialog(v.getContext(), list.get(position).getObjectId(), position, listNotification.get(position));
                                // Returning true consumes the long-press, so the normal tap
                                // handler does not also run for the same gesture.
                                return true;
                            }
                        });

                        // Picks the flow by the integer "type" field. Each handled branch first
                        // gives the row's ParseObject to its dialog and only then removes the row,
                        // so the dialogs never depend on the position afterwards.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, final int position, final long id) {
                                // Buyer-rates-seller flow. The notification is marked read and
                                // removed at tap time, so closing the dialog without rating still
                                // consumes it.
                                if (list.get(position).getInt("type") == 1) {
                                    showDialogPink(list.get(position));
                                    list.get(position).put("read", true);
                                    list.get(position).saveInBackground();
                                    list.remove(position);
                                    ra.notifyDataSetChanged();
                                } else if (list.get(position).getInt("type") == 9) {


                                    // Type 9 marks the notification read and removes the row
                                    // locally right away.
                                    final DialogBuyer call = new DialogBuyer(v.getContext());

                                    call.show();


                                    final EditText numberSeller = (EditText) call.findViewById(R.id.signin2_email_form);


                                    ParseObject SellerPhone = new ParseObject("ShippingDeals");
                                    // As with the other handled types, the row is marked read
                                    // before the user submits anything, so dismissing the phone
                                    // dialog still consumes the notification.
                                    list.get(position).put("read", true);
                                    list.get(position).saveInBackground();
                                    list.remove(position);
                                    ra.notifyDataSetChanged();
                                    // The submit button finds the current user's newest
                                    // ShippingDeals row as buyer and writes the typed number into
                                    // phoneBuyer there. It swaps to the end-call dialog at once,
                                    // without waiting for that lookup or save.
                                    call.findViewById(R.id.ctButton1_bt).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            ParseQuery<ParseObject> q = ParseQuery.getQuery("ShippingDeals");
                                            q.whereEqualTo("buyer", ParseUser.getCurrentUser());
                                            q.addDescendingOrder("createdAt");
                                            q.getFirstInBackground(new GetCallback<ParseObject>() {
                                                public void done(ParseObject object, ParseException e) {
                                                    // If no ShippingDeals row matches, the lookup
                                                    // reports an error and nothing is written; the user
                                                    // still sees the end-call dialog.
                                                    if (e == null) {
                                                        //Object was found
                                                        String numberSell = "";
                                                        // When the field is missing or has no text, an empty
                                                        // string is stored as phoneBuyer.
                                                        if (numberSeller != null && numberSeller.getText() != null) {
                                                            numberSell = numberSeller.getText().toString();
                                                        }
                                                        object.put("phoneBuyer", numberSell);
                                                        object.saveInBackground();


                                                    }
                                                }
                                            });


                                            final DialogShippingEndCall endCall = new DialogShippingEndCall(v.getContext());

                                            call.dismiss();
                                            endCall.show();
                                            endCall.findViewById(R.id.ctButton1_bt).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    endCall.dismiss();
                                                }
                                            });
                                        }
                                    });

                                } else if (list.get(position).getInt("type") == 3) {
                                    // Reads the product id and name from the retirement pointer
                                    // and its product. These reads rely on loadData's include of
                                    // retirement and retirement.product, so they need no fetch
                                    // here.
                                    showDialogPinkExpire(list.get(position), list.get(position).getParseObject("retirement").get("productObjectId").toString(), list.get(position).getParseObject("retirement").getParseObject("product").getString("name"));
                                    list.get(position).put("read", true);
                                    list.get(position).saveInBackground();
                                    list.remove(position);
                                    ra.notifyDataSetChanged();
                                } else if (list.get(position).getInt("type") == 45) {
                                    // The HTTP request is asynchronous. The row is marked read and
                                    // removed right away, and the survey screen opens later only
                                    // if the response handler succeeds.
                                    requestNpsOptions(list.get(position));
                                    list.get(position).put("read", true);
                                    list.get(position).saveInBackground();
                                    list.remove(position);
                                    ra.notifyDataSetChanged();
                                } else {
                                    // Any other type only shows the title and text. The row is
                                    // neither marked read nor removed, so it appears again on
                                    // every refresh.
                                    showDialogPinkDefault(list.get(position));
                                    ra.notifyDataSetChanged();
                                }

                            }
                        });
                    } else {
                        // On failure the previous adapter and listeners stay in place and a short
                        // error toast is shown.
                        findViewById(R.id.pb).setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getApplicationContext(), "Não foi possível carregar as notificações", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter is one Notification row, not a list. The loader is shown here and hidden by
     * NpsResponseHandler once a response arrives. The address is passed twice, and the handler
     * dispatches by comparing getRequestId() with the same literal, so both places must change
     * together.
     */
    private void requestNpsOptions(ParseObject list) {

        showProgress();
        String endpoint = "http://api.shop.example/v1/api/nps/options";
        HttpRequest request = new HttpRequest("GET", endpoint, endpoint);
        mHttpManager.executeRequest(this, request, new NpsResponseHandler(NotificationTabActivity.this, list));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState, boolean superFinish) {
        // The loader is created before anything else, so showProgress has a dialog to show as soon
        // as a type 45 row is tapped.
        mLoadingDialog = new DialogLoading(this, R.style.MyDialogLoader);
        mLoadingDialog.setCancelable(false);

        setContentView(R.layout.activity_notification_tab);
        addAmbatanaTitle(R.layout.action_bar_ambatana_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Perfil");
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        titleLine1 = (TextView) findViewById(R.id.textTitle2);
        titleLine2 = (TextView) findViewById(R.id.textTitle1);


        // Assigned before loadData is called below, as loadData requires.
        swipeRefreshLayout =
                (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        face = Typeface.createFromAsset(getAssets(), "fonts/panton_bigger.ttf");

        swipeRefreshLayout.setColorSchemeResources(R.color.gray_184,
                R.color.gray_184, R.color.gray_184);
        // A tap anywhere on the toolbar finishes the activity. If the toolbar view is missing, the
        // exception is only printed and the rest of setup continues.
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
            toolbar.setTitle("Notificações");
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        listView = (ListView) findViewById(R.id.listNotifications);

        // Reports a push click when the activity was opened with a PushNotification extra.
        // getExtras() can return null on a plain launch; the resulting exception is caught and
        // logged, so tracking is simply skipped.
        try {
            Log.d("LogPush", "try load");
            Intent i;
            i = getIntent();


            if (i != null) {
                Log.d(NotificationTabActivity.class.getName(), "Intent is not null");
                Bundle extras = getIntent().getExtras();
                if (extras.containsKey("push-notification")) {
                    Log.d(NotificationTabActivity.class.getName(), "tracking data to bi");
                    PushNotification pushNotification = (PushNotification) extras.get("push-notification");
                    if (pushNotification != null) {
                        TrackerHelper.trackPushClicked(this, pushNotification, null);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the first load. It does not depend on bundle, so it can run before bundle is
        // read.
        loadData();
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            if (bundle.getBoolean("fromRetirement", false)) {
            } else if (bundle.getBoolean("fromPush", false)) {
            }
        }
    }



    /**
     * Long-press confirmation. Yes removes the row locally first and then fetches the Notification
     * by id to save read=true. No only closes the dialog. The position must still match
     * listNotification, which holds because both are taken from the same long-press.
     */
    public void showDialog(Context c, final String objectId, final int position, final ParseObject ntf) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // The row disappears even if the fetch or save later fails; in that case
                        // read stays false and the row comes back on the next refresh.
                        listNotification.remove(position);
                        ra.notifyDataSetChanged();
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Notification");
                        query.getInBackground(objectId, new GetCallback<ParseObject>() {
                            public void done(ParseObject gameScore, ParseException e) {
                                if (e == null && gameScore != null) {
                                    gameScore.put("read", true);
                                    gameScore.saveInBackground();
                                }
                                // The dismiss waits for the fetch callback and runs whether or not
                                // the fetch succeeded.
                                dialog.dismiss();
                            }
                        });

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;

                }
            }
        };

        dialog = new AlertDialog.Builder(c)
                .setMessage(" Deseja remover essa notificação ? ")
                .setPositiveButton("Sim", dialogClickListener)
                .setNegativeButton("Não", dialogClickListener).show();


    }

    /**
     * Static; holds the buyer chosen in the seller review dialog. It is cleared whenever a new
     * seller review dialog opens, so a review only uses a selection made in its own dialog.
     */
    public static ParseUser selectedUserFromAdapter = null;

    /**
     * Candidate-buyer grid inside reviewUser's dialog. It is kept as a field because the nested
     * query callbacks resize it and attach its adapter.
     */
    RecyclerViewWithEmpty recycler;

    /**
     * Fallback for unhandled types: a plain AlertDialog with the notification's title and text. OK
     * only closes it and does not touch the read flag.
     */
    public void showDialogPinkDefault(final ParseObject list) {

        new AlertDialog.Builder(NotificationTabActivity.this)
                .setTitle(list.getString("title"))
                .setMessage(list.getString("text"))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }

                ).show();
    }

    /**
     * Expiry dialog with three outcomes, each written to the retirement record: keep-active with
     * status 1, remove-ad with status 2, or sold with status 3, which goes on into reviewUser.
     * Every outcome first dismisses this dialog and sends a tracking event.
     */
    public void showDialogPinkExpire(final ParseObject list, final String productId, String productName) {
        final DialogExpire pinkDialog = new DialogExpire(this);
        pinkDialog.show();

        // A transparent window background means only the layout's own background is drawn.
        pinkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        TextView tv = (TextView) pinkDialog.findViewById(R.id.textNotification);
        String text = tv.getText().toString();

        String ii = "Opa! <b>" + productName + "</b> expirou.\nE agora? Quer manter ele no Obmeza pra tentar vender?";
        // The dialog shows the product-name message built above, passed through Html.fromHtml.
        tv.setText(Html.fromHtml(ii));
        // Long-pressing the icon plays the coin sound. RELEASE_WHEN_PLAYED is set as the
        // completion listener so the player is released after playback; any failure to create or
        // start it is ignored.
        pinkDialog.findViewById(R.id.iconDialog).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.coin);
                    mediaPlayer.setOnCompletionListener(Utils.RELEASE_WHEN_PLAYED);
                    mediaPlayer.start();
                } catch (Exception e2) {

                }
                return true;
            }
        });

        // If a button id is missing from the layout, findViewById returns null and this try
        // catches the exception; listeners after the failing one are then never attached.
        try {
            pinkDialog.findViewById(R.id.buttonSuccess).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pinkDialog.dismiss();
                    TrackerHelper trackerHelper = new TrackerHelper();
                    trackerHelper.trackEvent(NotificationTabActivity.this, TrackingEvent.PRODUCT_REVIEW_BUYER_TO_SELLER_SUCCESS);

                    Intent p = new Intent(getApplicationContext(), ProductListingActivity.class);
                    final ParseObject p2 = list.getParseObject("retirement");
                    try {
                        // fetchIfNeeded is the blocking Parse call. It only goes to the network
                        // when the pointer was not loaded, and loadData's include normally has the
                        // retirement data loaded already.
                        p2.fetchIfNeeded();


                        p2.put("action", "keep-active");
                        p2.put("status", 1);
                        p2.saveInBackground();
                        final DialogExpireKeep dialog2 = new DialogExpireKeep(v.getContext());
                        dialog2.show();


                    } catch (Exception e2) {

                    }

                }
            });


            pinkDialog.findViewById(R.id.fail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pinkDialog.dismiss();
                    TrackerHelper trackerHelper = new TrackerHelper();
                    trackerHelper.trackEvent(NotificationTabActivity.this, TrackingEvent.PRODUCT_REVIEW_BUYER_TO_SELLER_SUCCESS);

                    Intent p = new Intent(getApplicationContext(), ProductListingActivity.class);
                    final ParseObject p2 = list.getParseObject("retirement");

                    try {
                        p2.fetchIfNeeded();

                        p2.put("action", "remove-ad");
                        p2.put("status", 2);
                        p2.saveInBackground();
                        final DialogExpireRemove dialog2 = new DialogExpireRemove(v.getContext());
                        dialog2.show();
                    } catch (Exception e2) {

                    }
                }
            });


            pinkDialog.findViewById(R.id.sold).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pinkDialog.dismiss();
                    TrackerHelper trackerHelper = new TrackerHelper();
                    trackerHelper.trackEvent(NotificationTabActivity.this, TrackingEvent.PRODUCT_REVIEW_BUYER_TO_SELLER_SUCCESS);

                    final ParseObject p2 = list.getParseObject("retirement");
                    try {
                        p2.fetchIfNeeded();
                        // The product pointer is loaded too, because reviewUser converts it to a
                        // Products model and reads its id and name.
                        p2.getParseObject("product").fetchIfNeeded();
                        p2.put("action", "sold");
                        p2.put("status", 3);
                        p2.saveInBackground();
                        reviewUser(p2.getParseObject("product"), v);
                        return;

                    } catch (Exception e2) {

                    }

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Seller side of a sale. It marks the product sold on the server, tracks the sale, then opens
     * a dialog that lists users who started conversations about the product. Picking one and
     * confirming stars saves a Review of type 1 whose target is that user. The product must
     * already be fetched, as showDialogPinkExpire ensures.
     */
    public void reviewUser(final ParseObject p, View v) {

        // Clears the selection left by any earlier review dialog, so the para_quem gate and the
        // confirm handler only see choices made in this dialog.
        someoneIsCheck = false;
        selectedUserFromAdapter = null;
        checkedItens = new int[60];
        String objectIdProd = p.getObjectId();
        ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Products");
        // Fetches the product by id and writes processed=false, status 3 and soldAt=now only if
        // that fetch succeeds; the dialog opens without waiting for it.
        query1.getInBackground(objectIdProd, new GetCallback<ParseObject>() {
            public void done(ParseObject gameScore, ParseException e) {
                if (e != null || gameScore == null) {
                    return;
                }
                gameScore.put("processed", false);
                gameScore.put("status", 3);
                gameScore.put("soldAt", new Date());
                gameScore.saveInBackground();
            }
        });
        // The Products model supplies the id, name, owner id and category used by the tracking
        // calls and the later queries.
        Products productFromExtra = Utils.productFromParseToExtra(p);

        final ProductDetailTrackingDelegate tracking = new ProductDetailTrackingDelegate(new TrackerHelper(),
                                                                                         new UserHelper());
        tracking.trackProductSold(getApplicationContext(),
                                  productFromExtra,
                                  productFromExtra.getUserId(),
                                  currentUser,
                                  true);
        final TrackerHelper trackerHelper = new TrackerHelper();


        final DialogPink pinkDialog = new DialogPink(v.getContext());
        pinkDialog.show();
        pinkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pinkDialog.findViewById(R.id.fora_do_sk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinkDialog.dismiss();
                trackerHelper.trackEvent(NotificationTabActivity.this, TrackingEvent.PRODUCT_REVIEW_SELLER_TO_BUYER_OUTSIDE_OBMEZA);
            }
        });

        pinkDialog.findViewById(R.id.iconDialog).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.coin);
                    mediaPlayer.setOnCompletionListener(Utils.RELEASE_WHEN_PLAYED);
                    mediaPlayer.start();
                } catch (Exception e2) {

                }
                return true;
            }
        });
        TextView view = (TextView) pinkDialog.findViewById(R.id.product_listing_text_not_found);
        // Number of columns in the candidate grid.
        int mColumnCount = 3;
        String s = productFromExtra.getName();
        if (s.length() > 15) {
            s.substring(0, 14);
        }

        TextView desc = (TextView) pinkDialog.findViewById(R.id.description);

        desc.setText(Html.fromHtml(
                "Uhul! Bateu um papo e vendeu! <br/> " +
                        "Conta pra gente quem foi o sortudo:"));

        final TextView reviewText = (TextView) pinkDialog.findViewById(R.id.ratingText);
        final RatingBar rb = (RatingBar) pinkDialog.findViewById(R.id.ratingBar);
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The float rating is truncated, so 3.5 stars becomes 3. A value outside 1 to 5,
                // such as 0 when the bar is cleared, goes to the default branch and is saved as 5
                // while the label keeps its previous text.
                ratingInt = (int) rating;
                switch (ratingInt) {
                    case 1:
                        reviewText.setText("Fraco");
                        ratingInt = 1;
                        break;
                    case 2:
                        reviewText.setText("Tem que melhorar");
                        ratingInt = 2;
                        break;
                    case 3:
                        reviewText.setText("Bonzinho");
                        ratingInt = 3;
                        break;
                    case 4:
                        reviewText.setText("Gostei");
                        ratingInt = 4;
                        break;
                    case 5:
                        reviewText.setText("Arrebentou");
                        ratingInt = 5;
                        break;
                    default:

                        ratingInt = 5;
                        break;
                }

            }
        });
        TextView comentText = (TextView) pinkDialog.findViewById(R.id.descriptionReview);
        // Closes the dialog and sends the success event without saving any review; it also clears
        // the tile flags.
        pinkDialog.findViewById(R.id.bt_success).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinkDialog.dismiss();


                checkedItens = new int[60];
                TrackerHelper trackerHelper = new TrackerHelper();
                trackerHelper.trackEvent(NotificationTabActivity.this, TrackingEvent.PRODUCT_REVIEW_SELLER_TO_BUYER_SUCCESS);

            }
        });
        final TextView vendido = (TextView) pinkDialog.findViewById(R.id.para_quem);
        // Acts as the gate between picking a buyer and giving stars. With no tile selected it
        // shows a Crouton prompt. With a selection it spins the icon, swaps the content for the
        // stars view and attaches the confirm handler.
        pinkDialog.findViewById(R.id.para_quem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!someoneIsCheck) {
                    vendido.setText("Para Quem");
                    Crouton.makeText(NotificationTabActivity.this, "Marque um dos usuários apresentados abaixo", Style.CONFIRM).show();
                } else {
                    final TextView titleStart = (TextView) pinkDialog.findViewById(R.id.titleStar);
                    if (selectedUserFromAdapter != null) {
                        String n = "" + selectedUserFromAdapter.get("username_public");
                    }

                    titleStart.setText("Quantas estrelas você dá\n pra esse comprador?");

                    final ImageView iconDialog = (ImageView) pinkDialog.findViewById(R.id.iconDialog);
                    // Calling end() before start() restarts the rotation from the beginning when
                    // the button is pressed again.
                    ObjectAnimator anim = (ObjectAnimator) AnimatorInflater.loadAnimator(v.getContext(), R.anim.rotate);
                    anim.setTarget(iconDialog);
                    anim.setDuration(1000);
                    anim.end();
                    anim.start();
                    final View content = pinkDialog.findViewById(R.id.content);
                    final View contentStars = pinkDialog.findViewById(R.id.contentStar);
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            iconDialog.setImageResource(R.drawable.circle_star);
                            Animation mLoadAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                            Animation mLoadAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.abc_fade_in);

                            mLoadAnimationFadeOut.setDuration(400);
                            mLoadAnimationFadeIn.setDuration(400);

                            // When the fade-out starts, the stars view is made visible and fades
                            // in at the same time, giving a 400 ms cross-fade. The old content is
                            // set to GONE only after its fade-out ends.
                            mLoadAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                    contentStars.setVisibility(View.VISIBLE);
                                    contentStars.startAnimation(mLoadAnimationFadeIn);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    content.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            content.startAnimation(mLoadAnimationFadeOut);


                        }
                    };
                    Handler handler = new Handler();
                    // The swap runs 498 ms after the 1000 ms rotation begins, so it happens while
                    // the icon is still turning.
                    handler.postDelayed(run, 498);
                    // Attached again on every successful para_quem tap. setOnClickListener
                    // replaces the earlier one, so only one confirm handler is ever active.
                    pinkDialog.findViewById(R.id.buttonConfirmReview).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pinkDialog.findViewById(R.id.contentStar).setVisibility(View.GONE);
                            pinkDialog.findViewById(R.id.contentSuccess).setVisibility(View.VISIBLE);
                            final String objectId = productFromExtra.getObjectId();
                            ParseQuery<ParseObject> query = ParseQuery.getQuery("Products");
                            query.include("user");
                            // Fetches the product again with its user included, writes status 3
                            // and processed=false once more, and builds the seller's Review from
                            // ratingInt and the selected user.
                            query.getInBackground(objectId, new GetCallback<ParseObject>() {
                                public void done(final ParseObject product, ParseException e) {
                                    if (e == null) {

                                        // The comment is read when the fetch completes, not when
                                        // the button was pressed.
                                        String descriptionReviewText = "" + ((EditText) pinkDialog.findViewById(R.id.descriptionReview)).getText();

                                        product.put("status", 3);
                                        product.put("processed", false);
                                        product.saveInBackground();

                                        ParseObject review = new ParseObject("Review");
                                        review.put("type", 1);
                                        review.put("reviewer", ParseUser.getCurrentUser());
                                        review.put("product", product);
                                        review.put("rating", ratingInt);
                                        review.put("type", 1);
                                        review.put("comment", descriptionReviewText);
                                        review.put("processed", false);
                                        review.put("platform", "android");
                                        // The review is saved and the star event tracked only when
                                        // a buyer is selected. Otherwise the user sees the failure
                                        // toast, although the success view is already showing.
                                        if (selectedUserFromAdapter != null) {
                                            review.put("target", selectedUserFromAdapter);
                                            review.saveInBackground();

                                            EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<TrackingEventParamKey,
                                                    String>(
                                                    TrackingEventParamKey.class);

                                            eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                                            eventProperties.put(TrackingEventParamKey.USER_TO_ID, selectedUserFromAdapter.getObjectId());
                                            eventProperties.put(TrackingEventParamKey.PRODUCT_ID, product.getObjectId());
                                            eventProperties.put(TrackingEventParamKey.PRODUCT_NAME, product.getString("name"));
                                            int categoryId = product.getInt("category_id");
                                            // category_id comes back as a number and is sent as
                                            // its decimal string, for example 12 becomes "12".
                                            eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(categoryId));
                                            eventProperties.put(TrackingEventParamKey.CATEGORY_NAME, productFromExtra.getCategory().getName());
                                            eventProperties.put(TrackingEventParamKey.RATING, String.valueOf(ratingInt));
                                            eventProperties.put(TrackingEventParamKey.TEXT, descriptionReviewText);

                                            TrackerHelper.trackEvent(NotificationTabActivity.this,
                                                                     TrackingEvent.PRODUCT_REVIEW_SELLER_TO_BUYER_STARS,
                                                                     eventProperties);
                                        } else {

                                            Toast.makeText(getApplicationContext(), "Houve um problema ao salvar o review", Toast.LENGTH_SHORT).show();
                                        }


                                    } else {
                                        Toast.makeText(getApplicationContext(), "Houve um problema ao salvar o review", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }


                    });


                }


            }
        });
        // Closes without a review and clears the tile flags and the gate.
        pinkDialog.findViewById(R.id.ainda_nao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinkDialog.dismiss();
                someoneIsCheck = false;
                checkedItens = new int[60];
            }
        });

        recycler = (RecyclerViewWithEmpty) pinkDialog.findViewById(R.id.listUsers);
        final RecyclerView lv = (RecyclerView) pinkDialog.findViewById(R.id.listUsers);

        recycler.setHasFixedSize(true);
        // Three columns; the second argument 1 is the vertical orientation constant of
        // StaggeredGridLayoutManager.
        final StaggeredGridLayoutManager staggeredGridLayoutManager2 = new StaggeredGridLayoutManager(mColumnCount, 1);
        recycler.setLayoutManager(staggeredGridLayoutManager2);
        // Scrolls the grid back to the top half a second after the dialog opens.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                staggeredGridLayoutManager2.scrollToPosition(0);
            }
        };
        Handler handlera = new Handler();
        handlera.postDelayed(r, 500);
        ParseQuery<ParseObject> produtoQuery = ParseQuery.getQuery("Products");
        // Candidates come from the Conversations on this product: each conversation's user_from
        // becomes one tile, in query order. Duplicates are not removed, so a user with two
        // conversations gets two tiles.
        produtoQuery.getInBackground(productFromExtra.getObjectId(), new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {

                if (e == null) {
                    ParseQuery<ParseObject> queryReview = ParseQuery.getQuery("Conversations");
                    queryReview.whereEqualTo("product", object);
                    queryReview.include("user_from");
                    queryReview.include("user_to");
                    queryReview.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> list, ParseException e) {
                            if (e == null) {
                                List<ParseUser> parseUsers = new ArrayList<ParseUser>();

                                // With no conversations there is nobody to rate, so the dialog
                                // jumps straight to the success view. It is closed by tapping the
                                // button.
                                if (list.size() == 0) {
                                    pinkDialog.findViewById(R.id.content).setVisibility(View.GONE);
                                    pinkDialog.findViewById(R.id.contentSuccess).setVisibility(View.VISIBLE);
                                    ((TextView) pinkDialog.findViewById(R.id.buttonSuccess)).setText("Marcar como Vendido!");
                                    pinkDialog.findViewById(R.id.buttonSuccess).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            pinkDialog.dismiss();
                                        }
                                    });
                                    return;
                                }
                                // A conversation whose user_from is missing would add a null
                                // entry, and the adapter would then receive that null.
                                for (ParseObject l : list) {
                                    ParseUser p = l.getParseUser("user_from");
                                    parseUsers.add(p);
                                }

                                // Grid height grows with the candidate count. For example, 2 users
                                // give 300, 5 give 450 and 8 give 700. With 10 or more users the
                                // layout height is kept and btnSeeProducts gets the dropdown panel
                                // background instead of white. LayoutParams heights are in pixels.
                                if (parseUsers.size() < 4) {
                                    recycler.getLayoutParams().height = 300;
                                    pinkDialog.findViewById(R.id.btnSeeProducts).setBackgroundResource(android.R.color.white);

                                } else if (parseUsers.size() < 7) {
                                    recycler.getLayoutParams().height = 450;
                                    pinkDialog.findViewById(R.id.btnSeeProducts).setBackgroundResource(android.R.color.white);
                                } else if (parseUsers.size() < 10) {
                                    recycler.getLayoutParams().height = 700;
                                } else if (parseUsers.size() > 9) {
                                    pinkDialog.findViewById(R.id.btnSeeProducts).setBackgroundResource(R.drawable.abc_menu_dropdown_panel_holo_light);
                                }
                                pinkDialog.findViewById(R.id.pb1).setVisibility(View.GONE);
                                recycler.setVisibility(View.VISIBLE);
                                // Grows the shared flag array when there are more candidates than
                                // its length, so the adapter and the click handler can index every
                                // position; 75 users would give an array of 75.
                                if (checkedItens.length < parseUsers.size()) {
                                    checkedItens = new int[parseUsers.size()];
                                }
                                adapter = new UsersReviewAdapter(pinkDialog.getContext(), parseUsers, checkedItens);
                                recycler.setAdapter(adapter);

                                pinkDialog.findViewById(R.id.fora_do_sk).bringToFront();
                                // Every flag is cleared before the tapped one is checked, so a tap
                                // always selects the tapped tile and unselects all others.
                                // Selection is single, and tapping the selected tile again keeps
                                // it selected.
                                recycler.addOnItemTouchListener(new RecyclerViewItemClickListener(
                                        new RecyclerViewItemClickListener.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View v, final int position) {

                                                for (int i = 0; i < checkedItens.length; i++) {
                                                    checkedItens[i] = 0;
                                                    someoneIsCheck = false;
                                                }
                                                // The adapter refresh is called both right away and
                                                // once more after the current frame, so the mask
                                                // change shows even while the touch event is still
                                                // being handled.
                                                v.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                                recycler.getAdapter().notifyDataSetChanged();
                                                if (checkedItens[position] == 0) {
                                                    checkedItens[position] = 1;
                                                    v.findViewById(R.id.photo_mask).setVisibility(View.VISIBLE);
                                                    recycler.getAdapter().notifyDataSetChanged();
                                                    someoneIsCheck = true;
                                                    vendido.setText("Vendido");
                                                    // Remembered for the confirm handler, which uses it
                                                    // as the review target.
                                                    selectedUserFromAdapter = parseUsers.get(position);
                                                } else if (checkedItens[position] == 1) {
                                                    checkedItens[position] = 0;
                                                    v.findViewById(R.id.photo_mask).setVisibility(View.GONE);
                                                    recycler.getAdapter().notifyDataSetChanged();


                                                }

                                            }

                                        }, NotificationTabActivity.this.getApplicationContext()

                                )

                                );
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * One flag per grid position, 1 when selected; shared with UsersReviewAdapter. It starts with
     * 60 entries and grows to the candidate count when a larger user list is built.
     */
    int[] checkedItens = new int[60];
    /**
     * Adapter for the candidate grid. It reads checkedItens, which the click handler changes in
     * place before asking it to redraw.
     */
    UsersReviewAdapter adapter = null;

    /**
     * Buyer side of a sale, used for type 1 notifications. The dialog opens straight into the
     * stars view. Confirming saves a Review of type 2 on the product of the notification's review,
     * with the notification's sender as target. The separate buttonSuccess opens
     * ProductListingActivity and marks the linked review read.
     */
    public void showDialogPink(final ParseObject list) {
        final DialogPink pinkDialog = new DialogPink(this);
        pinkDialog.show();
        pinkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        pinkDialog.findViewById(R.id.iconDialog).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.coin);
                    mediaPlayer.setOnCompletionListener(Utils.RELEASE_WHEN_PLAYED);
                    mediaPlayer.start();
                } catch (Exception e2) {

                }
                return true;
            }
        });
        TextView view = (TextView) pinkDialog.findViewById(R.id.product_listing_text_not_found);

        try {
            // Starts the listing screen first and then loads and saves the linked review with
            // read=true; failures in that step are ignored.
            pinkDialog.findViewById(R.id.buttonSuccess).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pinkDialog.dismiss();
                    TrackerHelper trackerHelper = new TrackerHelper();
                    trackerHelper.trackEvent(NotificationTabActivity.this, TrackingEvent.PRODUCT_REVIEW_BUYER_TO_SELLER_SUCCESS);

                    Intent i = new Intent(getApplicationContext(), ProductListingActivity.class);
                    startActivity(i);
                    final ParseObject p2 = list.getParseObject("review");
                    try {
                        p2.fetchIfNeeded();
                        p2.put("read", true);
                        p2.saveInBackground();
                    } catch (Exception e2) {

                    }

                }
            });
        } catch (Exception e) {

        }

        TextView desc = (TextView) pinkDialog.findViewById(R.id.description);

        desc.setText(Html.fromHtml("Uhul! Bateu um papo e vendeu! <br/> Conta pra gente quem foi o sortudo."));

        final TextView reviewText = (TextView) pinkDialog.findViewById(R.id.ratingText);
        final RatingBar rb = (RatingBar) pinkDialog.findViewById(R.id.ratingBar);
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingInt = (int) rating;
                switch (ratingInt) {
                    case 1:
                        reviewText.setText("Fraco");
                        ratingInt = 1;
                        break;
                    case 2:
                        reviewText.setText("Tem que melhorar");
                        ratingInt = 2;
                        break;
                    case 3:
                        reviewText.setText("Bonzinho");
                        ratingInt = 3;
                        break;
                    case 4:
                        reviewText.setText("Gostei");
                        ratingInt = 4;
                        break;
                    case 5:
                        reviewText.setText("Arrebentou");
                        ratingInt = 5;
                        break;
                    default:

                        ratingInt = 5;
                        break;
                }
            }
        });

        final View content = pinkDialog.findViewById(R.id.content);
        final View contentStars = pinkDialog.findViewById(R.id.contentStar);

        content.setVisibility(View.GONE);
        contentStars.setVisibility(View.VISIBLE);
        TextView textUserMessage = (TextView) pinkDialog.findViewById(R.id.titleStar);

        // Reads username_public from the included sender pointer. If it is null, the heading keeps
        // the layout's default text.
        if (list.getParseObject("sender").get("username_public") != null) {
            textUserMessage.setText("Quantas estrelas você dá\n pra esse vendedor?");
        }
        String t = "" + ((EditText) pinkDialog.findViewById(R.id.descriptionReview)).getText();
        pinkDialog.findViewById(R.id.buttonConfirmReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinkDialog.findViewById(R.id.contentStar).setVisibility(View.GONE);
                pinkDialog.findViewById(R.id.contentSuccess).setVisibility(View.VISIBLE);
                // The comment is read at confirm time, so it holds whatever the user typed before
                // pressing the button.
                String descriptionReviewText = "" + ((EditText) pinkDialog.findViewById(R.id.descriptionReview)).getText();
                ParseObject review = new ParseObject("Review");
                review.put("platform", "android");
                // Takes the product from the review pointer included through review.product in
                // loadData.
                review.put("product", list.getParseObject("review").getParseObject("product"));
                review.put("reviewer", ParseUser.getCurrentUser());
                review.put("target", list.getParseUser("sender"));
                review.put("comment", descriptionReviewText);
                // Uses the shared ratingInt. If this dialog's bar was never moved, the value comes
                // from an earlier change or the starting 5.
                review.put("rating", ratingInt);
                review.put("type", 2);
                review.saveInBackground();
                final TrackerHelper trackerHelper = new TrackerHelper();


                Map<TrackingEventParamKey, String> values = new HashMap<TrackingEventParamKey, String>();
                values.put(TrackingEventParamKey.RATING, String.valueOf(ratingInt));
                values.put(TrackingEventParamKey.TEXT, descriptionReviewText);
                values.put(TrackingEventParamKey.USER_ID,  ParseUser.getCurrentUser().getObjectId());

                trackerHelper.trackEvent(NotificationTabActivity.this,
                                         TrackingEvent.PRODUCT_REVIEW_BUYER_TO_SELLER_STARS,
                                         null,
                                         null,
                                         values);
                // The close button of the success view only gets its listener after a review has
                // been confirmed.
                pinkDialog.findViewById(R.id.bt_success_whitout_conversation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pinkDialog.dismiss();
                        TrackerHelper trackerHelper = new TrackerHelper();
                        trackerHelper.trackEvent(NotificationTabActivity.this, TrackingEvent.PRODUCT_REVIEW_BUYER_TO_SELLER_SUCCESS);

                    }
                });


            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when the activity is finishing, the loader is dismissed and dropped. A late NPS
        // response then finds mLoadingDialog null and hideProgress does nothing.
        if (isFinishing()) {
            hideProgress();
            mLoadingDialog = null;
        }
    }

    public void showProgress() {
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
    }

    public void hideProgress() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Static nested class holding the activity through a WeakReference, so a pending request does
     * not keep a closed activity reachable. It is single use: after one handled response it clears
     * both references.
     */
    public static final class NpsResponseHandler implements HttpRequestManager.HttpJsonResponseCallback {

        private final WeakReference<NotificationTabActivity> mActivity;
        private ParseObject mParseObject;

        private NpsResponseHandler(final NotificationTabActivity activity, final ParseObject parseObject) {
            mActivity = new WeakReference<>(activity);
            mParseObject = parseObject;
        }

        /**
         * Does nothing when the activity has already been collected. Otherwise it hides the
         * loader, reads the option arrays, fills nps_id, nps_date and user_profile with an empty
         * string when absent, and starts NpsActivity.
         */
        private void onNpsOptionsResponse(final boolean successStatus, final JSONObject responseBody) {
            final NotificationTabActivity activity = mActivity.get();
            if (activity != null) {
                activity.hideProgress();

                if (successStatus) {
                    try {
                        // The three arrays are parsed as promotor, detrator and neutro but passed
                        // to getStartIntent in detracting, neutral, promoting order. A missing key
                        // throws JSONException, which is logged, and no screen opens.
                        String[] promotingOptions = NpsActivity.getOptions(responseBody.getJSONArray("promotor"));
                        String[] detractingOptions = NpsActivity.getOptions(responseBody.getJSONArray("detrator"));
                        String[] neutralOptions = NpsActivity.getOptions(responseBody.getJSONArray("neutro"));
                        String npsID;
                        if (mParseObject.get("nps_id") != null) {
                            npsID = mParseObject.get("nps_id").toString();
                        } else {
                            npsID = "";
                        }
                        String npsDate;
                        if (mParseObject.get("nps_date") != null) {
                            npsDate = mParseObject.get("nps_date").toString();
                        } else {
                            npsDate = "";
                        }
                        final Intent intent = NpsActivity.getStartIntent(
                                activity,
                                npsID,
                                npsDate,
                                mParseObject.get("user_profile") != null ? mParseObject.get("user_profile").toString() : "",
                                ParseUser.getCurrentUser().getObjectId(),
                                detractingOptions,
                                neutralOptions,
                                promotingOptions
                        );
                        activity.startActivity(intent);
                    } catch (JSONException e) {
                        Log.w(NpsActivity.TAG, "Corpo da resposta não está no formato esperado: " + e.getMessage());
                    }
                } else {
                    // A failed HTTP status only logs a message; the notification has already been
                    // marked read at tap time.
                    Log.v(NpsActivity.TAG, "Ocorreu um erro de conexão/status http");
                }

                // After this point, another callback would find an empty reference and do nothing.
                mParseObject = null;
                mActivity.clear();
            }
        }

        @Override
        public void onHttpResponse(final int statusCode, @Nullable final JSONObject responseBody, @NonNull final
        HttpRequest request) {
            // Dispatches by request id. Any id other than the options address is ignored and
            // leaves the loader showing.
            switch (request.getRequestId()) {
                case "http://api.shop.example/v1/api/nps/options":
                    onNpsOptionsResponse(HttpRequestManager.isSuccessStatus(statusCode), responseBody);
                    break;
                default:
                    break;
            }
        }

    }

}
