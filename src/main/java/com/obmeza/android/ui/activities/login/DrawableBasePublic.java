/*
 * Gives the login and sign-up screens their shared steps, which subclasses start by calling
 * createLoginIntent or onFacebookLoginRequested. The Facebook path runs in three steps: the Parse
 * Facebook login, then for a new user a Graph "me" request and a save of the user, then
 * onFacebookLoginSucceeded, which tracks the login, posts FacebookLoginFinished on the bus and
 * ends the screen. At most one progress dialog is kept, in userAccessingDialog. onActivityResult
 * serves two jobs: it hands every result to ParseFacebookUtils, and it passes on a successful
 * result from the other login screen.
 */
package com.obmeza.android.ui.activities.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.obmeza.android.R;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.FacebookLoginFinished;
import com.obmeza.android.events.FacebookUpdateUserDataEnded;
import com.obmeza.android.models.SignUpUserInfoFacebook;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.ui.activities.ResultIntentBuilder;
import com.obmeza.android.utils.Constants;
import com.obmeza.android.utils.ParseUserConstants;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Base of the e-mail login and sign-up screens: the login type and product id the login was asked
 * for with ("login_type", "product_id"), passing them on to the other login screen, the progress
 * dialog, and the login with Facebook. A successful login ends the screen with RESULT_OK and the
 * intent of ResultIntentBuilder.
 */
public abstract class DrawableBasePublic extends AppCompatActivity {

    /**
     * These are the profile fields asked of the Graph "me" request;
     * SignUpUserInfoFacebook.fromJSON reads the reply.
     */
    private static final String FACEBOOK_PROFILE_FIELDS = "id,email,first_name,last_name,verified";

    protected TrackerHelper trackerHelper = new TrackerHelper();

    /**
     * Null whenever no dialog is shown. It is replaced by showUserIdentificationProgressDialog and
     * cleared by dismissUserAccessingDialog.
     */
    private ProgressDialog userAccessingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    protected String getLoginType() {
        // Null when the starting intent carried no login type; createLoginIntent and the result
        // intent then pass that null on.
        return getIntent().getStringExtra(Constants.BUNDLE_KEY_LOGIN_TYPE);
    }

    @Nullable
    protected String getProductId() {
        return getIntent().getStringExtra(Constants.BUNDLE_KEY_PRODUCT_ID);
    }

    /**
     * Opens another login screen with the same login type and product id; its result is passed on
     * by onActivityResult.
     */
    protected void createLoginIntent(Intent intent) {
        intent.putExtra(Constants.BUNDLE_KEY_LOGIN_TYPE, getLoginType());
        intent.putExtra(Constants.BUNDLE_KEY_PRODUCT_ID, getProductId());
        // The result comes back to onActivityResult under this request code, where RESULT_OK also
        // ends this screen.
        startActivityForResult(intent, Constants.REQUEST_CODE_LOGIN);
    }

    /**
     * For a user who is already registered: goes to the product list instead.
     */
    protected void showProductListingActivity() {
        final Intent intent = new Intent(this, ProductListingActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a product list already in the task is brought forward:
        // the screens above it close, and it gets the intent instead of a second copy being made.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    protected void showUserIdentificationProgressDialog(int messageResId) {
        // Any earlier dialog is closed first, so two calls in a row don't leave a dialog showing
        // without a reference to close it.
        dismissUserAccessingDialog();
        // No dialog is built for a finishing activity, since showing one there can leak its
        // window.
        if (isFinishing()) {
            return;
        }
        userAccessingDialog = new ProgressDialog(this);
        userAccessingDialog.setMessage(getString(messageResId));
        userAccessingDialog.setIndeterminate(true);
        // The user can't back out while the login runs; only dismissUserAccessingDialog closes it.
        userAccessingDialog.setCancelable(false);
        userAccessingDialog.show();
    }

    public void dismissUserAccessingDialog() {
        if (userAccessingDialog != null && userAccessingDialog.isShowing()) {
            userAccessingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so later checks see no dialog.
        userAccessingDialog = null;
    }

    /**
     * Logs in (or signs up) with Facebook. A new user gets the public name and e-mail of the
     * Facebook profile before the screen reports the login.
     */
    protected void onFacebookLoginRequested() {
        showUserIdentificationProgressDialog(R.string.login_facebook_progress);
        ParseFacebookUtils.logInWithReadPermissionsInBackground(this, ParseUserConstants.PERMISSIONS, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                // A null user with an exception counts as a failed login and shows a toast. A null
                // user without one is taken as a cancel and only logged.
                if (user == null) {
                    dismissUserAccessingDialog();
                    if (e != null) {
                        Timber.e(e, "Facebook login failed");
                        Toast.makeText(DrawableBasePublic.this, R.string.login_facebook_error, Toast.LENGTH_LONG).show();
                    } else {
                        Timber.i("Facebook login cancelled");
                    }
                } else if (user.isNew()) {
                    updateUserWithFacebookProfile(user);
                } else {
                    onFacebookLoginSucceeded(user);
                }
            }
        });
    }

    private void updateUserWithFacebookProfile(final ParseUser user) {
        // Uses the access token left by the Parse Facebook login and asks only for
        // FACEBOOK_PROFILE_FIELDS (set below, before executeAsync).
        final GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        final SignUpUserInfoFacebook profile = SignUpUserInfoFacebook.fromJSON(object);
                        // An unreadable profile does not stop the login: the bus reports false and
                        // the user goes on without profile data.
                        if (profile == null) {
                            BusProvider.getInstance().post(new FacebookUpdateUserDataEnded(false));
                            onFacebookLoginSucceeded(user);
                            return;
                        }
                        user.put(ParseUserConstants.USERNAME_PUBLIC_PARSE, profile.getUserNamePublic());
                        // Without an e-mail in the profile, the user keeps whatever e-mail it
                        // already had.
                        if (profile.getUserEmail() != null) {
                            user.setEmail(profile.getUserEmail());
                        }
                        user.put(ParseUserConstants.LOGIN_TYPE, "facebook");
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    Timber.e(e, "Saving the Facebook profile failed");
                                }
                                // The event is true only when the save worked, but the login goes
                                // on in both cases.
                                BusProvider.getInstance().post(new FacebookUpdateUserDataEnded(e == null));
                                onFacebookLoginSucceeded(user);
                            }
                        });
                    }
                });
        final Bundle parameters = new Bundle();
        parameters.putString("fields", FACEBOOK_PROFILE_FIELDS);
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void onFacebookLoginSucceeded(ParseUser user) {
        dismissUserAccessingDialog();
        trackerHelper.trackEvent(this, TrackingEvent.LOGIN_FB, TrackingEventParamKey.LOGIN_TYPE, getLoginType(), null);
        TrackerHelper.setUserId(this, user.getObjectId());
        BusProvider.getInstance().post(new FacebookLoginFinished());
        // The callback can arrive after the screen began to finish; then no result is set.
        if (!isFinishing()) {
            setResult(RESULT_OK, new ResultIntentBuilder().build(getLoginType(), getProductId()));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to ParseFacebookUtils, because the Facebook login started in
        // onFacebookLoginRequested needs it to complete.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        // The other login screen opened by createLoginIntent logged the user in: this one ends
        // with the same result.
        if (requestCode == Constants.REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            // The data intent is passed on unchanged, so this screen's caller gets the result the
            // other screen built.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the activity goes, so its window is not leaked.
        dismissUserAccessingDialog();
        super.onDestroy();
    }
}
