/*
 * Bundles what a product-posting step yields: the category list, the user's currency info and the
 * inserted product, held in public final fields set once by the constructor.
 */
package com.obmeza.android.tasks;

import com.obmeza.android.models.Category2;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.ProductToInsert;

import java.util.List;

public class ProductPostingTaskResult {

    public final List<Category2> listOfCategories;
    public final CountryCurrencyInfo userCurrency;
    public final ProductToInsert productInserted;

    public ProductPostingTaskResult(List<Category2> listOfCategories, CountryCurrencyInfo userCurrency, ProductToInsert productInserted) {
        this.listOfCategories = listOfCategories;
        this.userCurrency = userCurrency;
        this.productInserted = productInserted;
    }
}
