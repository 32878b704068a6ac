/*
 * Round-trips SearchParameters through fromJSON and toJSON under Robolectric and checks the
 * filters that come back. It also checks values derived from them: the comma-joined category ids,
 * the query value of the distance range and the request name of the sort. It then checks that
 * default parameters report no custom filter and that a single changed field, priceTo or sortBy,
 * is enough to report one. Null or malformed text gives null.
 */
package com.obmeza.android.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The search filters are kept in the preferences as JSON: what is read back must give the
 * product request the same filters.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchParametersJsonTest {

    @Test
    public void everyFilterSurvivesTheRoundTrip() {
        // The saved object is itself read from hand-written JSON, so the test covers reading the
        // stored keys as well as writing them.
        SearchParameters saved = SearchParameters.fromJSON("{\"query\":\"sofá\",\"categoryIds\":[1,4],"
                + "\"latitude\":-23.5,\"longitude\":-46.6,\"distance\":\"CITY\",\"priceFrom\":10.5,"
                + "\"priceTo\":200,\"sortBy\":\"PRICE_ASC\"}");

        SearchParameters read = SearchParameters.fromJSON(saved.toJSON());

        assertEquals("sofá", read.getQuery());
        assertEquals(Arrays.asList(1, 4), read.getCategoryIds());
        assertEquals("1,4", read.getCategoryIdsAsString());
        assertEquals(-23.5, read.getLatitude(), 0);
        assertEquals(-46.6, read.getLongitude(), 0);
        assertEquals(SearchParameters.DistanceRange.CITY, read.getDistance());
        // CITY maps to the query value 10.
        assertEquals(10, read.getDistance().getQueryValue());
        assertEquals(10.5f, read.getPriceFrom(), 0);
        assertEquals(200f, read.getPriceTo(), 0);
        assertEquals(SearchParameters.SortBy.PRICE_ASC, read.getSortBy());
        // PRICE_ASC goes to requests as PRICEDOWN; the listing test below also gets the cheapest
        // first with PRICEDOWN.
        assertEquals("PRICEDOWN", read.getSortBy().getStringEnumForRequest());
        assertTrue(read.areCustomParamsAvailable());
    }

    @Test
    public void newParametersComeBackWithoutAnyFilter() {
        SearchParameters read = SearchParameters.fromJSON(new SearchParameters().toJSON());

        assertFalse(read.areCustomParamsAvailable());
        // Unset coordinates come back as Double.MIN_VALUE, the smallest positive double, not as
        // zero.
        assertEquals(Double.MIN_VALUE, read.getLatitude(), 0);
        assertEquals(Double.MIN_VALUE, read.getLongitude(), 0);
        assertNull(read.getCategoryIdsAsString());
        assertEquals(SearchParameters.DistanceRange.ANY, read.getDistance());
        assertEquals(SearchParameters.DEFAULT_SELECTED_SORT_BY, read.getSortBy());
    }

    @Test
    public void aSingleChangedFilterCountsAsCustom() {
        assertTrue(SearchParameters.fromJSON("{\"priceTo\":50}").areCustomParamsAvailable());
        assertTrue(SearchParameters.fromJSON("{\"sortBy\":\"PROXIMITY\"}").areCustomParamsAvailable());
    }

    @Test
    public void nullOrUnreadableTextGivesNull() {
        assertNull(SearchParameters.fromJSON(null));
        // An unterminated array is unreadable text, so null is expected.
        assertNull(SearchParameters.fromJSON("[1,2"));
    }
}
