/*
 * A sign-up screen that collects a name, an email, a password and an avatar chosen through
 * SignInImageAcquision. The create button or the keyboard Done action goes through
 * createOrShowError, which checks connectivity and then calls createAccount. createAccount
 * validates every input, reads the cached address and launches a SignUpTask. The public methods
 * onSignUpError, signupDidSucceedWithEmail and showSingUpProgressDialog report progress and
 * outcome: failure re-enables the button with a toast, and success tracks the sign-up and finishes
 * with RESULT_OK.
 */
package com.obmeza.android.ui.activities.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.SignInImageAcquision;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.LetgoAddress;
import com.obmeza.android.models.SignUpUserInfoBitmap;
import com.obmeza.android.tasks.SignUpTask;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.ResultIntentBuilder;
import com.obmeza.android.utils.ConnectionDetector;
import com.obmeza.android.utils.UserHelper;
import com.obmeza.android.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * The activity is the single click listener for its views, and onClick dispatches on the view id.
 */
public class SignInManualActivity extends DrawableBasePublic implements View.OnClickListener {


    // UI references.
    private EditText signin_full_name_form;
    private EditText signin_email_form;
    private EditText signin_password_form;
    private TextView mCreateAccountButton;
    private LinearLayout btnFacebook;


    //SignIn picture
    private ViewSwitcher userAvatarViewSwitcher;
    private ImageView avatarImageView;
    /**
     * This helper owns the avatar picking flow and its dialog. onActivityResult, onStop and
     * onDestroy all go through it, so it must exist before any of them runs.
     */
    private SignInImageAcquision imageAcquisitionDelegate;


    //Connection detector
    private ConnectionDetector cd;
    /**
     * Refreshed on each create attempt, just before it is read.
     */
    private Boolean isInternetPresent = false;
    private TextView sign_in_launcher;
    private Toolbar toolbar;
    /**
     * Hold the values from the latest create attempt; the email is stored lower-cased.
     */
    private String fName, fEmail, fPassword;
    private AddressCache addressCache;

