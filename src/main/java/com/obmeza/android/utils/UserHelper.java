package com.obmeza.android.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class UserHelper {

    /**
     * Source-only annotation restricting values to the two user-type constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({USER_TYPE_DUMMY, UserHelper.USER_TYPE_REAL})
    public @interface UserType {

    }

    /**
     * Dummy accounts are identified only by this prefix, compared case-insensitively.
     */
    private static final String FAKE_USER_PREFIX = "usercontent";

    public static final String USER_TYPE_DUMMY = "dummy";
    public static final String USER_TYPE_REAL = "real";

    /**
     * Finds whether the user is not a real user or not.
     *
     * @param aUser Parseuser for the corresponding user.
     * @return True/false based on whether the user is a dummy.
     */
    public static boolean isUserDummy(@Nullable ParseUser aUser) {
        // A null user or an empty username counts as real.
        boolean stat = false;
        if (aUser != null) {
            String userName = aUser.getUsername();
            if (!TextUtils.isEmpty(userName))
                stat = userName.toLowerCase(Locale.US).startsWith(FAKE_USER_PREFIX);
        }
        return stat;
    }

    /**
     * Finds whether the user is not a real user or not.
     *
     * @param emailId Email of the user.
     * @return True/false based on whether the user is a dummy.
     */
    public static boolean isUserDummyByEmail(@Nullable String emailId){
        boolean stat = false;

        // Null or empty email counts as real.
        if(!TextUtils.isEmpty(emailId)){
           stat = emailId.toLowerCase(Locale.US).startsWith(FAKE_USER_PREFIX);
        }

        return  stat;
    }


    /**
     * Returns whether the user is a dummy or not.
     *
     * @param aUser User.
     * @return The user type.
     */
    @UserType
    public String getUserType(@NonNull ParseUser aUser) {

        // Same prefix rule as isUserDummy, but an instance method with a non-null user.
        String userName = aUser.getUsername();

        if (!TextUtils.isEmpty(userName)
                && userName.toLowerCase(Locale.US).startsWith(FAKE_USER_PREFIX)) {
            return USER_TYPE_DUMMY;
        } else {
            return USER_TYPE_REAL;

        }
    }

    /**
     * Finds whether the user is a registered or non registered user.
     *
     * @param parseUser User for which the value has to be found.
     * @return tRUE/FALSE based on existence.
     */
    public static boolean isRegistered(@Nullable ParseUser parseUser) {
        // Null and anonymous-linked users are both treated as unregistered.
        return !(parseUser == null || ParseAnonymousUtils.isLinked(parseUser));
    }
}
