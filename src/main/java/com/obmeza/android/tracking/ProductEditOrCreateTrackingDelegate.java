/*
 * Shared base for tracking the product create/edit form. Subclasses implement each abstract method
 * by calling one of the protected helpers with a pair of events, one for dummy users and one for
 * normal users. Each helper starts from buildExtras, adds at most one action-specific entry, and
 * picks the event with UserHelper.isUserDummy. It then calls trackerHelper.trackEvent with
 * USER_CITY taken from the user's "city" field. Every helper that takes a user does nothing when
 * that user is null, and only trackProductActions catches exceptions. trackEventFbAndAmplitude
 * reads ParseUser.getCurrentUser() itself and sends no extras.
 */
package com.obmeza.android.tracking;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseUser;
import com.obmeza.android.models.ProductInserted;
import com.obmeza.android.utils.UserHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class ProductEditOrCreateTrackingDelegate {
    /**
     * Set once in the constructor and used by every helper, including those called from
     * subclasses.
     */
    protected final TrackerHelper trackerHelper;

    public ProductEditOrCreateTrackingDelegate(TrackerHelper trackerHelper) {
        this.trackerHelper = trackerHelper;
    }

    //region Implementation
    /**
     * Track SellProduct action depending on whether the user is dummy or normal
     *
     * @param activity                 calling activity
     * @param currentUser              user for which is tracked
     * @param dummyProductSellAction   action if user is dummy
     * @param normalProductSellAction  action if user is normal
     */
    protected void trackProductActions(@NonNull Activity activity,
                                    @Nullable final ParseUser currentUser,
                                    TrackingEvent dummyProductSellAction,
                                    TrackingEvent normalProductSellAction) {
        // An exception thrown while reading user fields, building extras or sending the event ends
        // here, so the calling activity carries on. The helpers below have no such guard, so an
        // exception raised inside them reaches their callers.
        try {
            if(currentUser != null) {
                if (UserHelper.isUserDummy(currentUser)) {
                    // No product is passed, so the extras hold only the user's country, zip code
                    // and id.
                    trackerHelper.trackEvent(activity, dummyProductSellAction, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), buildExtras(currentUser, null));
                } else {
                    trackerHelper.trackEvent(activity, normalProductSellAction, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), buildExtras(currentUser, null));
                }
            }
        } catch (Exception e) {
            // tracking failures are ignored
        }
    }

    /**
     * The user section adds country_code, zipcode and the object id. The product section adds
     * category id, product id and title. Each section is skipped when its argument is null, so
     * buildExtras(null, null) returns an empty HashMap. Callers add their own entries to the
     * returned map, which is a new instance on every call.
     */
    protected Map<TrackingEventParamKey, String> buildExtras(@Nullable final ParseUser currentUser, @Nullable final ProductInserted productInserted) {
        final Map<TrackingEventParamKey, String> result = new HashMap<>();

        if (currentUser != null) {
            result.put(TrackingEventParamKey.USER_COUNTRY, currentUser.getString("country_code"));
            result.put(TrackingEventParamKey.USER_ZIPCODE, currentUser.getString("zipcode"));
            result.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
        }

        if (productInserted != null) {
            final Number categoryId = productInserted.getSelectedCategoryId();
            // A missing category is recorded as "0". Any other Number is cut down by intValue, so
            // 12.7 becomes "12".
            final String finalCategoryId = categoryId == null ? String.valueOf(0) : String.valueOf(categoryId.intValue());
            result.put(TrackingEventParamKey.CATEGORY_ID, finalCategoryId);
            result.put(TrackingEventParamKey.PRODUCT_ID , productInserted.getProductId());
            result.put(TrackingEventParamKey.PRODUCT_NAME, productInserted.getTitle());
        }

        return result;
    }

    protected void productEditedImage(@NonNull Activity activity,
                                      @Nullable final ParseUser currentUser,
                                      int position,
                                      TrackingEvent dummyProductEditedPictureAction,
                                      TrackingEvent normalProductEditedPictureAction) {

        if(currentUser != null) {
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, null);
            // The position is stored as text under NUMBER, e.g. 2 becomes "2", with no range
            // check.
            extras.put(TrackingEventParamKey.NUMBER, String.valueOf(position));
            if (UserHelper.isUserDummy(currentUser)) {
                trackerHelper.trackEvent(activity, dummyProductEditedPictureAction, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            } else {
                trackerHelper.trackEvent(activity, normalProductEditedPictureAction, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            }
        }
    }

    protected void productEditCategory(@NonNull Activity activity,
                                       @Nullable final ParseUser currentUser,
                                       int categoryId,
                                       @Nullable String theCategoryName,
                                       TrackingEvent dummyProductEditCategoryAction,
                                       TrackingEvent normalProductEditCategoryAction) {
        if(currentUser != null) {
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, null);
            extras.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(categoryId));
            // A null name is recorded as "None". The id is stored exactly as given, so 0 and
            // negative ids pass through unchanged.
            final String categoryName = theCategoryName == null ? "None" : theCategoryName;
            extras.put(TrackingEventParamKey.CATEGORY_NAME, categoryName);
            if (UserHelper.isUserDummy(currentUser)) {
                trackerHelper.trackEvent(activity, dummyProductEditCategoryAction, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            } else {
                trackerHelper.trackEvent(activity, normalProductEditCategoryAction, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            }
        }
    }

    protected void editProductFacebookShare(@NonNull Activity activity,
                                            @Nullable final ParseUser currentUser,
                                            boolean isFacebookChecked,
                                            TrackingEvent dummeEvent,
                                            TrackingEvent normalEvent) {
        if(currentUser != null) {
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, null);
            // Stored as "true" or "false" under ENABLED.
            extras.put(TrackingEventParamKey.ENABLED, String.valueOf(isFacebookChecked));
            if (UserHelper.isUserDummy(currentUser)) {
                trackerHelper.trackEvent(activity, dummeEvent, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            } else {
                trackerHelper.trackEvent(activity, normalEvent, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            }
        }
    }

    protected void productValidationFailed(@NonNull Activity activity,
                                           @Nullable final ParseUser currentUser,
                                           String description,
                                           TrackingEvent dummyEvent,
                                           TrackingEvent normalEvent) {
        if(currentUser != null) {
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, null);
            // The description goes in unchanged; a null value is kept as a null entry, which
            // HashMap allows.
            extras.put(TrackingEventParamKey.DESCRIPTION, description);

            if (UserHelper.isUserDummy(currentUser)) {
                trackerHelper.trackEvent(activity, dummyEvent, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            } else {
                trackerHelper.trackEvent(activity, normalEvent, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            }
        }
    }

    protected void facebookShare(@NonNull Activity activity,
                                 @Nullable final ParseUser currentUser,
                                 String productName,
                                 TrackingEvent dummyEvent,
                                 TrackingEvent normalEvent) {
        if(currentUser != null) {
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, null);
            // The product name is the only entry added on top of the user fields.
            extras.put(TrackingEventParamKey.PRODUCT_NAME, productName);
            if (UserHelper.isUserDummy(currentUser)) {
                trackerHelper.trackEvent(activity, dummyEvent, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            } else {
                trackerHelper.trackEvent(activity, normalEvent, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            }
        }
    }

    /**
     * Unlike the other helpers, the user comes from ParseUser.getCurrentUser() rather than a
     * parameter. Only the event is sent, with no city and no extras; the normal event is the
     * default and is replaced only when the dummy check passes.
     */
    public void trackEventFbAndAmplitude(TrackingEvent dummyEvent, TrackingEvent normalEvent, Context activityContext){
        TrackingEvent event = normalEvent;
        if(UserHelper.isUserDummy(ParseUser.getCurrentUser())){
            event = dummyEvent;
        }
        trackerHelper.trackOnAmplitudeAndFacebook(activityContext, event);
    }

    /**
     * This is the only helper that passes a product to buildExtras. Its event therefore carries
     * category id, product id and title along with the user fields.
     */
    protected void productSendComplete(Activity activity,
                                     final ParseUser currentUser,
                                     @NonNull ProductInserted product,
                                     TrackingEvent dummyEvent,
                                     TrackingEvent normalEvent) {
        if (currentUser != null) {
            Map<TrackingEventParamKey, String> extras = buildExtras(currentUser, product);
            if (UserHelper.isUserDummy(currentUser)) {
                trackerHelper.trackEvent(activity, dummyEvent, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            } else {
                trackerHelper.trackEvent(activity, normalEvent, TrackingEventParamKey.USER_CITY, currentUser.getString("city"), extras);
            }
        }
    }

    //endregion

    //region Abstract methods
    public abstract void trackProductSellIsVisited(@NonNull Activity activity,
                                                   @Nullable final ParseUser currentUser,
                                                   String sourceScreen);

    public abstract void trackEditedImage(@NonNull Activity activity,
                                          @Nullable final ParseUser currentUser,
                                          int position);

    public abstract void trackEditProductTitle(@NonNull Activity activity,
                                               @Nullable final ParseUser currentUser);

    public abstract void trackEditProductPrice(Activity activity, ParseUser currentUser);
    public abstract void trackEditProductDescription(Activity activity, ParseUser currentUser);

    public abstract void trackEditProductCurrency(@NonNull Activity activity,
                                                  @Nullable final ParseUser currentUser);

    /**
     * Implementations receive the raw category id and optional name, which productEditCategory
     * records, with a null name becoming "None".
     */
    public abstract void trackEditProductCategory(@NonNull Activity activity,
                                                  @Nullable final ParseUser currentUser,
                                                  int categoryId,
                                                  @Nullable String theCategoryName);

    public abstract void trackEditProductFacebookShare(@NonNull Activity activity,
                                                       @Nullable final ParseUser currentUser,
                                                       boolean isFacebookChecked);

    public abstract void trackProductSellValidationFailed(@NonNull Activity activity,
                                                          @Nullable final ParseUser currentUser,
                                                          String description);

    public abstract void trackFacebookShare(@NonNull Activity activity,
                                            @Nullable final ParseUser currentUser,
                                            String productName);

    public abstract void trackProductSellAbandon(@NonNull Activity activity,
                                                 @Nullable final ParseUser currentUser);
    //endregion
}
