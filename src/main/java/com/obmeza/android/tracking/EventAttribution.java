/*
 * Carries the campaign attribution fields that EventTracking deserializes with Gson from
 * TrackingPreferences and merges into event properties under the PROPERTY_ keys. The static
 * isAttributionTime decides whether that merge still applies, using a timestamp kept in the same
 * preferences.
 */
package com.obmeza.android.tracking;

import android.content.Context;

import com.obmeza.android.persistance.TrackingPreferences;
import com.obmeza.android.utils.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Guarda as informações de atribuição (origem, campanha, mídia, referrer) anexadas aos eventos
 * de tracking.
 */
public class EventAttribution implements Serializable {
    /**
     * Keys under which EventTracking writes each field into an event's properties.
     */
    public static final String PROPERTY_SOURCE = "utm_source";
    public static final String PROPERTY_CAMPAIGN = "utm_campaign";
    public static final String PROPERTY_CONTENT = "utm_content";
    public static final String PROPERTY_MEDIA = "utm_medium";
    public static final String PROPERTY_REFERRER = "referrer";
    public static final String PROPERTY_REFERRING_DOMAIN = "referring_domain";
    public static final String PROPERTY_PUSH_SOURCE = "push_source";
    /**
     * The attribution window is 24 * 7 = 168 hours, one week.
     */
    private static final int LIMIT_HOURS = 24 * 7;
    private static final long serialVersionUID = 5820732155301716215L;
    /**
     * Gson maps the stored JSON onto these fields by their names, so the stored keys must match
     * them exactly, for example mReferrer.
     */
    private String mReferrer;
    private String mReferringDomain;
    private String mCampaign;
    private String mContent;
    private String mMedia;
    private String mSource;
    private String mPushSource;

    public static boolean isAttributionTime(Context context) {
        TrackingPreferences settings = new TrackingPreferences(context);
        long firstSession = settings.getAttributionTime();
        // Current wall-clock time in epoch milliseconds, compared with the stored attribution
        // time.
        long currentTime = Calendar.getInstance().getTime().getTime();
        long differenceHours = DateUtils.getDateDiff(firstSession, currentTime, TimeUnit.HOURS);

        // The bound is inclusive: a difference of exactly 168 hours still counts, while 169 does
        // not.
        return differenceHours <= LIMIT_HOURS;
    }

    public String getReferrer() {
        return mReferrer;
    }

    public void setReferrer(String referrer) {
        mReferrer = referrer;
    }

    public String getReferringDomain() {
        return mReferringDomain;
    }

    public void setReferringDomain(String referringDomain) {
        mReferringDomain = referringDomain;
    }

    public String getCampaign() {
        return mCampaign;
    }

    public void setCampaign(String campaign) {
        mCampaign = campaign;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getMedia() {
        return mMedia;
    }

    public void setMedia(String media) {
        mMedia = media;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getPushSource() {
        return mPushSource;
    }

    public void setPushSource(String pushSource) {
        mPushSource = pushSource;
    }
}
