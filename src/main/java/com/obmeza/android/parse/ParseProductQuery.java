/*
 * Fetches one object of the Parse "Products" class by its id in the background and reports the
 * outcome to one registered listener. execute hands this instance to getInBackground as the
 * GetCallback, so the SDK later calls done, which routes a result or an exception to the listener.
 * mCallback is read only when the result arrives, so a listener registered after execute but
 * before completion still gets it.
 */
package com.obmeza.android.parse;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.obmeza.android.utils.Logging;

public class ParseProductQuery implements GetCallback<ParseObject> {

    public static final String CLASS_NAME = "Products";
    /**
     * Null until registerCallback runs; when null, results are dropped and failures are only
     * logged.
     */
    private ParseProductCallback mCallback;

    @Override
    public void done(ParseObject object, ParseException e) {
        if(e == null) {
            if(mCallback != null) {
                mCallback.onProductFound(object);
            }
        } else {
            Log.d(Logging.TAG_PARSE_SDK,"parse product error: " + e.getMessage());

            if(mCallback != null) {
                mCallback.onProductQueryFailed();
            }
        }
    }

    public void registerCallback(@Nullable final ParseProductCallback callback) {
        mCallback = callback;
    }

    public void execute(String productId) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_NAME);
        query.getInBackground(productId, this);
    }

    public interface ParseProductCallback {
        void onProductFound(@NonNull final ParseObject product);
        void onProductQueryFailed();
    }
}
