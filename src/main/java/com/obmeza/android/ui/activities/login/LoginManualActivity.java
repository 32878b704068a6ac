/*
 * An email and password login screen. The login button or the keyboard Done action goes through
 * attemptLoginOrShowError, which checks connectivity before attemptLogin validates the fields and
 * passes a lower-cased username to login. login shows a loading dialog and calls Parse's
 * background login, and retries once with the first letter upper-cased when no user comes back. On
 * success setUser caches a Products record under "userCurrent", and onLoginSuccessFull tracks the
 * login, sets RESULT_OK, links the Parse installation to the user and finishes. Failures show
 * either an alert dialog or a toast.
 */
package com.obmeza.android.ui.activities.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.models.Products;
import com.obmeza.android.persistance.AppPreference;
import com.obmeza.android.persistance.HomeFilterPreference;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.ResultIntentBuilder;
import com.obmeza.android.utils.ConnectionDetector;
import com.obmeza.android.utils.DiskCache;
import com.obmeza.android.utils.UserHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Extends DrawableBasePublic, which supplies the shared helpers called here, such as
 * showProductListingActivity, createLoginIntent, onFacebookLoginRequested, getLoginType and
 * getProductId.
 */
public class LoginManualActivity extends DrawableBasePublic {

    // UI references.

    private EditText  etPassword;
    private EditText etUserName;


    //Connection detector
    private ConnectionDetector cd;

