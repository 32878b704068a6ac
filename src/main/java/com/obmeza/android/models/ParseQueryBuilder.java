/*
 * Builds Parse queries for a user's products and favorites, a single product, and favorite and
 * report checks. Private helpers add only the equality filters on a table; the public methods
 * start from them and add newest-first ordering, pointer includes or limits. Each call returns a
 * new query that has not been run, which the caller executes and may still modify.
 */
package com.obmeza.android.models;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class ParseQueryBuilder {

    public static final String PRODUCTS_TABLE = "Products";

    /**
     * Sorts newest favorite first and includes the product and user pointers, so each result
     * arrives with those objects fetched rather than as bare references.
     */
    public static ParseQuery<ParseObject> getFavoriteProductsParseQuery(ParseUser user) {
        ParseQuery<ParseObject> userFavoriteProducts = getFavoriteProductSimpleQuery(user);
        userFavoriteProducts.orderByDescending("createdAt");
        userFavoriteProducts.include("product");
        userFavoriteProducts.include("user");
        return userFavoriteProducts;
    }

    private static ParseQuery<ParseObject> getFavoriteProductSimpleQuery(ParseUser user) {
        ParseQuery<ParseObject> userFavoriteProducts = new ParseQuery<ParseObject>("UserFavoriteProducts");
        userFavoriteProducts.whereEqualTo("user", user);
        return userFavoriteProducts;
    }

    /**
     * At most ten of the user's products with the given status, newest first.
     */
    public static ParseQuery<ParseObject> getProductsParseQuery(int productStatus, ParseUser user) {
        ParseQuery<ParseObject> products = getProductsTableSimpleQuery(productStatus, user);
        products.orderByDescending("createdAt");
        products.setLimit(10);
        return products;
    }

    private static ParseQuery<ParseObject> getProductsTableSimpleQuery(int productStatus, ParseUser user) {
        ParseQuery<ParseObject> products = new ParseQuery<ParseObject>(PRODUCTS_TABLE);
        products.whereEqualTo("user", user);
        products.whereEqualTo("status", productStatus);
        return products;
    }

    /**
     * Limit 1 without ordering returns whichever matching row comes first, which tells whether any
     * match exists.
     */
    public static ParseQuery<ParseObject> getProductsParseQueryForOne(final int productStatus, final ParseUser user) {
        ParseQuery<ParseObject> products = getProductsTableSimpleQuery(productStatus, user);
        products.setLimit(1);
        return products;
    }

    public static ParseQuery<ParseObject> getFavoriteProductsParseQueryForOne(final ParseUser user) {
        ParseQuery<ParseObject> productsFavorites = getFavoriteProductSimpleQuery(user);
        productsFavorites.setLimit(1);
        return productsFavorites;
    }

    public static ParseQuery<ParseObject> getProductParseQuery(String productId) {
        // Get product by product id.
        ParseQuery<ParseObject> productQuery = new ParseQuery<ParseObject>(PRODUCTS_TABLE);
        productQuery.whereEqualTo("objectId", productId);
        productQuery.include("user");
        return productQuery;
    }

    /**
     * Matches on both pointers, so a non-empty result means this user has favorited this product.
     */
    public static ParseQuery<ParseObject> getProductFavoriteQuery(final ParseObject product, final ParseUser currentUser) {
        // Check whether this product is on the list of current user's favorites.
        ParseQuery<ParseObject> isProductFavoriteQuery = new ParseQuery<ParseObject>("UserFavoriteProducts");
        isProductFavoriteQuery.whereEqualTo("product", product);
        isProductFavoriteQuery.whereEqualTo("user", currentUser);
        return isProductFavoriteQuery;
    }

    public static final String PRODUCT_REPORTS_TABLE = "UserReports";
    public static final String PRODUCT_REPORT_USER_REPORTER = "user_reporter";
    public static final String PRODUCT_REPORTED = "product_reported";
    public static final String PRODUCT_USER_REPORTED = "user_reported";

    /**
     * Filters by the product's id string in product_reported_id rather than by a pointer, and
     * reads the current Parse user when the query is built, so the check covers only reports made
     * by whoever is signed in at that moment.
     */
    public static ParseQuery<ParseObject> getReportedProductQuery(final String productId) {
        // Check whether this product is on the list of current user's reported products.
        ParseQuery<ParseObject> isProductReportedQuery = new ParseQuery<ParseObject>(PRODUCT_REPORTS_TABLE);
        isProductReportedQuery.whereEqualTo("product_reported_id", productId);
        // Check whether current user is the one who reported this product.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        isProductReportedQuery.whereEqualTo(PRODUCT_REPORT_USER_REPORTER, currentUser);
        return isProductReportedQuery;
    }
}
