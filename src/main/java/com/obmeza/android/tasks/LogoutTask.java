/*
 * Logs the current user out on a background thread and reports progress through the event bus.
 * onPreExecute posts a started event. doInBackground records the login type on the user, saves it
 * and logs out of Parse and Facebook. It then enables an automatic user. onPostExecute posts an
 * ended event and then notifies the callback if one was given and is still reachable.
 */
package com.obmeza.android.tasks;

import android.os.AsyncTask;

import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.LoggingOutEndedEvent;
import com.obmeza.android.events.LoggingOutStartedEvent;
import com.obmeza.android.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Logout tasks that is used to disconnect the current user from both
 * Parse and Facebook.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {

    /**
     * The weak reference lets the callback be collected while the task runs; it stays null when
     * the no-argument constructor is used.
     */
    private WeakReference<LogoutCallback> mCallbackReference;

    public LogoutTask() {

    }

    public LogoutTask(final LogoutCallback callback) {
        mCallbackReference = new WeakReference<>(callback);
    }

    @Override
    protected void onPreExecute() {
        BusProvider.getInstance().post(new LoggingOutStartedEvent());
    }

    @Override
    protected Void doInBackground(Void... params) {
        logoutParseAndFacebook();
        return null;
    }

    //----------------------------------------------
    // NON ASYNC METHODS
    //----------------------------------------------

    private void logoutParseAndFacebook() {
        ParseUser currentParseUser = ParseUser.getCurrentUser();

        // Remember how the user logged in: 1 for Facebook, 0 otherwise
        if (ParseFacebookUtils.isLinked(currentParseUser)) {
            currentParseUser.put("loginType", 1);
        } else {
            currentParseUser.put("loginType", 0);
        }
        try {
            // The login type is saved while the user is still current; a failed save is only
            // printed and the logout goes on.
            currentParseUser.save();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ParseUser.logOut();
        Utils.logoutFacebook();

        // Runs last, after both logouts have been issued.
        Utils.enableAndSaveAutomaticUser();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        BusProvider.getInstance().post(new LoggingOutEndedEvent());
        // Both checks are needed: the reference is null without a callback, and get() returns null
        // once the callback has been collected.
        if (mCallbackReference != null) {
            LogoutCallback callback = mCallbackReference.get();
            if (callback != null) {
                callback.onUserLoggedOut();
            }
        }
    }

    public interface LogoutCallback {

        /**
         * When called it will indicate that the user has been logout
         */
        public void onUserLoggedOut();
    }
}