    /**
     * Written just before each login attempt and read right away, so it reflects connectivity at
     * the moment of the tap, not at screen creation.
     */
    private boolean isInternetPresent;
    private Toolbar toolbar;
    private AlertDialog errorAlertDialog;
    private TrackerHelper trackerHelper;
    private ResultIntentBuilder resultIntentBuilder;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_manual);

        // Toolbar setup is wrapped so that a missing toolbar or action bar does not stop the rest
        // of onCreate.
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_back_black);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle("entre usando seu email");
        }catch (Exception e){

        }

        trackerHelper = new TrackerHelper();
        resultIntentBuilder = new ResultIntentBuilder();



        cd = new ConnectionDetector(getApplicationContext());

        final TextView btnLoginIn = (TextView) findViewById(R.id.btnCreateAccount);
        final TextView btnForgetPass = (TextView) findViewById(R.id.recovery_password);
        etUserName = (EditText) findViewById(R.id.signin_email_form);
        etPassword = (EditText) findViewById(R.id.signin_password_form);

        // Returning true consumes every editor action, but only IME_ACTION_DONE starts a login.
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLoginOrShowError();
                }
                return true;
            }
        });

        View btnFacebook = findViewById(R.id.container_facebook);

        final  TextView tvManualSignUp = (TextView) findViewById(R.id.signup_manual);
        tvManualSignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(LoginManualActivity.this, SignInManualActivity.class);
                createLoginIntent(intent);

            }
        });

        // A registered user who is already logged in is sent to the product listing, but the
        // listeners below are still wired.
        if (UserHelper.isRegistered(ParseUser.getCurrentUser())) {
            showProductListingActivity();
        }

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onFacebookLoginRequested();
            }
        });

        btnLoginIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptLoginOrShowError();
            }
        });

        btnForgetPass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent(LoginManualActivity.this, ForgetPasswordActivity.class);
                startActivityForResult(in, 536);
            }
        });

        try {
            // The platform action bar title is looked up by name, and getIdentifier returns 0 when
            // no such id exists, so only a positive id is used.
            int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

            if (actionBarTitleId > 0) {
                TextView title = (TextView) findViewById(actionBarTitleId);
                if (title != null) {
                    title.setTextColor(getResources().getColor(R.color.obmeza_pink));
                }
            }
        }catch (Exception e) {}

        // This runs after the toolbar block above, so the pink icon replaces the black one set
        // there.
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            toolbar.setNavigationIcon(R.mipmap.ic_back_pink);

        }catch (Exception e){

        }
    }

    /**
     * Connectivity is checked first so that an offline tap shows the no-internet dialog instead of
     * starting a Parse call.
     */
    private void attemptLoginOrShowError() {

        isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent) {
            attemptLogin();
        } else {
            showAlertDialog(LoginManualActivity.this, getString(R.string.login_manual_dialog_no_internet_title),
                    getString(R.string.login_manual_dialog_no_internet_message));
        }
    }

    /**
     * The activity comes through a WeakReference because this runs from a background login
     * callback. If the reference is cleared the method does nothing, and the accessing dialog is
     * dismissed before the finishing check so it is not left open. A null ParseException counts as
     * success; otherwise the generic login error dialog is shown.
     */
    public void setUser(final WeakReference<LoginManualActivity> activityReference, ParseUser user, ParseException e, final String email) {

        LoginManualActivity hardActivity = activityReference.get();
        if(null == hardActivity) return;
        hardActivity.dismissUserAccessingDialog();
        if (hardActivity.isFinishing()) {
            return;
        }
        if (e == null) {
            String loginType = getLoginType();
            String productId = getProductId();
            // Builds the cached "current user" record. Each optional field below is inside the
            // try, so a bad value leaves the remaining fields unset but does not stop the login.
            // A missing avatar file only leaves the avatar unset.
            Products prods = new Products(user.getObjectId(), null, null, null, null, null, null, null, 0, null, 0, 0, null);
            try {
                prods.setUserId(user.getObjectId());
                prods.setCity(user.getString("city"));
                if (user.getParseFile("avatar") != null) {
                    prods.setAvatar(user.getParseFile("avatar").getUrl());
                }
                prods.setNameUser(user.getString("username_public"));
                if (user.get("reviewsRatingSeller") != null) {
                    prods.setReviewsUserRating(user.getDouble("reviewsRatingSeller"));
                }
            } catch (Exception e1) {
            }
            DiskCache cacheLogin = DiskCache.get(getApplicationContext());
            cacheLogin.put("userCurrent", prods);
            // The cache is written before onLoginSuccessFull finishes the activity, so the record
            // exists when the caller resumes.
            onLoginSuccessFull(hardActivity, user, email, loginType, productId);
        } else {
            showAlertDialog(hardActivity, getString(R.string.login_manual_dialog_error_title),
                    getString(R.string.login_manual_error_dialog_message));
        }
    }

    private void login(final String email, final String password, LoginManualActivity context) {

        final WeakReference<LoginManualActivity> activityReference =
                new WeakReference<LoginManualActivity>(context);
        final DialogLoading loading = new DialogLoading(this, R.style.MyDialogLoader);
        loading.show();
        ParseUser.logInInBackground(email, password, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                if (user != null) {
                    setUser(activityReference, user, e, email);
                    // The loading dialog is dismissed only after setUser has run.
                    loading.dismiss();
                } else {
                    // Retry with the first letter capitalized
                    String firstLetterInUpper = email.substring(0, 1).toUpperCase(Locale.ROOT) + email.substring(1, email.length());
                    try {
                        ParseUser.logInInBackground(firstLetterInUpper, password, new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {

                                if (user != null) {
                                    AppPreference appPreference = new AppPreference(LoginManualActivity.this);
                                    appPreference.setUserInstallation(user.getObjectId());

                                    HomeFilterPreference homeFilterPreference = new HomeFilterPreference(LoginManualActivity.this);
                                    homeFilterPreference.clear();

                                    setUser(activityReference, user, e, email);
                                    loading.dismiss();
                                } else {
                                    loading.dismiss();
                                    Toast.makeText(getApplicationContext(), "Usuário ou senha incorretos", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (Exception e1) {
                        loading.dismiss();
                        Toast.makeText(getApplicationContext(), "Usuário ou senha incorretos", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }


    /**
     * Tracking runs before notifySuccessToCallingActivity because that method finishes the
     * activity.
     */
    private void onLoginSuccessFull(LoginManualActivity hardActivity, ParseUser user, String email, String loginType, String productId) {

        trackEmailLogin(hardActivity, user, email, loginType);
        notifySuccessToCallingActivity(loginType, productId);
    }


    /**
     * setResult comes before finish so that the caller receives RESULT_OK and the built intent.
     * The installation save runs in the background, and finish does not wait for it.
     */
    private void notifySuccessToCallingActivity(@Nullable String loginType, @Nullable String productId) {
        setResult(Activity.RESULT_OK, resultIntentBuilder.build(loginType, productId));
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        installation.saveInBackground();
        finish();
    }


    /**
     * The tracker user id is set only for registered users. A dummy user is logged as
     * DUMMY_LOGIN_EMAIL and every other user as LOGIN_EMAIL, both with the login type as a
     * parameter.
     */
    private void trackEmailLogin(Context context, ParseUser user, String email, String loginType) {
        if (UserHelper.isRegistered(user)) {
            TrackerHelper.setUserId(this, user.getObjectId());
        }
        if (user != null && !TextUtils.isEmpty(user.getUsername())) {
        }

        if (UserHelper.isUserDummy(user)) {
            trackerHelper.trackEvent(context, TrackingEvent.DUMMY_LOGIN_EMAIL,
                    TrackingEventParamKey.LOGIN_TYPE, loginType, null);
        } else {
            trackerHelper.trackEvent(context, TrackingEvent.LOGIN_EMAIL,
                    TrackingEventParamKey.LOGIN_TYPE, loginType, null);
        }
    }

    /**
     * The password is checked before the username, so when both fail the focus ends on the
     * username field. Example: an empty username and the password "abc" flag both fields, because
     * "abc" is under the 4-character minimum, and the username field gets focus. No request is
     * sent while any error is set.
     */
    public void attemptLogin() {

        // Reset errors.
        clearErrors();

        // Store values at the time of the login attempt.
        String username = etUserName.getText().toString();
        String password = etPassword.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.error_field_required));
            focusView = etPassword;
            cancel = true;
        } else if (password.length() < 4) {
            etPassword.setError(getString(R.string.login_error_invalid_password, 4));
            focusView = etPassword;
            cancel = true;
        }
        if (TextUtils.isEmpty(username)) {
            etUserName.setError(getString(R.string.error_field_required));
            focusView = etUserName;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Lower-cased with Locale.ROOT before sending, so "Maria" is sent as "maria";
            // the capitalised retry in login depends on this.
            login(username.toLowerCase(Locale.ROOT), password, this);
        }
    }


    private void clearErrors() {
        etUserName.setError(null);
        etPassword.setError(null);
    }

    /**
     * Nothing is shown once the activity is finishing. Each call replaces errorAlertDialog, and
     * the empty OK listener relies on AlertDialog's default dismiss on button click.
     */
    public void showAlertDialog(@NonNull Context context, @Nullable String title,
                                @Nullable String message) {

        if (isFinishing()) {
            return;
        }

        errorAlertDialog = new AlertDialog.Builder(context).create();
        errorAlertDialog.setTitle(title);
        errorAlertDialog.setMessage(message);
        errorAlertDialog.setIcon(R.drawable.fail);
        errorAlertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        errorAlertDialog.show();
    }

}
