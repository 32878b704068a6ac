/*
 * Marks a product as sold, then lets the seller pick the buyer from the users who started
 * conversations about it, rate them, and save a review. markAsSoldOnClick writes the sold status,
 * builds and shows a fresh dialog, wires its buttons, and queries the product's conversations.
 * DialogPinkCallback2 then either fills a three-column grid with those users or, when there are
 * none, switches straight to the success panel. Click and rating listeners store the choice in the
 * dialog's fields, and confirming refetches the product so DialogPinkCallback can save the status
 * and a Review aimed at the chosen user.
 */
package com.obmeza.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.obmeza.android.models.Products;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.adapters.UsersReviewAdapter;
import com.obmeza.android.ui.listeners.RecyclerViewItemClickListener;
import com.obmeza.android.ui.widgets.RecyclerViewWithEmpty;
import com.obmeza.android.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

/**
 * A Dialog whose content, sizing and selection state serve the sold-product review flow; each run
 * of the flow works on a new instance made in markAsSoldOnClick.
 */
public class DialogPink extends Dialog {

    /**
     * Set from the product's category before the dialog is shown and read only when building the
     * tracking properties for the star review.
     */
    private int categoryId;
    private String categoryName;
    /**
     * Star count chosen on the rating bar; it stays at the int default 0 if the bar is never
     * moved, and that value is what the confirm button passes on.
     */
    int ratingInt;

    /**
     * Grid of candidate buyers, found after show() and filled by DialogPinkCallback2.
     */
    RecyclerViewWithEmpty recycler;
    /**
     * Gates the "para quem" button: false shows a prompt, true moves on to the star panel.
     */
    boolean someoneIsCheck;

    /**
     * User behind the last grid cell clicked; the Review is only saved when this is non-null.
     */
    public ParseUser selectedUserFromAdapter;
    /**
     * One slot per grid position, 1 when that user is selected and 0 otherwise. The adapter
     * receives this same array, so the click handler resets it in place. It grows to the user
     * count before the adapter is built.
     */
    int[] checkedItens = new int[60];
    UsersReviewAdapter adapter = null;

    public DialogPink(Context context) {
        super(context);

    }

