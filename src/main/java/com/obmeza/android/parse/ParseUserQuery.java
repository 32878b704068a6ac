/*
 * Looks up a Parse user by object id, either asynchronously through a registered listener or
 * synchronously through the static get. The asynchronous path passes this instance to
 * getInBackground, so done later delivers the user or the failure to whichever listener is
 * registered at that moment.
 */
package com.obmeza.android.parse;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obmeza.android.utils.Logging;

public class ParseUserQuery implements GetCallback<ParseUser>{

    private ParseUserCallback mCallback;

    @Override
    public void done(ParseUser object, ParseException e) {
        if(e == null) {
            if(mCallback != null) {
                mCallback.onUserFound(object);
            }
        } else {
            Log.d(Logging.TAG_PARSE_SDK,"parse user error: " + e.getMessage());
            if(mCallback != null) {
                mCallback.onUserQueryFailed();
            }
        }
    }

    public void registerCallback(@Nullable final ParseUserCallback callback) {
        mCallback = callback;
    }

    public void execute(String userId) {
        // A null id fails at once through the listener without starting a query, so callers see
        // the same failure path as a server error.
        if (userId == null) {
            if (mCallback != null) {
                mCallback.onUserQueryFailed();
            }
        } else {
            ParseQuery<ParseUser> query = ParseQuery.getUserQuery();
            query.getInBackground(userId, this);
        }
    }

    /**
     * get blocks on the network, hence the worker-thread annotation; any ParseException is logged
     * and becomes a null return, the same value as when nothing is found.
     */
    @Nullable
    @WorkerThread
    public static ParseUser get(String userId) {
        ParseQuery<ParseUser> query = ParseQuery.getUserQuery();
        ParseUser user = null;
        try {
            user = query.get(userId);
        } catch (ParseException e) {
            Log.e(Logging.TAG_PARSE_SDK, "parse user error: " + e.getMessage(), e);
        }
        return user;
    }

    public interface ParseUserCallback {
        void onUserFound(@NonNull final ParseUser user);
        void onUserQueryFailed();
    }
}
