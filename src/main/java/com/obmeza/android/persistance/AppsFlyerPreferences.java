/*
 * Stores the media source and campaign strings in the private "apps-flyer" preferences file, each
 * setter writing one key and applying it asynchronously. Getters never return null: a missing
 * media source reads as an empty string and a missing campaign as "N/A".
 */
package com.obmeza.android.persistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class AppsFlyerPreferences {

    private final SharedPreferences sharedPreferences;

    private static final String MEDIA_SOURCE = "media-source";
    private static final String CAMPAIGN = "campaign";

    public AppsFlyerPreferences(Context context) {
        this.sharedPreferences = context.getSharedPreferences("apps-flyer", Context.MODE_PRIVATE);
    }

    @NonNull
    public String getMediaSource(){
        return sharedPreferences.getString(MEDIA_SOURCE, "");
    }

    public void setMediaSource(@NonNull String mediaSource){
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(MEDIA_SOURCE, mediaSource);
        editor.apply();
    }

    public void setCampaign(@NonNull String campaign){
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(CAMPAIGN, campaign);
        editor.apply();
    }

    @NonNull
    public String getCampaign(){
        return sharedPreferences.getString(CAMPAIGN, "N/A");
    }
}
