package com.obmeza.android.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obmeza.android.models.LetgoAddress;
import com.obmeza.android.models.SignUpUserInfoBitmap;
import com.obmeza.android.ui.activities.login.SignInManualActivity;
import com.obmeza.android.utils.ParseHandler;
import com.obmeza.android.utils.ParseUserConstants;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Signs a new user up on Parse with email and password, public name and avatar, then stores the
 * address the device was located at on the new user. The result goes back to the sign-up screen.
 */
public class SignUpTask extends AsyncTask<Void, Void, Boolean> {

    private static final String AVATAR_FILE_NAME = "avatar.jpg";
    /**
     * Login type of an email account; Facebook accounts have 1 (see LogoutTask).
     */
    private static final int LOGIN_TYPE_EMAIL = 0;

    /**
     * A weak reference, so a sign-up still running does not keep a closed screen alive.
     */
    private final WeakReference<SignInManualActivity> activityReference;
    private final SignUpUserInfoBitmap userInfo;
    @Nullable
    private final LetgoAddress address;

    public SignUpTask(@NonNull SignInManualActivity activity, @NonNull SignUpUserInfoBitmap userInfo,
                      @Nullable LetgoAddress address) {
        this.activityReference = new WeakReference<SignInManualActivity>(activity);
        this.userInfo = userInfo;
        this.address = address;
    }

    @Override
    protected void onPreExecute() {
        SignInManualActivity activity = activityReference.get();
        if (activity != null) {
            activity.showSingUpProgressDialog();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ParseUser user = new ParseUser();
            // The email is the username, as LoginManualActivity logs in with it.
            user.setUsername(userInfo.getUserEmail());
            user.setEmail(userInfo.getUserEmail());
            user.setPassword(userInfo.getUserPassword());
            user.put(ParseUserConstants.USERNAME_PUBLIC_PARSE, userInfo.getUserNamePublic());
            user.put(ParseUserConstants.LOGIN_TYPE, LOGIN_TYPE_EMAIL);

            ParseFile avatar = createAvatarFile(userInfo.getUserAvatar());
            if (avatar != null) {
                avatar.save();
                user.put(ParseUserConstants.USER_AVATAR_PARSE_FIELD, avatar);
            }
            user.put(ParseUserConstants.PROCESSED, false);
            // When the current user is the automatic anonymous one, Parse turns that user into
            // this registered one, so what was stored on it is kept.
            user.signUp();
        } catch (ParseException e) {
            Timber.e(e, "Sign up failed for %s", userInfo.getUserEmail());
            return false;
        }

        ParseUser signedUpUser = ParseUser.getCurrentUser();
        if (address != null && address.getPoint() != null) {
            ParseHandler.setUserLocation(address);
        }
        ParseHandler.setUserInstallationDetails(signedUpUser, ParseInstallation.getCurrentInstallation());
        return true;
    }

    @Nullable
    private ParseFile createAvatarFile(@Nullable Bitmap avatar) {
        if (avatar == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        avatar.compress(Bitmap.CompressFormat.JPEG, ParseUserConstants.COMPRESSION_QUALITY, bytes);
        return new ParseFile(AVATAR_FILE_NAME, bytes.toByteArray());
    }

    @Override
    protected void onPostExecute(Boolean success) {
        SignInManualActivity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (success) {
            activity.signupDidSucceedWithEmail(userInfo.getUserEmail());
        } else {
            activity.dismissUserAccessingDialog();
            activity.onSignUpError();
        }
    }
}
