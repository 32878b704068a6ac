/*
 * Bundles a converted ItemPageProduct and its ProductUserRelation, both passed to the parent, with
 * the raw Parse product object and the Parse user it came with, so callers can still reach the
 * Parse records after conversion.
 */
package com.obmeza.android.models;

import com.parse.ParseObject;
import com.parse.ParseUser;

public class ParseItemPageGetProductResult extends AbstractItemPageGetProductResult {

    private final ParseUser productUser;
    private final ParseObject product;

    public ParseItemPageGetProductResult(ItemPageProduct itemPageProduct, ParseUser productUser,
                                         ParseObject prod, ProductUserRelation productUserRelation) {
        super(itemPageProduct, productUserRelation);
        this.productUser = productUser;
        this.product = prod;
    }

    public ParseUser getProductUser() {
        return productUser;
    }

    public ParseObject getProduct() {
        return product;
    }

    @Override
    public void save() {

    }

    @Override
    public void retrieve() {

    }
}
