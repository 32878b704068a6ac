/*
 * Checks LatitudeLongitude's validity rule, both through the static check and through isValid on
 * an instance. Latitude must lie in [-90, 90] and longitude in [-180, 180], limits included, and
 * NaN is rejected. The point (0, 0) counts as unknown, while a zero in only one coordinate is
 * accepted. A null ParseGeoPoint gives an invalid point.
 */
package com.obmeza.android.models;

import com.parse.ParseGeoPoint;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LatitudeLongitudeTest {

    @Test
    public void zeroZeroIsTheUnknownLocationButOneZeroAloneIsReal() {
        assertFalse(LatitudeLongitude.isValidLocation(0, 0));
        assertTrue(LatitudeLongitude.isValidLocation(0, -47.9));
        assertTrue(LatitudeLongitude.isValidLocation(-15.8, 0));
    }

    @Test
    public void rangesIncludeTheirLimitsOnly() {
        assertTrue(LatitudeLongitude.isValidLocation(90, 180));
        assertTrue(LatitudeLongitude.isValidLocation(-90, -180));
        assertFalse(LatitudeLongitude.isValidLocation(90.0001, 10));
        assertFalse(LatitudeLongitude.isValidLocation(-90.0001, 10));
        assertFalse(LatitudeLongitude.isValidLocation(10, 180.0001));
        assertFalse(LatitudeLongitude.isValidLocation(10, -180.0001));
        assertFalse(LatitudeLongitude.isValidLocation(Double.NaN, 10));
        assertFalse(LatitudeLongitude.isValidLocation(10, Double.NaN));
    }

    @Test
    public void aPointIsValidByTheSameRulesAndAMissingGeoPointIsNot() {
        assertTrue(new LatitudeLongitude(-23.55, -46.63).isValid());
        assertFalse(new LatitudeLongitude(100, -46.63).isValid());
        assertFalse(new LatitudeLongitude((ParseGeoPoint) null).isValid());
    }
}
