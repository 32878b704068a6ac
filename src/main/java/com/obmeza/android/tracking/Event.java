/*
 * Holds one tracking event as a JSON object shaped like {"event": name, "properties": {...}},
 * which EventTracking reads back through getName and getProperties. Properties are added one at a
 * time into the nested object, and every JSON error is logged and swallowed so callers never see
 * an exception.
 */
package com.obmeza.android.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guarda todos os dados necessarios sobre um evento de tracking
 */
public class Event extends JSONObject {

    private static final String NAME_EVENT = "event";
    private static final String NAME_PROPERTIES = "properties";

    public Event(String eventName) {
        try {
            put(NAME_EVENT, eventName);
            put(NAME_PROPERTIES, new JSONObject());
        } catch (JSONException e) {
            Log.w("Events", "Ocorreu um erro inesperado: " + e.getMessage());
        }
    }

    public void putProperty(String propertyName, String propertyValue) {
        try {
            // Fetches the nested object that the constructor created and changes it in place;
            // passing a null value removes that property, as org.json put does.
            JSONObject properties = getJSONObject(NAME_PROPERTIES);
            properties.put(propertyName, propertyValue);
        } catch (JSONException e) {
            Log.w("Events", "Ocorreu um erro inesperado: " + e.getMessage());
        }
    }

    @NonNull
    public String getName() {
        // Falls back to an empty string when the name key is absent, so the result is never null.
        String eventName = "";
        try {
            eventName = getString(NAME_EVENT);
        } catch (JSONException e) {
            Log.w("Events", "Ocorreu um erro inesperado: " + e.getMessage());
        }
        return eventName;
    }

    @Nullable
    public JSONObject getProperties() {
        JSONObject properties = null;
        // Returns null when the properties key has been removed; EventTracking then logs the event
        // by name only.
        if (has(NAME_PROPERTIES)) {
            try {
                properties = getJSONObject(NAME_PROPERTIES);
            } catch (JSONException e) {
                Log.w("Events", "Ocorreu um erro inesperado: " + e.getMessage());
            }
        }
        return properties;
    }

    /**
     * Event names, property keys and property values meant for use with this class.
     */
    public interface NAMES {
        String DEEPLINK_CLICK = "deeplink-clicked";
        String PRODUCT_PURCHASE_FAILURE = "product-detail-buy-alert";
        String CHAT_MESSAGE_SEND_FAILURE = "user-sent-message-fail";
    }

    public interface PROPERTIES {
        String LINK = "link";
        String PAYMENT_METHOD = "payment-method";
    }

    public interface VALUES {
        String PAYMENT_METHOD_BANK_SLIP = "slip";
        String PAYMENT_METHOD_CREDIT_CARD = "cc";
    }
}
