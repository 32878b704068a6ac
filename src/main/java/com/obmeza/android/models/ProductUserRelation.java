/*
 * Records how the current user relates to a product: whether it is a favourite, whether the user
 * reported it, and whether the user owns it. The first two can change later; ownership is fixed at
 * construction.
 */
package com.obmeza.android.models;

public class ProductUserRelation {
    private boolean isProductFavorite;    //product in user's favorite list
    private boolean isReported;           //product was reported by user
    private final boolean isUserOwnerOfThisProduct;          //this product belongs to the user

    /**
     * The ownership argument is a boxed Boolean unboxed into a primitive field, so passing null
     * throws a NullPointerException.
     */
    public ProductUserRelation(boolean isProductFavorite, boolean isReported, Boolean isUserOwnerOfThisProduct) {
        this.isProductFavorite = isProductFavorite;
        this.isReported = isReported;
        this.isUserOwnerOfThisProduct = isUserOwnerOfThisProduct;
    }

    public boolean isProductFavorite() {
        return isProductFavorite;
    }

    public void setProductFavorite(boolean productFavorite) {
        isProductFavorite = productFavorite;
    }

    public boolean isReported() {
        return isReported;
    }

    public void setProductReported(boolean reported) {
        isReported = reported;
    }

    public boolean getIsUserOwnerOfThisProduct() {
        return isUserOwnerOfThisProduct;
    }
}