    private AlertDialog errorMessageAlert;
    private ResultIntentBuilder resultIntentBuilder;



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sing_in_manual);
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle("cadastre-se");
        }catch (Exception e){

        }
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A registered user who is already logged in is sent to the product listing, but the
        // screen is still set up below.
        if (UserHelper.isRegistered(ParseUser.getCurrentUser())) {
            showProductListingActivity();
        }

        addressCache = new PrefsAddressCache(this, new AddressMapper());
        cd = new ConnectionDetector(getApplicationContext());

        getViewElements();
        setEvents();

        // Built after getViewElements because it needs the switcher and the image view found
        // there.
        imageAcquisitionDelegate = new SignInImageAcquision(this, userAvatarViewSwitcher, avatarImageView);
        trackerHelper = new TrackerHelper();
    }


    /**
     * The open dialogs are handed to Utils.dismissDialogIfNeeded when the activity stops, and
     * again in onDestroy below.
     */
    @Override protected void onStop() {
        super.onStop();
        dismissUserAccessingDialog();
        Utils.dismissDialogIfNeeded(imageAcquisitionDelegate.getImageAcquisitionDialog());
        Utils.dismissDialogIfNeeded(errorMessageAlert);
    }

    @Override protected void onDestroy() {
        Utils.dismissDialogIfNeeded(imageAcquisitionDelegate.getImageAcquisitionDialog());
        Utils.dismissDialogIfNeeded(errorMessageAlert);
        super.onDestroy();
    }

    private void setEvents() {
        mCreateAccountButton.setOnClickListener(this);
        userAvatarViewSwitcher.setOnClickListener(this);
        avatarImageView.setOnClickListener(this);
        signin_full_name_form.setOnClickListener(this);
        signin_email_form.setOnClickListener(this);
        signin_password_form.setOnClickListener(this);

        // Returning true consumes every editor action, but only IME_ACTION_DONE triggers account
        // creation.
        signin_password_form.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    createOrShowError();
                }
                return true;
            }
        });

        sign_in_launcher.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);
    }

    private void getViewElements() {

        avatarImageView = (ImageView) findViewById(R.id.user_avatar_image);
        signin_full_name_form = (EditText) findViewById(R.id.signin_full_name_form);
        signin_email_form = (EditText) findViewById(R.id.signin_email_form);
        signin_password_form = (EditText) findViewById(R.id.signin_password_form);
        // This hint is set in code, after the layout has been inflated.
        signin_password_form.setHint("digite uma senha");
        btnFacebook = (LinearLayout) findViewById(R.id.btnFacebook);
        mCreateAccountButton = (TextView) findViewById(R.id.btnCreateAccount);

        sign_in_launcher = (TextView) findViewById(R.id.sign_in_launcher);

        userAvatarViewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);

    }

    private void clearErrors() {
        signin_full_name_form.setError(null);
        signin_email_form.setError(null);
        signin_password_form.setError(null);
    }

    /**
     * The create button is disabled first so that repeated taps cannot start a second task. It is
     * re-enabled on a validation failure or in onSignUpError. The checks run in the order avatar,
     * password, email, name, and each failure overwrites focusView, so the last one to fail gets
     * focus. A missing avatar only shows a toast and focuses the switcher.
     */
    private void createAccount() {
        mCreateAccountButton.setEnabled(false);

        // Reset errors.
        clearErrors();
        boolean cancel = false;
        View focusView = null;
        fName = signin_full_name_form.getText().toString();
        fEmail = signin_email_form.getText().toString();
        // toLowerCase(Locale.ROOT) keeps the result independent of the device locale; the address
        // pattern check below runs on this lower-cased value.
        fEmail = fEmail.toLowerCase(Locale.ROOT);
        fPassword = signin_password_form.getText().toString();
        Bitmap userAvatar = imageAcquisitionDelegate.getAvatarBitmap();

        if (userAvatar == null) {
            Toast.makeText(this, "a gente precisa de uma imagem para o seu perfil", Toast.LENGTH_SHORT).show();

            focusView = userAvatarViewSwitcher;
            cancel = true;
        }
        if (TextUtils.isEmpty(fPassword)) {
            signin_password_form.setError(getString(R.string.error_field_required));
            focusView = signin_password_form;
            cancel = true;
        } else if (fPassword.length() < 4) {
            signin_password_form.setError(getString(R.string.login_error_invalid_password, 4));
            focusView = signin_password_form;
            cancel = true;
        }

        if (TextUtils.isEmpty(fEmail)) {
            signin_email_form.setError(getString(R.string.error_field_required));
            focusView = signin_email_form;
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(fEmail).matches()) {
            signin_email_form.setError(getString(R.string.login_error_invalid_email));
            focusView = signin_email_form;
            cancel = true;
        }

        if (TextUtils.isEmpty(fName)) {
            signin_full_name_form.setError(getString(R.string.error_field_required));
            focusView = signin_full_name_form;
            cancel = true;
        }
        // This runs even after the empty check. Example: an empty name has length 0, which is
        // under 2, so the "required" error is replaced by the invalid-name error.
        if (fName.length() < 2) {
            signin_full_name_form.setError(getString(R.string.sign_up_error_invalid_name, 2));
            focusView = signin_full_name_form;
            cancel = true;
        }


        if (cancel) {
            mCreateAccountButton.setEnabled(true);
            focusView.requestFocus();
        } else {
            // The address is read from the preferences-backed cache only after every check has
            // passed.
            final LetgoAddress address = addressCache.restoreAddress();
            startSignUpTask(new SignUpUserInfoBitmap(fEmail, fPassword, fName, userAvatar),
                    address);
        }
    }

    /**
     * Creates a task for signing up, and launches it
     *
     * @param userInfo                 the user information
     * @param address
     */
    private void startSignUpTask(SignUpUserInfoBitmap userInfo, LetgoAddress address ) {
        final SignUpTask task = new SignUpTask(this, userInfo, address);
        // execute launches the task, and it was given this activity as its first argument.
        task.execute();
    }

    /**
     * Task of signing up did fail
     */
    public void onSignUpError() {
        // Re-enables the create button and always shows the email-in-use message, whatever the
        // cause of the failure.
        mCreateAccountButton.setEnabled(true);
        Toast.makeText(getApplicationContext(),
                R.string.sign_up_error_email_in_use,
                Toast.LENGTH_SHORT).show();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the avatar delegate; no request code is checked here.
        imageAcquisitionDelegate.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(final View v) {

        if (v.getId() == R.id.btnFacebook) {
            onFacebookLoginRequested();
        } else if (v.getId() == R.id.sign_in_launcher) {
            onLoginButtonTap();
        } else if (v.getId() == R.id.user_avatar_image || v.getId() == R.id.viewSwitcher) {
            imageAcquisitionDelegate.showImageSelectionDialog();
        } else if (v.getId() == R.id.signin_full_name_form) {
            // Tapping a field turns its hint gray; no other state changes.
            signin_full_name_form.setHintTextColor(getResources().getColor(R.color.gray));

        } else if (v.getId() == R.id.signin_email_form) {
            signin_email_form.setHintTextColor(getResources().getColor(R.color.gray));

        } else if (v.getId() == R.id.signin_password_form) {
            signin_password_form.setHintTextColor(getResources().getColor(R.color.gray));

        } else if (v.getId() == R.id.btnCreateAccount) {
            this.createOrShowError();
        }
    }

    private void onLoginButtonTap() {
        Intent intent = new Intent(SignInManualActivity.this, LoginManualActivity.class);
        createLoginIntent(intent);

    }


    private void createOrShowError() {
        // Offline taps show the no-internet dialog and never reach validation.
        isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent) {
            createAccount();
        } else {
            showAlertDialog(getString(R.string.no_internet_error_dialog_title),
                    getString(R.string.no_internet_error_dialog_message));
        }
    }

    /**
     * Each call replaces errorMessageAlert, so onStop and onDestroy dismiss the most recent alert.
     */
    public void showAlertDialog(String title, String message) {
        errorMessageAlert = new AlertDialog.Builder(this).create();
        errorMessageAlert.setTitle(title);
        errorMessageAlert.setMessage(message);
        errorMessageAlert.setIcon(R.drawable.fail);
        errorMessageAlert.setButton(getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        errorMessageAlert.show();
    }


    /**
     * The login type and product id are read before tracking so that the same values go to the
     * tracker and into the result intent.
     */
    public void signupDidSucceedWithEmail(String email) {
        String loginType = getLoginType();
        String productId = getProductId();

        trackSignUp(email, loginType);
        notifySuccessToCallingActivity(loginType, productId);
    }


    private void trackSignUp(String email, String loginType) {
        // Nothing is tracked for an empty email. A dummy address is logged as DUMMY_SIGNUP_EMAIL
        // and any other address as SIGNUP_EMAIL, and both events carry the email as an extra
        // parameter.
        if(!TextUtils.isEmpty(email)) {
            if (UserHelper.isUserDummyByEmail(email)) {
                trackerHelper.trackEvent(this, TrackingEvent.DUMMY_SIGNUP_EMAIL,
                        TrackingEventParamKey.LOGIN_TYPE, loginType, buildExtraTrackingParams(email));

            } else {
                trackerHelper.trackEvent(this, TrackingEvent.SIGNUP_EMAIL,
                        TrackingEventParamKey.LOGIN_TYPE, loginType, buildExtraTrackingParams(email));
            }
        }
    }


    private void notifySuccessToCallingActivity(@Nullable String loginType, @Nullable String productId) {
        // A new builder is created on each success. The result is set before finish so that the
        // caller receives it.
        resultIntentBuilder = new ResultIntentBuilder();
        final Intent builtIntent = resultIntentBuilder.build(loginType, productId);
        Timber.d("intent action : %s", builtIntent.getAction());
        setResult(Activity.RESULT_OK, builtIntent);
        finish();
    }


    /**
     * Returns a new map on each call, holding only the USER_EMAIL entry.
     */
    Map<TrackingEventParamKey, String> buildExtraTrackingParams(String email) {
        Map<TrackingEventParamKey, String> result = new HashMap<TrackingEventParamKey, String>();
        result.put(TrackingEventParamKey.USER_EMAIL, email);
        return result;
    }


    public void showSingUpProgressDialog() {
        // Shows the shared identification progress dialog with the signing-in text; this dialog is
        // the one dismissed in onStop.
        showUserIdentificationProgressDialog(R.string.login_manual_progress_signing_in);
    }
}
