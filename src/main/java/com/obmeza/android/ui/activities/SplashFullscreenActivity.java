/*
 * Acts as the launch screen: it routes the user onward and starts background tracking. onCreate
 * schedules a repeating GPS tracking service and extracts a category id from a deep link. It uses
 * a preference written on each launch to tell the first launch from later ones: the first goes to
 * TutorialActivity, and later ones go to ProductListingActivity with the category. It also
 * registers an AppsFlyer listener whose install data is stored for registered users or sent to
 * Amplitude otherwise, and it records an app-open event.
 */
package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.amplitude.api.Amplitude;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.persistance.AppsFlyerPreferences;
import com.obmeza.android.services.TrackerGPSService;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.ui.activities.util.SystemUiHider;
import com.obmeza.android.utils.DiskCache;
import com.obmeza.android.utils.UserHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashFullscreenActivity extends Activity {

    private static final boolean AUTO_HIDE = true;

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final boolean TOGGLE_ON_CLICK = true;

    /**
     * Mascara responsavel por esconder menus
     */
    private static final int HIDER_FLAGS = 6;
    public DiskCache mCache;

    /**
     * The instance of the {@link SystemUiHider} for this activity.
     */
    private SystemUiHider mSystemUiHider;
    /**
     * Stays empty unless the launching intent is a VIEW link containing "category/". It is passed
     * on as the "category" extra.
     */
    String cateId = "";

    /**
     * @param savedInstanceState parametro padrao do android
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        startServiceTracker();
        TrackerHelper.onActivityCreated(this);
        
        SharedPreferences sharedPref = getPreferences (Context.MODE_PRIVATE);
        // Read before it is written below, so null here means the preference has never been set
        // and this is the first launch.
        String firstTime = sharedPref.getString ("firstTime", null);
      
        
        Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null && uri.toString().contains("category/")) {
				// Takes everything after "category/" in the link. Links with no data URI or
				// without "category/" leave the category empty.
				cateId = uri.toString().split("category/", -1)[1];
				 
				
			}
		
         }
        setContentView(R.layout.activity_splash_fullscreen);
        
        // Written on every launch, while only the value read above decides the route. commit
        // writes synchronously, so the flag is stored before the next activity starts.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString ("firstTime", "yes");
        editor.commit();
        
        
        Typeface.createFromAsset(getAssets(), "fonts/panton_bigger.ttf");
        
        registerAppsFlyer();

		// finish() does not end onCreate, so the status bar and tracking code below still run
		// after the next activity has been started.
		if (firstTime == null) {
			Intent i;
			i = new Intent(getApplicationContext(), TutorialActivity.class);
			startActivity(i);
	        finish();
		}
		else {
            Intent i = new Intent(getApplicationContext(), ProductListingActivity.class);
            i.putExtra("category", cateId);
            startActivity(i);
            finish();
		}
      
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               Window window = getWindow();
               window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
               window.setStatusBarColor(Color.parseColor("#FF0073"));
        }


        // Failures in conversion reporting and in open-app tracking are caught and ignored.
        try {
        	AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "YOUR_ADWORDS_CONVERSION_ID", "YOUR_ADWORDS_CONVERSION_LABEL", "0.00", false );
		
		
        	TrackerHelper trackerHelper = new TrackerHelper();
        	trackerHelper.trackOnAmplitudeAndFacebook(getApplicationContext(), TrackingEvent.OPEN_APP);
        	trackerHelper.trackEvent(getApplicationContext(), TrackingEvent.OPEN_APP);
        }
        catch (Exception e) {
        	
        }
    }

	private void registerAppsFlyer() {
		
		AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
				
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				
				// If the campaign key is absent, null or blank, campaign keeps the "N/A" default.
				// af_status and media_source stay null when their keys are absent.
				String af_status = null;
				String media_source = null;
				String campaign = "N/A";

				for (Map.Entry<String, String> conversationDataAttr : conversionData.entrySet()) 
				{
					Log.d(AppsFlyerLib.LOG_TAG, "attribute: " + conversationDataAttr.getKey() + " = " + conversationDataAttr.getValue());
	            
					if("af_status".equals(conversationDataAttr.getKey()))
					{
						af_status = conversationDataAttr.getValue();
					}
					else if("media_source".equals(conversationDataAttr.getKey()))
					{
						media_source = conversationDataAttr.getValue();
					}
					else if("campaign".equals(conversationDataAttr.getKey()))
					{
						String value = conversationDataAttr.getValue();
						if(value != null && !value.trim().isEmpty())
						{
							campaign = value;
						}
					}
				}
				
				Log.d(AppsFlyerLib.LOG_TAG, String.format("af_status: %s; media_source: %s; campaign: %s", af_status, media_source, campaign));
                
				try
				{
	                // media_source takes precedence over af_status. When there is a source, a
	                // registered user gets it and the campaign saved in AppsFlyerPreferences,
	                // while anyone else gets both set as Amplitude user properties. With neither
	                // value, nothing is stored. For example, with media_source absent and
	                // af_status "Organic", source becomes "Organic".
	                String source = (media_source != null ? media_source : af_status);
	                if(UserHelper.isRegistered(ParseUser.getCurrentUser()) && source != null)
	    			{
	                	AppsFlyerPreferences appsFlyerPrefs = new AppsFlyerPreferences(SplashFullscreenActivity.this);
	                	appsFlyerPrefs.setMediaSource(source);
	                	appsFlyerPrefs.setCampaign(campaign);
	    			}
	    			else if(source != null)
	    			{
						try
		    			{
		    				JSONObject propertiesJo = new JSONObject();
		    				propertiesJo.put("media_source", source);
		    				propertiesJo.put("campaign", campaign);
		    				Amplitude.getInstance().setUserProperties(propertiesJo);
		    			}
						catch (JSONException e) 
		    			{
							e.printStackTrace();
						}
	    			}
				}
				catch(Exception e)
				{
					
				}
			}
			
			@Override
			public void onInstallConversionFailure(String errorMessage) {
				Log.d(AppsFlyerLib.LOG_TAG, "error getting conversion data: " + errorMessage );
			}
			
			// Deep-link attribution data is not used.
			@Override
			public void onAppOpenAttribution(Map<String, String> conversionData) {
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
				Log.d(AppsFlyerLib.LOG_TAG, "error onAttributionFailure : " + errorMessage );
			}            
		});
		
	}

	/**
	 * Schedules TrackerGPSService through an inexact wake-up alarm on elapsed time, first due now
	 * and then about every 1000*60*10 = 600000 ms, or ten minutes. The PendingIntent has request
	 * code 0 and no flags, so each launch builds an equal PendingIntent and the alarm replaces the
	 * earlier one rather than adding another. Any exception is ignored.
	 */
	private void startServiceTracker() {
        try {
             Log.d("SplashScreenService", "start Service");
            AlarmManager mgr=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
            Intent i=new Intent(this, TrackerGPSService.class);
            PendingIntent pi= PendingIntent.getService(this, 0, i, 0);
            
            mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 1000*60*10, pi);
        }
        catch (Exception e) {

        }
	}

	/**
     *
     * @param savedInstanceState parametro padrao do android
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        
    }
}
