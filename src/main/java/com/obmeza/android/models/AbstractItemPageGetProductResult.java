/*
 * Base for item-page product results that pair an ItemPageProduct with a ProductUserRelation, both
 * fixed at construction. The favorite, reported and ownership methods read and write through the
 * relation object, so it must be non-null before any of them is called. Subclasses supply retrieve
 * and save.
 */
package com.obmeza.android.models;

abstract public class AbstractItemPageGetProductResult extends AbstractGetProductResult {

    protected final ItemPageProduct itemPageProduct;
    protected final ProductUserRelation productUserRelation;

    public AbstractItemPageGetProductResult(ItemPageProduct itemPageProduct,
                                            ProductUserRelation productUserRelation) {
        this.productUserRelation = productUserRelation;
        this.itemPageProduct = itemPageProduct;
    }

    /**
     * Left to subclasses; nothing in this class calls retrieve or save itself.
     */
    public abstract void retrieve();

    public abstract void save();

    public boolean isProductFavorite(){
        return productUserRelation.isProductFavorite();
    }

    public void setProductFavorite(boolean isProductFavorite){
        productUserRelation.setProductFavorite(isProductFavorite);
    }

    public ItemPageProduct getItemPageProduct() {
        return itemPageProduct;
    }

    public boolean isReported(){
        return productUserRelation.isReported();
    }

    public void setProductReported(boolean set){
        this.productUserRelation.setProductReported(set);
    }

    public boolean getIsUserOwnerOfThisProduct() {
        return productUserRelation.getIsUserOwnerOfThisProduct();
    }
}
