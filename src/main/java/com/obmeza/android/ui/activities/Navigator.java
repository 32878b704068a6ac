package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obmeza.android.models.Category2;
import com.obmeza.android.models.Products;
import com.obmeza.android.ui.activities.posting.PostSuccessActivity;
import com.obmeza.android.ui.activities.posting.ProductNewActivity;

import java.util.ArrayList;

/**
 * Opens the posting screens from the screen it was made for.
 */
public class Navigator {

    private final Activity activity;

    public Navigator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the screen for posting a new product, with the categories saved on this device when
     * there are any.
     */
    public void openPosting() {
        Intent intent = new Intent(activity, ProductNewActivity.class);
        ArrayList<Category2> categories = Products.getCategories(activity);
        if (!categories.isEmpty()) {
            intent.putParcelableArrayListExtra(ProductNewActivity.EXTRA_CATEGORIES, categories);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the screen shown after a product was posted or edited. A null onlinePayment means the
     * seller never touched the online payment option, and the screen then only offers sharing.
     * The in-person payment setting is not passed on: the shipping setup that the screen may open
     * always offers hand-over in person and stores the seller's choice itself.
     */
    public void openPostSuccessActivity(@NonNull String productId, int categoryId,
                                        @NonNull String productName, @NonNull String productDesc,
                                        @Nullable String productImageUrl,
                                        @Nullable Boolean onlinePayment, boolean edition,
                                        boolean paymentWithoutShipment, boolean share) {
        Intent intent = PostSuccessActivity.getStartIntent(activity, productId, categoryId,
                productName, productDesc, productImageUrl, edition, onlinePayment, share);
        activity.startActivity(intent);
    }
}
