/*
 * Records four actions on the sell confirmation screen, each sent through
 * trackOnAmplitudeAndFacebookWithParams. Every public method skips null users, builds its extras
 * with buildExtras, and picks the DUMMY_ event when UserHelper.isUserDummy reports the user as
 * such. Unlike the edit/create delegates, the user's city goes into the extras map instead of a
 * separate key/value pair. The product id is included only when it has non-blank text.
 */
package com.obmeza.android.tracking;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseUser;
import com.obmeza.android.utils.UserHelper;

import java.util.HashMap;
import java.util.Map;

public class ProductSellConfirmationTrackingDelegate {
    /**
     * Set once in the constructor and used by all four public methods.
     */
    final TrackerHelper trackerHelper;

    public ProductSellConfirmationTrackingDelegate(TrackerHelper trackerHelper) {
        this.trackerHelper = trackerHelper;
    }

    /**
     * All four public methods share this shape and differ only in the event pair they choose.
     */
    public void trackProductSellConfirmationVisit(@NonNull Context context,
                                                  @Nullable final ParseUser currentUser,
                                                  @Nullable final String productId) {
        if(currentUser != null) {
            // The map holds the user's city, country, zip code and id, and the product id when
            // productId is not blank.
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, productId);
            if (UserHelper.isUserDummy(currentUser)) {

                trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.DUMMY_PRODUCT_SELL_CONFIRMATION, extras);
            } else {

                trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.PRODUCT_SELL_CONFIRMATION, extras);
            }
        }
    }

    public void trackProductSellConfirmationPost(@NonNull Context context,
                                                 @Nullable final ParseUser currentUser,
                                                 @Nullable final String productId) {
        if(currentUser != null) {
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, productId);
            if (UserHelper.isUserDummy(currentUser)) {

                trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.DUMMY_PRODUCT_SELL_CONFIRMATION_POST, extras);
            } else {

                trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.PRODUCT_SELL_CONFIRMATION_POST, extras);
            }
        }
    }

    public void trackProductSellConfirmationProfile(@NonNull Context context,
                                                    @Nullable final ParseUser currentUser,
                                                    @Nullable final String productId) {
        if(currentUser != null) {
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, productId);
            if (UserHelper.isUserDummy(currentUser)) {

                trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.DUMMY_PRODUCT_SELL_CONFIRMATION_PROFILE, extras);
            } else {

                trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.PRODUCT_SELL_CONFIRMATION_PROFILE, extras);
            }
        }
    }

    public void trackProductSellConfirmationClose(@NonNull Context context,
                                                  @Nullable final ParseUser currentUser,
                                                  @Nullable final String productId) {
        if(currentUser != null) {
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, productId);
            if (UserHelper.isUserDummy(currentUser)) {

                trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.DUMMY_PRODUCT_SELL_CONFIRMATION_CLOSE, extras);
            }else {

                trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.PRODUCT_SELL_CONFIRMATION_CLOSE, extras);
            }
        }
    }

    protected Map<TrackingEventParamKey, String> buildExtras(@Nullable final ParseUser currentUser, final String productId) {
        final Map<TrackingEventParamKey, String> result = new HashMap<>();

        // A blank id such as "" or "  " is left out, while a non-blank one is stored untrimmed, so
        // "abc " keeps its trailing space.
        if (productId != null && !productId.trim().isEmpty()) {
            result.put(TrackingEventParamKey.PRODUCT_ID, productId);
        }

        if (currentUser != null) {
            // City is sent inside the map here, since these events have no separate primary
            // parameter.
            result.put(TrackingEventParamKey.USER_CITY, currentUser.getString("city"));
            result.put(TrackingEventParamKey.USER_COUNTRY, currentUser.getString("country_code"));
            result.put(TrackingEventParamKey.USER_ZIPCODE, currentUser.getString("zipcode"));
            result.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
        }

        return result;
    }
}
