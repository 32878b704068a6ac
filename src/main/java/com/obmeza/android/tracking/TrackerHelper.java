/*
 * Sends analytics events to Amplitude, AppsFlyer and Facebook App Events. The lifecycle hooks set
 * up the three SDKs and open and close sessions. setUserId attaches the signed-in user's identity
 * and properties. The trackEvent overloads turn a map of enum keys into three forms: a JSON object
 * for Amplitude, a Bundle for Facebook and a value map for AppsFlyer. trackPushClicked stores push
 * attribution in TrackingPreferences, and the static three-argument trackEvent reads it back to
 * add to Amplitude properties while EventAttribution.isAttributionTime allows.
 * onApplicationCreated initializes Amplitude and must run before any Amplitude event is logged.
 */
package com.obmeza.android.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.models.PushNotification;
import com.obmeza.android.persistance.AppsFlyerPreferences;
import com.obmeza.android.persistance.TrackingPreferences;
import com.obmeza.android.utils.UserHelper;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TrackerHelper {

    public static final String APP_INVITE_FRIENDS = "app-invite-friends";
    public static final String LOGIN_TYPE_FAVOURITE = "favourite";
    public static final String LOGIN_TYPE_VIEW_PROFILE = "view-profile";
    public static final String LOGIN_TYPE_CHAT = "chat";
    public static final String LOGIN_TYPE_CONTACT = "contact";
    public static final String LOGIN_TYPE_QUESTION = "question";
    public static final String LOGIN_TYPE_OFFER = "offer";
    public static final String LOGIN_TYPE_SHARE = "share";
    public static final String LOGIN_TYPE_REPORT_PRODUCT_FRAUD = "report-fraud";
    public static final String LOGIN_TYPE_EDIT_PROFILE = "edit-profile";
    public static final String LOGIN_TYPE_POSTING = "posting";
    public static final String LOGIN_TYPE_MESSAGES = "messages";
    public static final String EMPTY_CATEGORY_NAME = "None";

    /**
     * Initializes Amplitude and sets the upload threshold so events are sent in batches of 100. It
     * then starts AppsFlyer tracking and activates Facebook with the app id read from resources.
     */
    public static void onApplicationCreated(Application application) {
        Amplitude.initialize(application, "YOUR_AMPLITUDE_API_KEY");
        Amplitude.getInstance().setEventUploadThreshold(100);
        AppsFlyerLib.getInstance().startTracking(application, "YOUR_APPSFLYER_DEV_KEY");
        AppEventsLogger.activateApp(application, application.getString(R.string.facebook_app_id));
    }

    /**
     * Initializes Amplitude again, this time with the activity as context, on top of the
     * application-level call.
     */
    public static void onActivityCreated(Activity activity) {
        Amplitude.initialize(activity, "YOUR_AMPLITUDE_API_KEY");
    }

    /**
     * Opens an Amplitude session and reactivates Facebook with the caller's app id. Pair it with
     * onActivityPaused so every session that is opened also gets closed.
     */
    public static void onActivityResumed(Activity activity, String facebookAppId) {
        Amplitude.startSession();
        AppEventsLogger.activateApp(activity, facebookAppId);
    }

    public static void onActivityPaused(Activity activity) {
        Amplitude.endSession();
        AppEventsLogger.deactivateApp(activity);
    }

    /**
     * A null id does nothing. Otherwise this sets the Amplitude user id and sends user properties.
     * It also marks dummy users and registers the id with AppsFlyer. It reads
     * ParseUser.getCurrentUser() several times, so a current Parse user must exist.
     */
    public static void setUserId(Context context, String userId) {
        if (userId != null) {
            Amplitude.getInstance().setUserId(userId);
            JSONObject userProperties = new JSONObject();
            AppsFlyerPreferences preferences = new AppsFlyerPreferences(context);

            String mediaSource = preferences.getMediaSource();

            try {
                // Without an email the properties stay empty, so media source and campaign are
                // sent only together with an email and a non-blank stored media source. A
                // JSONException keeps whatever was already added.
                if (!TextUtils.isEmpty(ParseUser.getCurrentUser().getEmail())) {
                    userProperties.put("email", ParseUser.getCurrentUser().getEmail());
                    if (!mediaSource.trim().isEmpty()) {
                        userProperties.put("media_source", mediaSource);
                        userProperties.put("campaign", preferences.getCampaign());
                    }

                }
            } catch (JSONException ignored) {
            }
            Amplitude.getInstance().setUserProperties(userProperties);

            // The current user's email is given to the email-based dummy check.
            String email = ParseUser.getCurrentUser().getEmail();
            // A second user-properties call adds UserType set to Dummy only for emails that
            // UserHelper.isUserDummyByEmail accepts. If the JSON put fails, the error is only
            // logged.
            if (!TextUtils.isEmpty(email) && UserHelper.isUserDummyByEmail(email)) {
                JSONObject propertyAsJson = new JSONObject();
                try {
                    propertyAsJson.put("UserType", "Dummy");
                    Amplitude.setUserProperties(propertyAsJson);
                } catch (JSONException e) {
                    Timber.e(e, "Error creating user dummy property");
                }
            }

            AppsFlyerLib.getInstance().setAppUserId(userId);
        }
    }

    /**
     * Parameterless shortcut through the five-argument overload. The event reaches Amplitude and
     * Facebook without properties and reaches AppsFlyer with an empty value map. The debug log is
     * written after sending.
     */
    public void trackEvent(Context activityContext, TrackingEvent event) {
        trackEvent(activityContext, event, null, null, null);
        Timber.d("Tracking event %s", event);
    }

    /**
     * Logs only to Amplitude, with properties built from eventsParams alone; a null map sends an
     * empty object. One try wraps the loop, so a JSONException drops every entry after the failing
     * one.
     */
    public void trackEvent(boolean isNew, @NonNull Context activityContext, TrackingEvent event,
                           TrackingEventParamKey paramKey, String value,
                           @Nullable Map<TrackingEventParamKey, String> eventsParams) {
        JSONObject eventProperties = new JSONObject();

        if (eventsParams != null) {
            try {
                for (Map.Entry<TrackingEventParamKey, String> property : eventsParams.entrySet()) {
                    eventProperties.put(property.getKey().toString(), property.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Amplitude.getInstance().logEvent(event.getEventName(), eventProperties);
    }


    /**
     * Sends the event to all three services. Properties go to Amplitude and Facebook only when
     * isLongEvent holds; otherwise eventsParams are ignored there but still passed to AppsFlyer.
     */
    public void trackEvent(@NonNull Context activityContext, TrackingEvent event,
                           TrackingEventParamKey paramKey, String value,
                           @Nullable Map<TrackingEventParamKey, String> eventsParams) {

        // Example: SCREEN_NAME with "home" makes this true and gives {"screen":"home"} plus every
        // eventsParams entry. A null key, or a null or empty value, makes it false.
        boolean isLongEvent = paramKey != null && value != null && !value.isEmpty();
        Timber.d("Tracking long event %s", event);
        if(isLongEvent) {
            JSONObject eventProperties = new JSONObject();
            try {
                // paramKey is written first, so an eventsParams entry with the same wire name
                // replaces it, both here and in the Bundle below.
                eventProperties.put(paramKey.toString(), value);
                if(eventsParams != null) {
                    for (Map.Entry<TrackingEventParamKey, String> property : eventsParams.entrySet()) {
                        eventProperties.put(property.getKey().toString(), property.getValue());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Amplitude.logEvent(event.getEventName(), eventProperties);
        } else {
            Amplitude.logEvent(event.getEventName());
        }

        trackAppsFlyerEvent(activityContext, event, eventsParams);

        AppEventsLogger logger = AppEventsLogger.newLogger(activityContext);
        if (isLongEvent) {
            Bundle bundle = new Bundle();
            bundle.putString(paramKey.toString(), value);
            if(eventsParams != null) {
                for (Map.Entry<TrackingEventParamKey, String> property : eventsParams.entrySet()) {
                    bundle.putString(property.getKey().toString(), property.getValue());
                }
            }
            logger.logEvent(event.getEventName(), bundle);
        } else {
            logger.logEvent(event.getEventName());
        }
    }

    /**
     * With null params it logs plain events to all three services. Otherwise each entry becomes a
     * property, and the stored push attribution is added to the Amplitude copy only.
     */
    public static void trackEvent(Context activityContext, TrackingEvent event, @Nullable Map<TrackingEventParamKey, String> eventsParams) {
        Timber.d("Tracking long event %s", event);
        AppEventsLogger logger = AppEventsLogger.newLogger(activityContext);
        if(eventsParams == null) {
            Amplitude.getInstance().logEvent(event.getEventName());
            trackAppsFlyerEvent(activityContext, event, null);
            logger.logEvent(event.getEventName());
        } else {
            JSONObject eventProperties = new JSONObject();

            for (Map.Entry<TrackingEventParamKey, String> property : eventsParams.entrySet()) {
                // Each put has its own try, so a failing entry is skipped and the others are kept.
                try {
                    eventProperties.put(property.getKey().toString(), property.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reads the attribution JSON that trackPushClicked stored. A Gson syntax error or a
            // failed put skips the remaining attribution fields, but the event is still logged.
            if(EventAttribution.isAttributionTime(activityContext)) {
                TrackingPreferences preferences = new TrackingPreferences(activityContext);
                String eventAttributionString = preferences.getAttribution();
                try {
                    Gson gson = new Gson();
                    EventAttribution attribution = gson.fromJson(eventAttributionString, EventAttribution.class);
                    eventProperties.put("referrer", attribution.getReferrer());
                    eventProperties.put("referring_domain", attribution.getReferringDomain());
                    eventProperties.put("utm_campaign", attribution.getCampaign());
                    eventProperties.put("utm_content", attribution.getContent());
                    eventProperties.put("utm_medium", attribution.getMedia());
                    eventProperties.put("utm_source", attribution.getSource());
                    eventProperties.put("push_source", attribution.getPushSource());
                } catch (JsonSyntaxException | JSONException ignored) {
                }
            }

            Amplitude.getInstance().logEvent(event.getEventName(), eventProperties);
            // AppsFlyer and Facebook receive only the caller's params, never the attribution
            // fields.
            trackAppsFlyerEvent(activityContext, event, eventsParams);

            Bundle parameters = new Bundle();
            for (Map.Entry<TrackingEventParamKey, String> pair : eventsParams.entrySet()) {
                parameters.putString(pair.getKey().toString(), pair.getValue());
            }
            logger.logEvent(event.getEventName(), parameters);
        }
    }

    /**
     * Always overwrites the product id with "1" before logging. When eventsParams are given they
     * become the revenue's event properties, and failing entries are skipped one by one.
     */
    public static void trackRevenue(Revenue amplitudeRevenue, @Nullable Map<TrackingEventParamKey, String> eventsParams) {
        amplitudeRevenue.setProductId("1");
        if(eventsParams != null) {
            JSONObject eventProperties = new JSONObject();
            for (Map.Entry<TrackingEventParamKey, String> property : eventsParams.entrySet()) {
                try {
                    eventProperties.put(property.getKey().toString(), property.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            amplitudeRevenue.setEventProperties(eventProperties);
        }
        Amplitude.getInstance().logRevenueV2(amplitudeRevenue);
    }

    /**
     * Copies the params into a String-keyed map, derives AppsFlyer's af_* fields from that map,
     * then tracks with the application context. Null params send an empty map.
     */
    private static void trackAppsFlyerEvent(@NonNull Context activityContext, TrackingEvent event, @Nullable Map<TrackingEventParamKey, String> eventsParams){

        HashMap<String ,Object> valuesMap = new HashMap<>();
        boolean isOnlineProduct = false;

        if(eventsParams != null){

            for (Map.Entry<TrackingEventParamKey, String> property : eventsParams.entrySet()) {
                valuesMap.put(property.getKey().toString(), property.getValue());
            }

            String productId = TrackingEventParamKey.PRODUCT_ID.toString();
            String productPrice = TrackingEventParamKey.PRICE.toString();
            String categoryName = TrackingEventParamKey.CATEGORY_NAME.toString();
            String correiosDelivery = TrackingEventParamKey.CORREIOS_DELIVERY.toString();
            String handsDelivery = TrackingEventParamKey.HAND_DELIVERY.toString();
            String onlinePayment = TrackingEventParamKey.ONLINE_PAYMENT.toString();

            // Either delivery key marks the product online, whatever its value. Otherwise the
            // online-payment value is parsed, so "true" in any letter case gives true and anything
            // else false. Example: {online-payment:"false"} yields af_content_type
            // "product_offline", while {hand-delivery:"x"} yields "product".
            if(valuesMap.containsKey(correiosDelivery) || valuesMap.containsKey(handsDelivery)){
                isOnlineProduct = true;
            } else if(valuesMap.containsKey(onlinePayment)) {
                isOnlineProduct = Boolean.parseBoolean(valuesMap.get(onlinePayment).toString());
            }

            if(valuesMap.containsKey(productId))
                valuesMap.put(TrackingEventParamKey.AF_CONTENT_ID.toString(), valuesMap.get(productId));

            // af_content_type is set only when one of these three keys is present, so other events
            // carry no content type.
            if(valuesMap.containsKey(correiosDelivery) || valuesMap.containsKey(handsDelivery) ||
                    valuesMap.containsKey(onlinePayment))
                valuesMap.put(TrackingEventParamKey.AF_CONTENT_TYPE.toString(), isOnlineProduct ? "product" : "product_offline");

            // The price is copied to af_price with a fixed currency code. af_revenue is added only
            // for PAYMENTS_BUY_COMPLETE, so other events carry a price without revenue.
            if(valuesMap.containsKey(productPrice)) {
                valuesMap.put(TrackingEventParamKey.AF_PRICE.toString(), valuesMap.get(productPrice));
                valuesMap.put(TrackingEventParamKey.AF_CURRENCY.toString(), "BRL");
                if(event == TrackingEvent.PAYMENTS_BUY_COMPLETE) {
                    valuesMap.put(TrackingEventParamKey.AF_REVENUE.toString(), valuesMap.get(productPrice));
                }
            }

            if(valuesMap.containsKey(categoryName))
                valuesMap.put(TrackingEventParamKey.AF_CONTENT_CATEGORY.toString(), valuesMap.get(categoryName));

        }

        AppsFlyerLib.getInstance().trackEvent(activityContext.getApplicationContext(), event.getEventName(), valuesMap);
    }

    /**
     * Skips AppsFlyer and logs only to Amplitude and Facebook.
     */
    public void trackOnAmplitudeAndFacebook(@NonNull Context activityContext, @NonNull TrackingEvent event) {
        trackOnAmplitudeAndFacebookWithParams(activityContext, event, null);
    }

    public void trackOnAmplitudeAndFacebookWithParams(@NonNull Context activityContext, @NonNull TrackingEvent event,
                                                      @Nullable Map<TrackingEventParamKey, String> eventsParams) {
        trackEventOnAmplitude(event, eventsParams);
        trackEventOnFacebook(activityContext, event, eventsParams);
    }

    /**
     * Stores attribution unless the cid is "p-user-message", then tracks PUSH_CLICKED through the
     * static trackEvent, which can add the stored attribution to Amplitude.
     */
    public static void trackPushClicked(Context context, @NonNull PushNotification pushNotification, @Nullable String productId) {
        if(!"p-user-message".equals(pushNotification.getCid())) {
            EventAttribution attribution = new EventAttribution();
            attribution.setPushSource(pushNotification.getCid());

            Gson gson = new Gson();
            String eventAttribution = gson.toJson(attribution, EventAttribution.class);
            TrackingPreferences preferences = new TrackingPreferences(context);
            // The click time in epoch milliseconds is saved next to attribution JSON that holds
            // only the push source.
            preferences.setAttributionTime(Calendar.getInstance().getTime().getTime());
            preferences.setAttribution(eventAttribution);
        }

        // EnumMap iterates in enum declaration order and accepts the productId even when it is
        // null. The user id needs a current Parse user.
        Map<TrackingEventParamKey, String> params = new EnumMap<>(TrackingEventParamKey.class);
        params.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        params.put(TrackingEventParamKey.TEXT, pushNotification.getText());
        params.put(TrackingEventParamKey.CID, pushNotification.getCid());
        params.put(TrackingEventParamKey.ITEM_TYPE, pushNotification.getType());
        params.put(TrackingEventParamKey.PRODUCT_ID, productId);

        trackEvent(context, TrackingEvent.PUSH_CLICKED, params);
    }

    /**
     * One try wraps the loop, so a JSONException drops the remaining entries. The partial object
     * is still logged, and the error goes to Timber.
     */
    private void trackEventOnAmplitude(@NonNull TrackingEvent event, @Nullable Map<TrackingEventParamKey, String> eventsParams) {
        if(eventsParams != null) {
            JSONObject eventProperties = new JSONObject();
            try {
                for (Map.Entry<TrackingEventParamKey, String> property : eventsParams.entrySet()) {
                    eventProperties.put(property.getKey().toString(), property.getValue());
                }
            } catch (JSONException e) {
                Timber.e(e, "Error trying to track %s", eventsParams);
            }
            Amplitude.logEvent(event.getEventName(), eventProperties);
        } else {
            Amplitude.logEvent(event.getEventName());
        }
    }

    /**
     * Creates a new logger on each call, and each entry becomes a String extra in the Bundle.
     */
    private void trackEventOnFacebook(@NonNull Context activityContext, @NonNull TrackingEvent event, @Nullable Map<TrackingEventParamKey, String> eventsParams) {
        AppEventsLogger logger = AppEventsLogger.newLogger(activityContext);
        if(eventsParams != null) {
            Bundle parameters = new Bundle();
            for (Map.Entry<TrackingEventParamKey, String> pair : eventsParams.entrySet()) {
                parameters.putString(pair.getKey().toString(), pair.getValue());
            }
            logger.logEvent(event.getEventName(), parameters);
        } else {
            logger.logEvent(event.getEventName());
        }
    }
}
