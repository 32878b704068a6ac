/*
 * Edit-mode implementation of the product form tracker. Each override forwards to a base-class
 * helper with a PRODUCT_EDIT_* event and its DUMMY_ counterpart. Null-user skipping, extras
 * building and the dummy/normal choice therefore all happen in
 * ProductEditOrCreateTrackingDelegate. Six overrides go through trackProductActions and so have
 * failures swallowed. The other five use helpers that add one extra entry and have no exception
 * guard.
 */
package com.obmeza.android.tracking;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseUser;

public class ProductEditionTrackingDelegate extends ProductEditOrCreateTrackingDelegate {
    /**
     * No state of its own; the TrackerHelper is stored by the base class.
     */
    public ProductEditionTrackingDelegate(TrackerHelper trackerHelper) {
        super(trackerHelper);
    }

    @Override
    public void trackProductSellIsVisited(@NonNull Activity activity,
                                          @Nullable ParseUser currentUser,
                                          String sourceScreen) {
        // sourceScreen is not forwarded, so the PRODUCT_EDIT event carries only the user fields
        // and the USER_CITY pair.
        trackProductActions(activity,
                currentUser,
                TrackingEvent.DUMMY_PRODUCT_EDIT,
                TrackingEvent.PRODUCT_EDIT);
    }

    @Override
    public void trackEditedImage(@NonNull Activity activity,
                                 @Nullable ParseUser currentUser,
                                 int position) {
        // The position ends up under NUMBER in the extras, stored as text.
        productEditedImage(activity, currentUser, position,
                TrackingEvent.DUMMY_PRODUCT_EDIT_ADD_PIC,
                TrackingEvent.PRODUCT_EDIT_ADD_PIC);
    }

    @Override
    public void trackEditProductTitle(@NonNull Activity activity,
                                      @Nullable ParseUser currentUser) {
        // Title, price, description and currency edits carry no value of their own; only the event
        // constant tells them apart.
        trackProductActions(activity,
                currentUser,
                TrackingEvent.DUMMY_PRODUCT_EDIT_EDIT_TITLE,
                TrackingEvent.PRODUCT_EDIT_EDIT_TITLE);
    }

    @Override
    public void trackEditProductPrice(Activity activity, ParseUser currentUser) {
        trackProductActions(activity, currentUser, TrackingEvent.DUMMY_PRODUCT_EDIT_EDIT_PRICE, TrackingEvent.PRODUCT_EDIT_EDIT_PRICE);
    }

    @Override
    public void trackEditProductDescription(Activity activity, ParseUser currentUser) {
        trackProductActions(activity, currentUser,TrackingEvent.DUMMY_PRODUCT_EDIT_EDIT_DESCRIPTION,
                TrackingEvent.PRODUCT_EDIT_EDIT_DESCRIPTION);
    }

    @Override
    public void trackEditProductCurrency(@NonNull Activity activity,
                                         @Nullable ParseUser currentUser) {
        trackProductActions(activity,
                currentUser,
                TrackingEvent.DUMMY_PRODUCT_EDIT_EDIT_CURRENCY,
                TrackingEvent.PRODUCT_EDIT_EDIT_CURRENCY);
    }

    @Override
    public void trackEditProductCategory(@NonNull Activity activity,
                                         @Nullable ParseUser currentUser,
                                         int categoryId, @Nullable String theCategoryName) {
        // A null category name is sent as "None" by the base helper; the id is sent as given.
        productEditCategory(activity, currentUser, categoryId, theCategoryName,
                TrackingEvent.DUMMY_PRODUCT_EDIT_EDIT_CATEGORY,
                TrackingEvent.PRODUCT_EDIT_EDIT_CATEGORY);
    }

    @Override
    public void trackEditProductFacebookShare(@NonNull Activity activity,
                                              @Nullable ParseUser currentUser, boolean isFacebookChecked) {
        // The checkbox state is sent as "true" or "false" under ENABLED.
        editProductFacebookShare(activity, currentUser, isFacebookChecked,
                TrackingEvent.DUMMY_PRODUCT_EDIT_EDIT_SHARE_FB,
                TrackingEvent.PRODUCT_EDIT_EDIT_SHARE_FB);
    }

    @Override
    public void trackProductSellValidationFailed(@NonNull Activity activity,
                                                 @Nullable ParseUser currentUser,
                                                 String description) {
        // The failure description is added to the extras unchanged.
        productValidationFailed(activity, currentUser, description,
                TrackingEvent.DUMMY_PRODUCT_EDIT_FORM_VALIDATION_FAILED,
                TrackingEvent.PRODUCT_EDIT_FORM_VALIDATION_FAILED);
    }

    @Override
    public void trackFacebookShare(@NonNull Activity activity, @Nullable ParseUser currentUser, String productName) {
        // The product name is added under PRODUCT_NAME on top of the user fields.
        facebookShare(activity, currentUser, productName,
                TrackingEvent.DUMMY_PRODUCT_EDIT_SHARED_FB,
                TrackingEvent.PRODUCT_EDIT_SHARED_FB);
    }

    @Override
    public void trackProductSellAbandon(@NonNull Activity activity, @Nullable ParseUser currentUser) {
        // Routed through trackProductActions, so an exception while tracking the abandon does not
        // reach the caller.
        trackProductActions(activity, currentUser, TrackingEvent.DUMMY_PRODUCT_EDIT_ABANDON, TrackingEvent.PRODUCT_EDIT_ABANDON);
    }


}
