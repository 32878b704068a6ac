/*
 * Turns a Facebook profile JSON object into sign-up data. fromJSON reads the verified flag, id,
 * email and names, derives a short public name and a large profile picture URL, and passes them
 * all to the constructor. The friends list is the only mutable state, and it is attached later
 * through its setter. Three int constants, tagged with an IntDef annotation, name account
 * outcomes.
 */
package com.obmeza.android.models;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obmeza.android.utils.JsonTools;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class SignUpUserInfoFacebook extends SignUpUserInfo {
    private final String avatarUrl;
    private final boolean verified;
    /**
     * fromJSON puts these two strings on either side of the profile id to form the avatar URL.
     */
    public static final String FACEBOOK_URL_PREFIX = "http://graph.facebook.com/";
    public static final String LARGE_PICTURE_SUFFIX = "/picture?type=large";
    public final static String VERIFIED_FIELD = "verified";
    public final static String ID_FIELD = "id";
    public final static String EMAIL_FIELD = "email";
    public final static String FIRST_NAME_FIELD = "first_name";
    public final static String LAST_NAME_FIELD = "last_name";
    /**
     * Stays null until setFriendsList is called, because fromJSON never fills it.
     */
    private JSONArray friendsList = null;

    @FacebookAccountType
    public static final int DUPLICATE = 2;

    @FacebookAccountType
    public static final int ERROR = 3;

    @FacebookAccountType
    public static final int LOGIN = 1;

    /**
     * SOURCE retention keeps this annotation out of compiled classes. It only lets lint check that
     * an annotated int is one of DUPLICATE, ERROR or LOGIN.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DUPLICATE,ERROR,LOGIN})
    public @interface FacebookAccountType {}

    public SignUpUserInfoFacebook(String userEmail, String userNamePublic, String avatarUrl, boolean verified) {
        super(userEmail, userNamePublic);
        this.avatarUrl = avatarUrl;
        this.verified = verified;
    }

    @Nullable
    public static SignUpUserInfoFacebook fromJSON(@Nullable final JSONObject jsonObject) {
        if (jsonObject == null) {
            Timber.i("jsonObject is null");
            return null;
        }
        final boolean verified = JsonTools.getBooleanFromJsonObj(jsonObject, VERIFIED_FIELD);
        final String id = JsonTools.getStringForJsonObj(jsonObject, ID_FIELD);
        final String email = JsonTools.getStringForJsonObj(jsonObject, EMAIL_FIELD);
        final String firstName = JsonTools.getStringForJsonObj(jsonObject, FIRST_NAME_FIELD);
        final String lastName = JsonTools.getStringForJsonObj(jsonObject, LAST_NAME_FIELD);
        // Keeps the first name and only the upper-cased initial of the last name, so "Ana" and
        // "silva" give "Ana S.". An empty last name leaves "Ana " with a trailing space.
        final String publicName = firstName + " " + (TextUtils.isEmpty(lastName) ? "" : lastName.substring(0,1).toUpperCase(Locale.getDefault()) + ".");
        final String imageUri = FACEBOOK_URL_PREFIX + id + LARGE_PICTURE_SUFFIX;

        final SignUpUserInfoFacebook signUpUserInfoFacebook = new SignUpUserInfoFacebook(email, publicName, imageUri, verified);
        return signUpUserInfoFacebook;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isVerified() {
        return verified;
    }

    public JSONArray getFriendsList() {
        return friendsList;
    }

    public void setFriendsList(final JSONArray friends_list) {
        this.friendsList = friends_list;
    }
}
