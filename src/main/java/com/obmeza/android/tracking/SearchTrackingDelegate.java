/*
 * Records the start and completion of a search. Both methods skip null users, build extras with
 * buildExtras, choose the DUMMY_ event when UserHelper.isUserDummy reports the user as such, and
 * send through trackOnAmplitudeAndFacebookWithParams. The start event never carries a keyword. The
 * completion event adds the trimmed keyword when it is not blank.
 */
package com.obmeza.android.tracking;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseUser;
import com.obmeza.android.utils.UserHelper;

import java.util.HashMap;
import java.util.Map;

public class SearchTrackingDelegate {
    /**
     * Set once in the constructor; both public methods send through it.
     */
    final TrackerHelper trackerHelper;

    public SearchTrackingDelegate(TrackerHelper theTrackerHelper) {
        trackerHelper = theTrackerHelper;
    }

    public void trackSearchComplete(@NonNull Context activity,
                                    @Nullable final ParseUser currentUser,
                                    @Nullable final String searchKeyword) {
        if (currentUser != null ) {
            // A null or blank keyword still sends the event, just without a SEARCH_KEYWORD entry.
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, searchKeyword);
            if (UserHelper.isUserDummy(currentUser)) {
                trackerHelper.trackOnAmplitudeAndFacebookWithParams(activity, TrackingEvent.DUMMY_SEARCH_COMPLETE, extras);
            } else {

                trackerHelper.trackOnAmplitudeAndFacebookWithParams(activity, TrackingEvent.SEARCH_COMPLETE, extras);
            }
        }
    }

    public void trackSearchStart(@NonNull Context activity,
                                 @Nullable final ParseUser currentUser) {
        if (currentUser != null ) {
            // No keyword is passed, so only the user's country, city and zip code are sent.
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, null);
            if (UserHelper.isUserDummy(currentUser)) {
                trackerHelper.trackOnAmplitudeAndFacebookWithParams(activity, TrackingEvent.DUMMY_SEARCH_START, extras);
            } else {
                trackerHelper.trackOnAmplitudeAndFacebookWithParams(activity, TrackingEvent.SEARCH_START, extras);
            }
        }
    }

    /**
     * The user section adds country, city and zip code but no user id. The keyword is trimmed
     * before storing: "  shoes " is stored as "shoes", and "   " is left out entirely.
     */
    protected Map<TrackingEventParamKey, String> buildExtras(@Nullable final ParseUser aUser, @Nullable final String aKeyWord) {
        final Map<TrackingEventParamKey, String> result = new HashMap<>();

        if (aUser != null) {
            result.put(TrackingEventParamKey.USER_COUNTRY,aUser.getString("country_code"));
            result.put(TrackingEventParamKey.USER_CITY, aUser.getString("city"));
            result.put(TrackingEventParamKey.USER_ZIPCODE, aUser.getString("zipcode"));
        }

        if (aKeyWord != null) {
            String keyword = aKeyWord.trim();
            if (!keyword.isEmpty()) {
                result.put(TrackingEventParamKey.SEARCH_KEYWORD, keyword);
            }
        }

        return result;
    }


}
