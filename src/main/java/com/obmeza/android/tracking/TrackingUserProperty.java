/*
 * Names for user properties holding the latest NPS date, profile and score.
 */
package com.obmeza.android.tracking;

public interface TrackingUserProperty {
    String NPS_LAST_DATE = "last-nps-date";
    String NPS_LAST_PROFILE = "last-nps-profile";
    String NPS_LAST_SCORE = "last-nps-score";
}
