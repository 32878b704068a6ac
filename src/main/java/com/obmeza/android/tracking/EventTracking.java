/*
 * Sends a tracking Event to Amplitude, AppsFlyer and the Facebook app-events logger. Within the
 * attribution window, the stored EventAttribution is merged into the event's properties, which are
 * then reused for the other two services: converted to a map, enriched with AppsFlyer's standard
 * keys by setAppsFlyerProperties, and flattened to strings for Facebook. An event without
 * properties is logged by name only in all three.
 */
package com.obmeza.android.tracking;

import android.content.Context;
import android.os.Bundle;

import com.amplitude.api.Amplitude;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.obmeza.android.persistance.TrackingPreferences;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventTracking {

    private EventTracking(){}

    public static void sendEvent(Context context, Event event) {
        JSONObject properties = event.getProperties();

        if (properties == null) {
            Amplitude.getInstance().logEvent(event.getName());
        } else {
            // Attribution is merged only for events that already have a properties object, and
            // only inside the one-week window.
            if (EventAttribution.isAttributionTime(context)) {
                TrackingPreferences settings = new TrackingPreferences(context);

                try {
                    // Gson parses the stored attribution JSON; malformed JSON throws
                    // JsonSyntaxException, which is caught below so the event is still logged
                    // without attribution.
                    EventAttribution eventAttribution = new Gson()
                            .fromJson(settings.getAttribution(), EventAttribution.class);

                    // Writes into the event's own properties object, so the attribution stays on
                    // the Event afterwards; a null getter result removes that key instead of
                    // storing null.
                    properties.put(EventAttribution.PROPERTY_REFERRER, eventAttribution.getReferrer());
                    properties.put(EventAttribution.PROPERTY_REFERRING_DOMAIN, eventAttribution.getReferringDomain());
                    properties.put(EventAttribution.PROPERTY_CAMPAIGN, eventAttribution.getCampaign());
                    properties.put(EventAttribution.PROPERTY_CONTENT, eventAttribution.getContent());
                    properties.put(EventAttribution.PROPERTY_MEDIA, eventAttribution.getMedia());
                    properties.put(EventAttribution.PROPERTY_SOURCE, eventAttribution.getSource());
                    properties.put(EventAttribution.PROPERTY_PUSH_SOURCE, eventAttribution.getPushSource());
                } catch (JsonSyntaxException | JSONException e) {
                    // Do nothing
                }
            }

            Amplitude.getInstance().logEvent(event.getName(), properties);
        }

        // Facebook Analytics
        final AppEventsLogger fbLogger = AppEventsLogger.newLogger(context);
        final Bundle parameters = new Bundle();

        if (properties == null) {
            AppsFlyerLib.getInstance().trackEvent(context, event.getName(), null);
            fbLogger.logEvent(event.getName());
        } else {
            Gson gson = new Gson();
            // The TypeToken captures the generic HashMap type for Gson; with Object values, JSON
            // numbers come back as Double and nested objects as maps.
            Type type = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> appsFlyerProperties = gson.fromJson(properties.toString(), type);

            // Changes the map in place, adding the AF_ keys before both AppsFlyer and Facebook
            // receive it.
            setAppsFlyerProperties(event, appsFlyerProperties);
            AppsFlyerLib.getInstance().trackEvent(context, event.getName(), appsFlyerProperties);

            // Facebook gets every map value, including the AppsFlyer additions, in its toString
            // form.
            for (Map.Entry<String, Object> entry : appsFlyerProperties.entrySet()) {
                parameters.putString(entry.getKey(), entry.getValue().toString());
            }
            fbLogger.logEvent(event.getName(), parameters);
        }
    }

    /**
     * Copies AppsFlyer's standard fields from the app's own keys: product id to content id, price
     * to price plus a fixed BRL currency (and to revenue for the buy-complete event), and category
     * name to content category. A content type is set only when a delivery key or the
     * online-payment key is present.
     */
    public static void setAppsFlyerProperties(Event event, HashMap<String, Object> appsFlyerProperties) {
        String productIdKey = TrackingEventParamKey.PRODUCT_ID.toString();
        String priceKey = TrackingEventParamKey.PRICE.toString();
        String categoryKey = TrackingEventParamKey.CATEGORY_NAME.toString();
        String correiosDeliveryKey = TrackingEventParamKey.CORREIOS_DELIVERY.toString();
        String handDeliveryKey = TrackingEventParamKey.HAND_DELIVERY.toString();
        String onlinepaymentKey = TrackingEventParamKey.ONLINE_PAYMENT.toString();

        final String contentType;

        boolean isAvailableForOnlineBuy = false;
        // Produtos com entrega pelos correios ou em mãos são tratados como disponíveis para compra online
        if (appsFlyerProperties.containsKey(correiosDeliveryKey) || appsFlyerProperties.containsKey(handDeliveryKey)) {
            isAvailableForOnlineBuy = true;
        } else if (appsFlyerProperties.containsKey(onlinepaymentKey)) {
            // With no delivery key, the online-payment value decides; its string form must be
            // "true" (in any case) to count, and anything else gives false.
            isAvailableForOnlineBuy = Boolean.parseBoolean(appsFlyerProperties.get(onlinepaymentKey).toString());
        }

        if (appsFlyerProperties.containsKey(productIdKey)) {
            appsFlyerProperties.put(TrackingEventParamKey.AF_CONTENT_ID.toString(), appsFlyerProperties.get(productIdKey));
        }

        if (appsFlyerProperties.containsKey(correiosDeliveryKey) ||
                appsFlyerProperties.containsKey(handDeliveryKey) ||
                appsFlyerProperties.containsKey(onlinepaymentKey)) {
            // For example, only the online-payment key with the value false gives
            // "product_offline", while a hand-delivery key gives "product" whatever the payment
            // value is.
            contentType = isAvailableForOnlineBuy ? "product" : "product_offline";
            appsFlyerProperties.put(TrackingEventParamKey.AF_CONTENT_TYPE.toString(), contentType);
        }

        if (appsFlyerProperties.containsKey(priceKey)) {
            appsFlyerProperties.put(TrackingEventParamKey.AF_PRICE.toString(), appsFlyerProperties.get(priceKey));
            appsFlyerProperties.put(TrackingEventParamKey.AF_CURRENCY.toString(), "BRL");

            String eventName = event.getName();
            // Revenue is added only for the buy-complete event, so other events that carry a price
            // report the price without revenue.
            if (eventName.equals(TrackingEvent.PAYMENTS_BUY_COMPLETE.getEventName()))
                appsFlyerProperties.put(TrackingEventParamKey.AF_REVENUE.toString(), appsFlyerProperties.get(priceKey));
        }

        if (appsFlyerProperties.containsKey(categoryKey)) {
            appsFlyerProperties.put(TrackingEventParamKey.AF_CONTENT_CATEGORY.toString(), appsFlyerProperties.get(categoryKey));
        }
    }
}
