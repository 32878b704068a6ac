/*
 * Defines the parameter keys for tracking events, each carrying the wire name that toString
 * returns. TrackerHelper uses that string as the JSON property name, the Bundle key and the
 * AppsFlyer map key. Changing a wire name changes what the analytics services receive, while
 * renaming a constant does not.
 */
package com.obmeza.android.tracking;

import java.io.Serializable;

public enum TrackingEventParamKey implements Serializable{
    CATEGORY_ID("category-id"),
    CATEGORY_NAME("category-name"),
    DESCRIPTION("description"),
    ENABLED("enabled"),
    ITEM_TYPE("item-type"),
    LOGIN_TYPE("login-type"),
    NUMBER("number"),
    RATING("rating"),
    TEXT("text"),
    HIDDEN("is-hidden"),
    CID("cid"),
    BUYER("buyer"),
    /**
     * BUYER_ID and USER_TO_ID share one wire name. When both are in one map, only one value
     * survives under that name in the JSON object and Bundle.
     */
    BUYER_ID("user-to-id"),
    SALE_ID("sale-id"),
    CHECKOUT_VALUE("value"),
    FEE("fee"),
    ORDER_BY("sort-order"),
    ITERATION_COUNT("iteration-number"),
    DISTANCE("distance"),
    MIN_PRICE("min-price"),
    MAX_PRICE("max-price"),
    DELIVERY("delivery-only"),
    SEARCH_KEYWORD("search-keyword"),
    SEARCH_ZIPCODE("search-zipcode"),
    SEARCH_TYPE("search-type"),
    NEW_LOCATION("new-location"),
    SEARCH_SUGGESTION("recurrent-search"),
    DISTANCE_TO_BUYER("distanceToBuyer"),
    DISTANCE_TO_SELLER("distanceToSeller"),
    LAT_BUYER("latBuyer"),
    LON_BUYER("lonBuyer"),
    LAT_SELLER("latSeller"),
    LON_SELLER("lonSeller"),
    IS_OK("is-ok"),
    VIEW_COUNT("view_number"),
    REASON("reason-text"),
    IS_OWNER("is_onwer"),
    IS_ANDROID("is-android"),
    IS_LAST_ANDROID("version-android"),
    SELLER("seller"),
    PRICE("price"),
    PAGE_NUMBER("page-number"),
    PRODUCT_CITY("product-city"),
    PRODUCT_COUNTRY("product-country"),
    PRODUCT_ID("product-id"),
    PRODUCT_NAME("product-name"),
    PRODUCT_ZIPCODE("product-zipcode"),
    SCREEN_NAME("screen"),
    TRACKING("tracking"),
    PUSH("push"),
    TAB("tab"),
    USER_CITY("user-city"),
    USER_COUNTRY("user-country"),
    USER_EMAIL("user-email"),
    MAX_USERS("max-user"),
    COUNT_USERS("count-users"),
    USER_ID("user-id"),
    USER_TO_ID("user-to-id"),
    CONVERSATION_ID("conversation-id"),
    ONLINE_PAYMENT("online-payment"),
    UNIQUE("first-time"),
    SELLER_OPTIONS_HELP(""),
    SELLER_OPTIONS_SELECT(""),
    SELLER_OPTIONS_USER_INFO(""),
    SELLER_OPTIONS_START(""),
    PRODUCT_OWNER("product-owner"),
    ERROR_CODE("error-code"),
    ERROR_MEASURE("error-measure"),
    ERROR_VALUE("error-value"),

    /**
     * TrackerHelper.trackAppsFlyerEvent fills these keys in from PRODUCT_ID, PRICE, CATEGORY_NAME
     * and the delivery and payment keys.
     */
    AF_CONTENT_ID("af_content_id"),
    AF_CONTENT_TYPE("af_content_type"),
    AF_PRICE("af_price"),
    AF_REVENUE("af_revenue"),
    AF_CURRENCY("af_currency"),
    AF_CONTENT_CATEGORY("af_content_category"),

    USER_ZIPCODE("user-zipcode"),
    NPS_SCORE("score"),
    NPS_ID("nps-id"),
    NPS_DATE("nps-date"),
    NPS_PROFILE("profile"),
    NPS_REASON_ID("comment-option"),
    NPS_SCORE_PROFILE("nps-profile"),
    FACEBOOK_SHARE("fb-share-enabled"),
    INSTALLMENTS("installments"),
    CHAT("chat"),

    /**
     * The presence of HAND_DELIVERY or CORREIOS_DELIVERY alone marks a product as online for
     * AppsFlyer, whatever the value.
     */
    HAND_DELIVERY("hand-delivery"),
    CORREIOS_DELIVERY("correios"),
    COMPLAINT_ID("complaint-code"),
    COMPLAINT_REASON("complaint-message"),
    DIALOG_NUMBER("dialog-number"),
    SWITCH_ON("on"),
    STATUS("status");

    private String mName;

    TrackingEventParamKey(String s) {
        mName = s;
    }

    /**
     * Every map-to-JSON, Bundle and AppsFlyer conversion relies on this returning the wire name
     * rather than the constant name.
     */
    @Override
    public String toString() {
        return mName;
    }
}
