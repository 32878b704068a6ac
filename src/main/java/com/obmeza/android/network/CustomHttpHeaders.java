/*
 * Names the headers that every request carries and writes them, with fixed or current-user values,
 * onto an AsyncHttpClient. The user id goes in on each call, and a session token is added only
 * when UserHelper reports the current Parse user as registered.
 */
package com.obmeza.android.network;

import com.loopj.android.http.AsyncHttpClient;
import com.parse.ParseUser;
import com.obmeza.android.utils.UserHelper;

public final class CustomHttpHeaders {
    public static final String AUTHORIZATION = "Authorization";
    public static final String APP_VERSION = "AppVersion";
    public static final String PLATFORM = "Platform";
    public static final String SESSION_TOKEN = "SessionToken";
    public static final String USER_ID = "UserId";

    private CustomHttpHeaders() {
    }

    /**
     * HttpRequestManager calls this before each request, so the user headers reflect whoever is
     * the current Parse user at that moment.
     */
    public static void addRequiredHeaders(AsyncHttpClient client, String appVersionName) {
        client.addHeader(AUTHORIZATION, CustomHttpHeaders.VALUES.VALUE_AUTHORIZATION);
        client.addHeader(APP_VERSION, appVersionName);
        client.addHeader(PLATFORM, CustomHttpHeaders.VALUES.VALUE_PLATFORM);

        final ParseUser currentUser = ParseUser.getCurrentUser();
        client.addHeader(USER_ID, currentUser.getObjectId());
        if (UserHelper.isRegistered(currentUser)) {
            // Any exception while reading the token is swallowed, and this call then adds no
            // SessionToken header.
            try {
                client.addHeader(SESSION_TOKEN, currentUser.getSessionToken());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Constant values sent in the Authorization and Platform headers.
     */
    public interface VALUES {
        String VALUE_AUTHORIZATION = "YOUR_AUTHORIZATION_KEY";
        String VALUE_PLATFORM = "android";
    }
}
