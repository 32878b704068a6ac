/*
 * Wraps one ProductInserted in a public final field assigned once by the constructor.
 */
package com.obmeza.android.events;

import com.obmeza.android.models.ProductInserted;

public class ProductInsertionEnded {
    public final ProductInserted inserted;

    public ProductInsertionEnded(ProductInserted product) {
        this.inserted = product;
    }
}
