/*
 * Supplies the tracking for the new-listing flow, which ProductCreateOrEditDelegateFactory picks
 * when productId is null. Each override forwards to an inherited helper of
 * ProductEditOrCreateTrackingDelegate, passing the creation-flow pair of events, one
 * DUMMY_PRODUCT_SELL_ and one PRODUCT_SELL_, and leaving the helper to decide how the pair is
 * sent. Only the visit event is built here directly, with its own parameter map.
 */
package com.obmeza.android.tracking;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseUser;

import java.util.EnumMap;

/**
 * Delegate de tracking usado na criação de um novo anúncio.
 */
public class ProductCreationTrackingDelegate extends ProductEditOrCreateTrackingDelegate {

    public ProductCreationTrackingDelegate(TrackerHelper trackerHelperDelegate) {
        // The helper goes to the base class, while the visit method below calls TrackerHelper's
        // static trackEvent instead.
        super(trackerHelperDelegate);
    }

    /**
     * The user id comes from ParseUser.getCurrentUser(), not from the user argument; nothing is
     * tracked when no user is signed in.
     */
    @Override
    public void trackProductSellIsVisited(@NonNull Activity activity, @Nullable ParseUser user, String sourceScreen) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // The EnumMap keeps parameters in TrackingEventParamKey declaration order; only the user's
        // object id and the source screen are sent.
        EnumMap<TrackingEventParamKey, String> parameters = new EnumMap<>(TrackingEventParamKey.class);
        parameters.put(TrackingEventParamKey.USER_ID, currentUser.getObjectId());
        // sourceScreen may be null and is stored as given, since EnumMap accepts null values.
        parameters.put(TrackingEventParamKey.SCREEN_NAME, sourceScreen);

        TrackerHelper.trackEvent(activity, TrackingEvent.PRODUCT_SELL, parameters);
    }

    @Override
    public void trackEditedImage(@NonNull Activity activity, @Nullable ParseUser user, int totalImages) {
        // Passes totalImages through to the helper together with the add-picture pair.
        productEditedImage(activity, user, totalImages, TrackingEvent.DUMMY_PRODUCT_SELL_ADD_PIC, TrackingEvent.PRODUCT_SELL_ADD_PIC);
    }

    @Override
    public void trackEditProductTitle(@NonNull Activity activity, @Nullable ParseUser user) {
        // The title, price, description, currency and abandon events all go through
        // trackProductActions and differ only in the event pair passed.
        trackProductActions(activity, user, TrackingEvent.DUMMY_PRODUCT_SELL_EDIT_TITLE, TrackingEvent.PRODUCT_SELL_EDIT_TITLE);
    }

    @Override
    public void trackEditProductPrice(Activity activity, ParseUser user) {
        trackProductActions(activity, user, TrackingEvent.DUMMY_PRODUCT_SELL_EDIT_PRICE, TrackingEvent.PRODUCT_SELL_EDIT_PRICE);
    }

    @Override
    public void trackEditProductDescription(Activity activity, ParseUser user) {
        trackProductActions(activity, user, TrackingEvent.DUMMY_PRODUCT_SELL_EDIT_DESCRIPTION, TrackingEvent.PRODUCT_SELL_EDIT_DESCRIPTION);
    }

    @Override
    public void trackEditProductCurrency(@NonNull Activity activity, @Nullable ParseUser user) {
        trackProductActions(activity, user, TrackingEvent.DUMMY_PRODUCT_SELL_EDIT_CURRENCY, TrackingEvent.PRODUCT_SELL_EDIT_CURRENCY);
    }

    @Override
    public void trackEditProductCategory(@NonNull Activity activity, @Nullable ParseUser user, int categoryId, @Nullable String categoryName) {
        // Both the category id and the name go to the helper, and categoryName may be null.
        productEditCategory(activity, user, categoryId, categoryName, TrackingEvent.DUMMY_PRODUCT_SELL_EDIT_CATEGORY, TrackingEvent.PRODUCT_SELL_EDIT_CATEGORY);
    }

    @Override
    public void trackEditProductFacebookShare(@NonNull Activity activity, @Nullable ParseUser currentUser,
                                              boolean wasFacebookShareBoxChecked) {
        // Reports whether the share-to-Facebook box was checked, using the EDIT_SHARE_FB pair.
        editProductFacebookShare(activity, currentUser,wasFacebookShareBoxChecked, TrackingEvent.DUMMY_PRODUCT_SELL_EDIT_SHARE_FB,TrackingEvent.PRODUCT_SELL_EDIT_SHARE_FB );
    }

    @Override
    public void trackProductSellValidationFailed(@NonNull Activity activity, @Nullable ParseUser user, String errors) {
        // The validation errors reach the helper as a single string.
        productValidationFailed(activity, user, errors, TrackingEvent.DUMMY_PRODUCT_SELL_FORM_VALIDATION_FAILED, TrackingEvent.PRODUCT_SELL_FORM_VALIDATION_FAILED);
    }

    @Override
    public void trackFacebookShare(@NonNull Activity activity, @Nullable ParseUser user, String productName) {
        // Uses the SHARED_FB pair with productName, which is separate from the EDIT_SHARE_FB pair
        // used for the checkbox above.
        facebookShare(activity, user, productName, TrackingEvent.DUMMY_PRODUCT_SELL_SHARED_FB, TrackingEvent.PRODUCT_SELL_SHARED_FB);
    }

    @Override
    public void trackProductSellAbandon(@NonNull Activity activity, @Nullable ParseUser user) {
        // Leaving the flow reuses trackProductActions with the abandon pair.
        trackProductActions(activity, user, TrackingEvent.DUMMY_PRODUCT_SELL_ABANDON, TrackingEvent.PRODUCT_SELL_ABANDON);
    }
}
