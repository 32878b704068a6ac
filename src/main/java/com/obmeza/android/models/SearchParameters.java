package com.obmeza.android.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The filters of the product list: text, categories, place, distance, price range and order.
 * Kept in the preferences as JSON (toJSON / fromJSON). A new object has no filter set: no text,
 * no categories, no place (Double.MIN_VALUE), any distance, no price bound (0) and the default order.
 */
public class SearchParameters {

    public static final SortBy DEFAULT_SELECTED_SORT_BY = SortBy.PUBLISH_DATE;

    private String query;
    private List<Integer> categoryIds = new ArrayList<>();
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private DistanceRange distance = DistanceRange.ANY;
    private float priceFrom;
    private float priceTo;
    private SortBy sortBy = DEFAULT_SELECTED_SORT_BY;

    @NonNull
    public String toJSON() {
        return new Gson().toJson(this);
    }

    /**
     * Null for null or unreadable text (no saved parameters).
     */
    @Nullable
    public static SearchParameters fromJSON(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, SearchParameters.class);
        } catch (JsonSyntaxException e) {
            Timber.e(e, "fromJSON");
            return null;
        }
    }

    /**
     * True when any filter differs from a new object's.
     */
    public boolean areCustomParamsAvailable() {
        return !TextUtils.isEmpty(query)
                || !getCategoryIds().isEmpty()
                || latitude != Double.MIN_VALUE
                || longitude != Double.MIN_VALUE
                || getDistance() != DistanceRange.ANY
                || priceFrom != 0
                || priceTo != 0
                || getSortBy() != DEFAULT_SELECTED_SORT_BY;
    }

    @Nullable
    public String getQuery() {
        return query;
    }

    @NonNull
    public List<Integer> getCategoryIds() {
        return categoryIds == null ? new ArrayList<Integer>() : categoryIds;
    }

    /**
     * The category ids joined by commas ("1,4"), null when none is selected.
     */
    @Nullable
    public String getCategoryIdsAsString() {
        List<Integer> ids = getCategoryIds();
        return ids.isEmpty() ? null : TextUtils.join(",", ids);
    }

    /**
     * Double.MIN_VALUE when no place was chosen.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Double.MIN_VALUE when no place was chosen.
     */
    public double getLongitude() {
        return longitude;
    }

    @NonNull
    public DistanceRange getDistance() {
        return distance == null ? DistanceRange.ANY : distance;
    }

    /**
     * 0 when there is no lower bound.
     */
    public float getPriceFrom() {
        return priceFrom;
    }

    /**
     * 0 when there is no upper bound.
     */
    public float getPriceTo() {
        return priceTo;
    }

    @NonNull
    public SortBy getSortBy() {
        return sortBy == null ? DEFAULT_SELECTED_SORT_BY : sortBy;
    }

    @Override
    public String toString() {
        return "SearchParameters{" +
                "query='" + query + '\'' +
                ", categoryIds=" + categoryIds +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", distance=" + distance +
                ", priceFrom=" + priceFrom +
                ", priceTo=" + priceTo +
                ", sortBy=" + sortBy +
                '}';
    }

    /**
     * Order of the results, with the value the product API takes as "sort".
     */
    public enum SortBy {
        PUBLISH_DATE("RECENT"),
        PROXIMITY("DISTANCE"),
        PRICE_ASC("PRICEDOWN"),
        PRICE_DESC("PRICEUP");

        private final String stringEnumForRequest;

        SortBy(String stringEnumForRequest) {
            this.stringEnumForRequest = stringEnumForRequest;
        }

        public String getStringEnumForRequest() {
            return stringEnumForRequest;
        }
    }

    /**
     * How far from the place products may be, as the search filter offers it, with the radius in
     * km the product API takes as "distance_radius" (-1: no limit).
     */
    public enum DistanceRange {
        CLOSE(1),
        AROUND(5),
        CITY(10),
        ANY(-1);

        private final int queryValue;

        DistanceRange(int queryValue) {
            this.queryValue = queryValue;
        }

        public int getQueryValue() {
            return queryValue;
        }
    }
}
