/*
 * Maps backend sort codes to tracking values and holds string constants for the sort-order and
 * search-type parameters.
 */
package com.obmeza.android.tracking;

import android.support.annotation.NonNull;

public final class TrackingEventParamValues {
    private TrackingEventParamValues() {}

    /**
     * Example: "PRICEDOWN" gives "lowest-price". Any unknown code gives an empty string, and a
     * null code throws a NullPointerException from the string switch.
     */
    @NonNull
    public static String getOrderByValue(String backendValue) {
        String trackingValue;
        switch (backendValue) {
            case "DISTANCE":
                trackingValue = ORDER_BY.DISTANCE;
                break;
            case "PRICEDOWN":
                trackingValue = ORDER_BY.LOWEST_PRICE;
                break;
            case "PRICEUP":
                trackingValue = ORDER_BY.HIGHEST_PRICE;
                break;
            case "RECENT":
                trackingValue = ORDER_BY.RECENTS;
                break;
            default:
                trackingValue = "";
        }
        return trackingValue;
    }

    public interface ORDER_BY {
        String RECENTS = "freshness";
        String HIGHEST_PRICE = "highest-price";
        String LOWEST_PRICE = "lowest-price";
        String DISTANCE = "distance";
    }

    /**
     * Values for the search-type parameter.
     */
    public interface SEARCH_TYPE {
        String QUICK = "quick-search";
        String SIMPLE = "simple-search";
        String ADVANCED = "advanced-search";
    }
}