    /**
     * Dialog.onCreate runs on the first show(), so views from dialog_ads can only be looked up
     * after show() has been called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, or the platform rejects
        // the request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ads);
        // Widens the window to the screen width less 50 pixels, so a 1080-pixel-wide screen gives
        // a 1030-pixel dialog.
        this.getWindow().getAttributes().width = getContext().getResources().getDisplayMetrics().widthPixels - 50;
    }

    /**
     * Works on a new DialogPink built from the given context rather than on the receiver; the
     * parseObject is the product record whose status gets written here and again on some exits.
     */
    public void markAsSoldOnClick(final Context context, final Products productFromExtra, final ParseObject parseObject) {

        // Mark the product as sold.
        parseObject.put("processed", false);
        parseObject.put("status", 3);
        parseObject.put("soldAt", new Date());
        parseObject.saveInBackground();

        // Shared by the outside-the-app button below; the success button makes its own helper.
        final TrackerHelper trackerHelper = new TrackerHelper();
        final DialogPink pinkDialog = new DialogPink(context);
        pinkDialog.categoryId = productFromExtra.getCategory().getId();
        pinkDialog.categoryName = productFromExtra.getCategory().getName();
        // Shown before any findViewById call, because show() is what inflates the layout in
        // onCreate.
        pinkDialog.show();
        ((TextView) pinkDialog.findViewById(R.id.buttonSuccess)).setText("Beleza!");

        // A transparent window background lets the layout's own shapes define the visible edges.
        pinkDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) pinkDialog.findViewById(R.id.buttonSuccess))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pinkDialog.dismiss();
                    }
                });

        // Exit for a sale made outside the listed conversations: closes the dialog, tracks that
        // case and re-saves the same sold status fields.
        pinkDialog.findViewById(R.id.fora_do_sk)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pinkDialog.dismiss();
                        trackerHelper.trackEvent(context, TrackingEvent.PRODUCT_REVIEW_SELLER_TO_BUYER_OUTSIDE_OBMEZA);

                        // Update final status properly.
                        parseObject.put("processed", false);

                        parseObject.put("status", 3);
                        parseObject.put("soldAt", new Date());
                        parseObject.saveInBackground();
                    }
                });

        // A long press on the icon plays a sound that releases its player when done; any failure
        // to create or start it is swallowed, and the press is always reported as handled.
        pinkDialog.findViewById(R.id.iconDialog)
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        try {
                            MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.coin);
                            mediaPlayer.setOnCompletionListener(Utils.RELEASE_WHEN_PLAYED);
                            mediaPlayer.start();
                        } catch (Exception e) {
                        }

                        return true;
                    }
                });

        final String product = productFromExtra.getName();
        if (product.length() > 15) {
            product.substring(0, 14);
        }

        final TextView desc = (TextView) pinkDialog.findViewById(R.id.description);
        desc.setText(Html.fromHtml("Uhul! Bateu um papo e vendeu! <br/> Conta pra gente quem foi o sortudo:"));

        final TextView reviewText = (TextView) pinkDialog.findViewById(R.id.ratingText);

        // Maps whole stars to a label. For example 3.5 casts to 3 and shows "Bonzinho"; 0 falls to
        // the default branch, which stores 5 but leaves the label unchanged.
        final RatingBar rb = (RatingBar) pinkDialog.findViewById(R.id.ratingBar);
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                pinkDialog.ratingInt = (int) rating;

                switch (pinkDialog.ratingInt) {

                    case 1:
                        reviewText.setText("Fraco");
                        pinkDialog.ratingInt = 1;
                        break;
                    case 2:
                        reviewText.setText("Tem que melhorar");
                        pinkDialog.ratingInt = 2;
                        break;
                    case 3:
                        reviewText.setText("Bonzinho");
                        pinkDialog.ratingInt = 3;
                        break;
                    case 4:
                        reviewText.setText("Gostei");
                        pinkDialog.ratingInt = 4;
                        break;
                    case 5:
                        reviewText.setText("Arrebentou");
                        pinkDialog.ratingInt = 5;
                        break;
                    default:
                        pinkDialog.ratingInt = 5;
                        break;
                }

            }
        });

        // Success button in the final panel: closes the dialog and records the successful-review
        // event.
        pinkDialog.findViewById(R.id.bt_success)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        pinkDialog.dismiss();

                        TrackerHelper trackerHelper = new TrackerHelper();
                        trackerHelper.trackEvent(context, TrackingEvent.PRODUCT_REVIEW_SELLER_TO_BUYER_SUCCESS);
                    }
                });

        final TextView vendido = (TextView) pinkDialog.findViewById(R.id.para_quem);

        // Two-step button: with no grid cell selected it shows a prompt; otherwise it swaps the
        // user grid for the star panel and arms the confirm button.
        pinkDialog.findViewById(R.id.para_quem)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (pinkDialog.someoneIsCheck == false) {

                            vendido.setText("Para Quem");

                            // Crouton needs an Activity, so this branch relies on the context
                            // passed in being one.
                            Crouton.makeText((Activity) context, "Marque um dos usuÃ¡rios apresentados abaixo", Style.CONFIRM).show();


                        } else {
                            TextView titleStart = (TextView) pinkDialog.findViewById(R.id.titleStar);
                            String userName = "" + (pinkDialog.selectedUserFromAdapter != null ? pinkDialog.selectedUserFromAdapter.get("username_public") : "");
                            titleStart.setText("Quantas estrelas vocÃª dÃ¡\n pra esse comprador?");

                            final ImageView iconDialog = ((ImageView) pinkDialog.findViewById(R.id.iconDialog));

                            // Spins the icon for one second while the content swap below is
                            // scheduled.
                            ObjectAnimator anim = (ObjectAnimator) AnimatorInflater
                                    .loadAnimator(context, R.anim.rotate);
                            anim.setTarget(iconDialog);
                            anim.setDuration(1000);
                            anim.end();
                            anim.start();

                            final View content = pinkDialog.findViewById(R.id.content);
                            final View contentStars = pinkDialog.findViewById(R.id.contentStar);

                            final Animation mLoadAnimationFadeOut = AnimationUtils.loadAnimation(context.getApplicationContext(),
                                    android.R.anim.fade_out);
                            final Animation mLoadAnimationFadeIn = AnimationUtils.loadAnimation(context.getApplicationContext(),
                                    R.anim.abc_fade_in);
                            // Swaps the icon image, then cross-fades: the star panel appears and
                            // fades in as the user panel starts fading out, and the user panel is
                            // removed only when its fade ends.
                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    iconDialog.setImageResource(R.drawable.circle_star);

                                    mLoadAnimationFadeOut.setDuration(400);
                                    mLoadAnimationFadeIn.setDuration(400);
                                    mLoadAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            contentStars.setVisibility(View.VISIBLE);
                                            contentStars.startAnimation(mLoadAnimationFadeIn);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            content.setVisibility(View.GONE);
                                        }
                                    });

                                    content.startAnimation(mLoadAnimationFadeOut);
                                }
                            };

                            // Runs the swap about half way through the one-second rotation.
                            new Handler().postDelayed(run, 498);

                            // Confirm reads ratingInt at click time and hands it to the callback,
                            // so later bar changes don't reach that save.
                            pinkDialog.findViewById(R.id.buttonConfirmReview).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pinkDialog.findViewById(R.id.contentStar).setVisibility(View.GONE);
                                    pinkDialog.findViewById(R.id.contentSuccess).setVisibility(View.VISIBLE);

                                    // Refetches the product by its object id with the related user
                                    // included; the callback does the writes once the fetch
                                    // returns.
                                    ParseQuery<ParseObject> queryUpdateSell = ParseQuery.getQuery("Products");
                                    queryUpdateSell.include("user");
                                    queryUpdateSell.getInBackground(productFromExtra.getObjectId(), new DialogPinkCallback(pinkDialog, pinkDialog.ratingInt));
                                }
                            });
                        }
                    }
                });


        // "Not yet" closes the dialog and clears the selection flag and the selection array.
        pinkDialog.findViewById(R.id.ainda_nao)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        pinkDialog.dismiss();
                        pinkDialog.someoneIsCheck = false;
                        pinkDialog.checkedItens = new int[60];
                    }

                });


        // The grid stays hidden behind the progress view until the conversation query returns.
        pinkDialog.recycler = (RecyclerViewWithEmpty) pinkDialog.findViewById(R.id.listUsers);
        pinkDialog.recycler.setHasFixedSize(true);

        // Three columns, scrolling vertically.
        final StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        pinkDialog.recycler.setLayoutManager(staggeredGridLayoutManager);

        Runnable r = new Runnable() {
            public void run() {
                staggeredGridLayoutManager.scrollToPosition(0);
            }
        };

        // Puts the grid back at its first row half a second after setup.
        Handler handler = new Handler();
        handler.postDelayed(r, 500);

        // Find the conversations about this product
        final ParseQuery<ParseObject> queryReview = ParseQuery.getQuery("Conversations");
        // Conversations about this product, with both users included so their fields are loaded
        // when the callback reads them.
        queryReview.whereEqualTo("product", parseObject);
        queryReview.include("user_from");
        queryReview.include("user_to");

        // The callback holds the dialog only weakly, so a dialog that has been collected is not
        // kept alive by the pending query.
        queryReview.findInBackground(new DialogPinkCallback2(pinkDialog));
    }

    /**
     * Handles the conversation query: on error it shows a coded toast and closes; with no
     * conversations it shows the success panel; otherwise it builds the user grid and its click
     * handling.
     */
    private static final class DialogPinkCallback2 implements FindCallback<ParseObject> {
        private final WeakReference<DialogPink> mDialogReference;

        private DialogPinkCallback2(DialogPink dialogPink) {
            mDialogReference = new WeakReference<DialogPink>(dialogPink);
        }

        @Override
        public void done(List<ParseObject> objs, ParseException e) {
            // A null referent means the dialog is gone, and the result is then ignored.
            final DialogPink pinkDialog = mDialogReference.get();

            if (null != pinkDialog) {

                if (e == null) {

                    final List<ParseUser> parseUsers = new ArrayList<ParseUser>();

                    // With no one to pick, the flow skips to the success panel and a long press on
                    // its button closes the dialog.
                    if (objs.size() == 0) {

                        pinkDialog.findViewById(R.id.content).setVisibility(View.GONE);
                        pinkDialog.findViewById(R.id.contentSuccess).setVisibility(View.VISIBLE);

                        ((TextView) pinkDialog.findViewById(R.id.buttonSuccess))
                                .setText("Marcar como Vendido!");
                        pinkDialog.findViewById(R.id.buttonSuccess)
                                .setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        pinkDialog.dismiss();

                                        return true;
                                    }
                                });

                    } else {

                        // One entry per conversation, taken from user_from, so a user with two
                        // conversations about the product appears twice.
                        for (ParseObject obj : objs) {

                            ParseUser pu = obj.getParseUser("user_from");
                            parseUsers.add(pu);

                        }
                        // Sets the grid height by user count. Three users give 300 and five give
                        // 450, and in both cases the products button turns white. Eight give 700.
                        // Twelve leave the height as it is and only change that button's
                        // background.
                        if (parseUsers.size() < 4) {
                            pinkDialog.recycler.getLayoutParams().height = 300;
                            pinkDialog.findViewById(R.id.btnSeeProducts).setBackgroundResource(android.R.color.white);
                        } else if (parseUsers.size() < 7) {
                            pinkDialog.recycler.getLayoutParams().height = 450;
                            pinkDialog.findViewById(R.id.btnSeeProducts).setBackgroundResource(android.R.color.white);
                        } else if (parseUsers.size() < 10) {
                            pinkDialog.recycler.getLayoutParams().height = 700;
                        } else if (parseUsers.size() > 9) {
                            pinkDialog.findViewById(R.id.btnSeeProducts).setBackgroundResource(
                                    R.drawable.abc_menu_dropdown_panel_holo_light);

                        }

                        // Hides the spinner and shows the grid now that there is data to bind.
                        pinkDialog.findViewById(R.id.pb1).setVisibility(View.GONE);
                        pinkDialog.recycler.setVisibility(View.VISIBLE);

                        //Passo a minha lista de imagens para o Adapter carregar a imagem.
                        pinkDialog.checkedItens = new int[Math.max(60, parseUsers.size())];
                        // The adapter gets the same array that the click handler edits, so changes
                        // to it show up on the next notify.
                        pinkDialog.adapter = new UsersReviewAdapter(pinkDialog.getContext(), parseUsers, pinkDialog.checkedItens);

                        //Passo essa mesma lista para o Adapter descobrir quantos itens preciso carregar
                        pinkDialog.recycler.setAdapter(pinkDialog.adapter);

                        // Keeps the outside-the-app button above the grid that was just made
                        // visible.
                        pinkDialog.findViewById(R.id.fora_do_sk).bringToFront();

                        // Single-selection click handling: it clears every slot and the flag
                        // first, so at most one cell is marked afterwards.
                        pinkDialog.recycler.addOnItemTouchListener(new RecyclerViewItemClickListener(new RecyclerViewItemClickListener.OnItemClickListener() {
                            @Override
                            public void onItemClick(final View v, final int position) {

                                for (int i = 0; i < pinkDialog.checkedItens.length; i++) {
                                    pinkDialog.checkedItens[i] = 0;
                                    pinkDialog.someoneIsCheck = false;
                                }
                                // Posting a second refresh runs it after the current touch event
                                // has been handled.
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pinkDialog.adapter.notifyDataSetChanged();

                                    }
                                });

                                pinkDialog.recycler.getAdapter().notifyDataSetChanged();

                                //Para marcar os que foram checados/clicados
                                if (pinkDialog.checkedItens[position] == 0) {
                                    pinkDialog.checkedItens[position] = 1;
                                    v.findViewById(R.id.photo_mask).setVisibility(View.VISIBLE);

                                    pinkDialog.recycler.getAdapter().notifyDataSetChanged();

                                    pinkDialog.someoneIsCheck = true;

                                    ((TextView) pinkDialog.findViewById(R.id.para_quem))
                                            .setText("Vendido");

                                    // Positions follow parseUsers order, which is the order the
                                    // adapter was given.
                                    pinkDialog.selectedUserFromAdapter = parseUsers.get(position);


                                } else if (pinkDialog.checkedItens[position] == 1) {
                                    pinkDialog.checkedItens[position] = 0;
                                    v.findViewById(R.id.photo_mask).setVisibility(View.GONE);
                                    pinkDialog.recycler.getAdapter().notifyDataSetChanged();

                                }
                            }
                        }, pinkDialog.getContext()));


                    }
                } else {
                    // Shows the general error string with its code and closes the dialog, so no
                    // partly built grid is left on screen.
                    Toast.makeText(pinkDialog.getContext(),
                            pinkDialog.getContext().getString(R.string.error_general_code, "(c\u00f3digo 128)"),
                            Toast.LENGTH_SHORT).show();
                    pinkDialog.dismiss();
                }
            }
        }

    }

    /**
     * Handles the product refetch after the star rating is confirmed, and writes the sold status
     * and the buyer review.
     */
    private static final class DialogPinkCallback implements GetCallback<ParseObject> {
        // Held strongly: the review must still be saved after the dialog is dismissed.
        private final DialogPink mDialog;
        private final int ratingInt;

        private DialogPinkCallback(DialogPink dialogPink, int ratingInt) {
            mDialog = dialogPink;
            this.ratingInt = ratingInt;
        }

        @Override
        public void done(final ParseObject parseObject, ParseException ex) {
            final DialogPink dialogPink = mDialog;

            // A fetch error skips every write, including the status write, and shows a message.
            if (ex == null) {

                // Concatenating with "" turns the EditText's Editable into a String before it is
                // stored and tracked.
                final String descriptionReviewText = "" + ((EditText) dialogPink.findViewById(R.id.descriptionReview)).getText();

                //Muda o status para vendido.
                parseObject.put("status", 3);
                parseObject.put("processed", false);
                parseObject.saveInBackground();

                // Review fields: the current user as reviewer, the fetched product, the star count
                // captured at confirm time and the typed comment.
                final ParseObject review = new ParseObject("Review");
                review.put("type", 1);
                review.put("reviewer", ParseUser.getCurrentUser());
                review.put("product", parseObject);
                review.put("rating", ratingInt);
                review.put("type", 1);
                review.put("comment", descriptionReviewText);
                review.put("processed", false);
                review.put("platform", "android");
                // The product status is saved either way, but the Review and its tracking event
                // need a chosen buyer; with none, only a toast is shown.
                if (dialogPink.selectedUserFromAdapter != null) {
                    review.put("target", dialogPink.selectedUserFromAdapter);
                    review.saveInBackground();
                    // Tracking properties mix product data from the fetch with the category id and
                    // name that were set on the dialog when it was created.
                    final EnumMap<TrackingEventParamKey, String> eventProperties = new EnumMap<>(TrackingEventParamKey.class);
                    eventProperties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
                    eventProperties.put(TrackingEventParamKey.USER_TO_ID, dialogPink.selectedUserFromAdapter.getObjectId());
                    eventProperties.put(TrackingEventParamKey.PRODUCT_ID, parseObject.getObjectId());
                    eventProperties.put(TrackingEventParamKey.PRODUCT_NAME, parseObject.getString("name"));
                    eventProperties.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(dialogPink.categoryId));
                    eventProperties.put(TrackingEventParamKey.CATEGORY_NAME, dialogPink.categoryName);
                    eventProperties.put(TrackingEventParamKey.RATING, String.valueOf(ratingInt));
                    eventProperties.put(TrackingEventParamKey.TEXT, descriptionReviewText);
                    TrackerHelper.trackEvent(dialogPink.getContext(), TrackingEvent.PRODUCT_REVIEW_SELLER_TO_BUYER_STARS, eventProperties);

                } else {
                    Toast.makeText(dialogPink.getContext(), "Houve um problema ao salvar o review", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Same message as when no buyer is chosen, so the user can't tell a fetch error
                // from a missing selection.
                Toast.makeText(dialogPink.getContext(), "Houve um problema ao salvar o review", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
