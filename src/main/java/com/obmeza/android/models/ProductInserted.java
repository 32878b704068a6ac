package com.obmeza.android.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import timber.log.Timber;

/**
 * What the posting screen needs to know about a product once it was saved. Travels from the
 * upload service to the screen as JSON (toJSON / fromJSON).
 */
public class ProductInserted {

    private final String title;
    private final String description;
    private final int selectedCategoryId;
    private final boolean shareProduct;
    private final String productId;
    private final String imageUrl;
    private final String price;

    public ProductInserted(String title, String description, int selectedCategoryId, boolean shareProduct,
                           String productId, @Nullable String imageUrl, String price) {
        this.title = title;
        this.description = description;
        this.selectedCategoryId = selectedCategoryId;
        this.shareProduct = shareProduct;
        this.productId = productId;
        this.imageUrl = imageUrl;
        this.price = price;
    }

    @NonNull
    public String toJSON() {
        return new Gson().toJson(this);
    }

    /**
     * Null for null or unreadable text.
     */
    @Nullable
    public static ProductInserted fromJSON(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, ProductInserted.class);
        } catch (JsonSyntaxException e) {
            Timber.e(e, "fromJSON");
            return null;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getSelectedCategoryId() {
        return selectedCategoryId;
    }

    /**
     * Whether the user asked to share the product on Facebook.
     */
    public boolean isShareProduct() {
        return shareProduct;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * URL of the first picture, null when the product has none.
     */
    @Nullable
    public String getImageUrl() {
        return imageUrl;
    }

    public String getPrice() {
        return price;
    }
}
