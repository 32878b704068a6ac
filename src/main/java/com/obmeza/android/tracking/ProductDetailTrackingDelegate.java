/*
 * Builds analytics parameter maps for a product detail screen and hands them to the shared
 * TrackerHelper. For each event it sends the DUMMY_ variant when UserHelper.isUserDummy reports
 * the current user as such, and the regular variant otherwise. trackProductSold gets its map from
 * buildProductDetailTrackingExtras and passes the product city separately as a PRODUCT_CITY pair
 * to trackEvent. The two trackChatAfterLikePressed overloads fill their own maps and send through
 * trackOnAmplitudeAndFacebookWithParams. Both helpers are kept in final fields set by the
 * constructor, and nothing else is stored between calls.
 */
package com.obmeza.android.tracking;

import android.content.Context;

import com.parse.ParseUser;
import com.obmeza.android.models.ItemPageProduct;
import com.obmeza.android.models.Products;
import com.obmeza.android.utils.UserHelper;

import java.util.HashMap;
import java.util.Map;

public class ProductDetailTrackingDelegate {
    /**
     * Receives every event this class emits; all three public methods send through it.
     */
    final TrackerHelper trackerHelper;
    final UserHelper userHelper;

    public ProductDetailTrackingDelegate(TrackerHelper trackerHelper, UserHelper userHelper) {
        this.trackerHelper = trackerHelper;
        this.userHelper = userHelper;
    }

    public void trackProductSold(Context context,
                                 Products productFromExtra,
                                 String userIdOwner,
                                 ParseUser currentUser,
                                 boolean isSuccess) {
        // The map gets the product's country, zip code, category id, name and object id plus the
        // viewer's id; the city is kept out of it and sent as the separate PRODUCT_CITY pair
        // below.
        Map<TrackingEventParamKey, String> extras = buildProductDetailTrackingExtras(null, productFromExtra, userIdOwner, currentUser, true);
        // City defaults to the empty string when no product is given, so the empty string is what
        // gets sent under PRODUCT_CITY in that case.
        String city = "";
        if(productFromExtra != null) {
            city = productFromExtra.getCity();
        }
        // The same map and city go out under either event; only the event constant depends on the
        // dummy-user check.
        if(UserHelper.isUserDummy(currentUser)){
            trackerHelper.trackEvent(context, TrackingEvent.DUMMY_PRODUCT_DETAIL_SOLD, TrackingEventParamKey.PRODUCT_CITY, city, extras);
        } else {
            trackerHelper.trackEvent(context, TrackingEvent.PRODUCT_DETAIL_SOLD, TrackingEventParamKey.PRODUCT_CITY, city, extras);
        }
    }

    /**
     * Only productFromExtra and currentUser shape the map; product, userIdOwner and isSuccess do
     * not change it. productFromExtra and its category must be non-null because both are
     * dereferenced directly. The category id goes through String.valueOf, so an id of 7 becomes
     * "7". USER_ID is added only when a user is given, so a null user yields five entries instead
     * of six.
     */
    protected Map<TrackingEventParamKey, String> buildProductDetailTrackingExtras(ItemPageProduct product,
                                                                                  Products productFromExtra,
                                                                                  String userIdOwner,
                                                                                  ParseUser currentUser,
                                                                                  boolean isSuccess) {
        Map<TrackingEventParamKey, String> result = new HashMap<>();
        result.put(TrackingEventParamKey.PRODUCT_COUNTRY, productFromExtra.getCountry());
        result.put(TrackingEventParamKey.PRODUCT_ZIPCODE, productFromExtra.getZipCode());
        result.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(productFromExtra.getCategory().getId()));
        result.put(TrackingEventParamKey.PRODUCT_NAME, productFromExtra.getName());
        result.put(TrackingEventParamKey.PRODUCT_ID, productFromExtra.getObjectId());
        if(currentUser != null) {
            result.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
        }
        return result;
    }

    /**
     * Each key is added only when its source is non-null, so the map can be empty. USER_TO_ID is
     * taken from the owner ParseUser's object id.
     */
    public void trackChatAfterLikePressed(Context context,
                                          ItemPageProduct productFromExtra,
                                          ParseUser userIdOwner,
                                          ParseUser currentUser) {
        Map<TrackingEventParamKey, String> extras = new HashMap<>();
        if(productFromExtra != null) {
            extras.put(TrackingEventParamKey.PRODUCT_ID, productFromExtra.getObjectId());
        }
        if(userIdOwner != null) {
            extras.put(TrackingEventParamKey.USER_TO_ID, userIdOwner.getObjectId());
        }
        if(currentUser != null) {
            extras.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
        }
        if (UserHelper.isUserDummy(currentUser)) {

            trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.DUMMY_PRODUCT_DETAIL_FAVORITE_CHAT, extras);
        } else {

            trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.PRODUCT_DETAIL_FAVORITE_CHAT, extras);
        }
    }

    /**
     * Same events and keys as the ItemPageProduct overload, but the owner id arrives as a String
     * and is stored as given. isSuccess does not affect what is sent.
     */
    public void trackChatAfterLikePressed(Context context,
                                          Products productFromExtra,
                                          String productOwnerUserId,
                                          ParseUser currentUser,
                                          boolean isSuccess) {
        Map<TrackingEventParamKey, String> extras = new HashMap<>();
        if(productFromExtra != null) {
            extras.put(TrackingEventParamKey.PRODUCT_ID, productFromExtra.getObjectId());
        }
        if(productOwnerUserId != null) {
            extras.put(TrackingEventParamKey.USER_TO_ID, productOwnerUserId);
        }
        if(currentUser != null) {
            extras.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
        }
        if (UserHelper.isUserDummy(currentUser)) {

            trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.DUMMY_PRODUCT_DETAIL_FAVORITE_CHAT, extras);
        } else {

            trackerHelper.trackOnAmplitudeAndFacebookWithParams(context, TrackingEvent.PRODUCT_DETAIL_FAVORITE_CHAT, extras);
        }
    }
}
