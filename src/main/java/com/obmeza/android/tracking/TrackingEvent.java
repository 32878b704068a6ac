/*
 * Defines the fixed set of analytics events the app can report. Each constant pairs an event-name
 * string with four conversion-tracking values. Constants built with one argument get empty-string
 * id, label and value and a repeatable flag of true. Constants built with five arguments carry
 * explicit values, and a few of them pass null for id and label. Callers pick a constant and read
 * its fields through the getters; the enum itself records nothing and its fields are set only
 * during class initialization.
 */
package com.obmeza.android.tracking;

/**
 * Constant order has no effect on the event strings, so entries can be moved between groups, but
 * ordinal() and values() order shift if they are moved.
 */
public enum TrackingEvent {

    /**
     * The first three constants form a like / dislike / suggestion set that shares one name
     * prefix, so reports can group them by that prefix.
     */
    SHIP_LIKE("online-payment-free-shipping-like"),
    SHIP_NLIKE("online-payment-free-shipping-dont-like"),
    SHIP_SUGESTION("online-payment-free-shipping-suggestion-send"),

    /**
     * Chat constants use the one-argument constructor, so their conversion fields are empty
     * strings.
     */
    CHAT_LIST("chat-list"),
    CHAT_SCREEN("chat-screen"),
    CHAT_MESSAGE_REFRESH("chat-screen-refresh"),

    /**
     * These three constants share one event name, so a receiver that sees only the string cannot
     * tell which of them fired; compare constants, not names, when the difference matters.
     */
    SELLER_OPTIONS_HELP("delivery-options-start"),
    SELLER_OPTIONS_USER_INFO("delivery-options-start"),
    SELLER_OPTIONS_BACK("delivery-options-start"),
    /**
     * Measure-alert events reuse the product-edit-payment prefix that the shipping-info flow
     * further down also uses.
     */
    SELLER_PRODUCT_SIZE_ERROR("product-edit-payment-change-measures"),
    SELLER_PRODUCT_SIZE_ERROR_CANCEL("product-edit-payment-cancel-measure-alert"),
    SELLER_PRINT_LABEL("sale-print-label"),
    SELLER_CANCEL_ONLINE_SELLING("product-edit-payment-abandon"),

    BUYER_TUTORIAL("buy-button-tutorial"),
    /**
     * Same event name as PAYMENTS_BUY_START, and BUYER_ABANDON_BUY matches PAYMENTS_BUY_ABANDON,
     * so either constant of each pair produces the same string.
     */
    BUYER_START("product-detail-buy-start"),
    BUYER_ADDRESS_TYPING("product-detail-buy=address"),
    BUYER_ABANDON_BUY("product-detail-buy-abandon"),

    CHANGE_TAB("product-list-switch-tab"),
    /**
     * Same event name as APP_CLICK_HOME_FAV.
     */
    FAVORITE_HOME("product-list-favorite"),
    /**
     * Same event name as PAYMENTS_HELP.
     */
    HELP("help"),

    BUYER_PRODUCT_DETAIL_BACK("product-detail-buy-back"),
    BUYER_PRODUCT_DETAIL_CHANGECC("product-detail-buy-change-cc"),
    //SELLER
    SALE_LIST("sale-list"),
    /**
     * SALE_LIST, SALE_SCREEN, SALE_ACCEPT and SALE_REJECT each share their name with a PAYMENTS_
     * constant below (MY_SALES_SCREEN, SALE_SCREEN, SALE_ACCEPT, SALE_REJECT).
     */
    SALE_SCREEN("sale-screen"),
    SALE_ACCEPT("sale-accept"),
    SALE_REJECT("sale-reject"),
    SALE_SOLD_ALREADY("sale-sold-already"),
    SALE_SOLD_ABANDON("sale-abandon"),
    SALE_SOLD_REJECTED_REASON_DONE("sale-rejected-reason-done"),
    /**
     * Its string differs from SALE_SOLD_ALREADY ("sale-sold-already"), so the two stay separate
     * events.
     */
    SALE_SOLD_REJECTED_REASON_ALREADY("sale-rejected-sold-already"),
    SALE_TRACKING_CODE("sale-tracking-code"),
    PAYMENTS_MY_SALES_SCREEN("sale-list"),
    PAYMENTS_SALE_SCREEN("sale-screen"),
    PAYMENTS_SALE_ACCEPT("sale-accept"),
    /**
     * The buyer chat uses the purchase- prefix and the seller chat the sale-follow-up- prefix,
     * matching the buyer and seller screens elsewhere.
     */
    PAYMENTS_CHAT_BUYER("purchase-chat"),
    PAYMENTS_CHAT_SELLER("sale-follow-up-chat"),
    PAYMENTS_SALE_ACCEPT_CHAT("sale-accept-chat"),
    PAYMENTS_SALE_REJECT("sale-reject"),
    PAYMENTS_SALE_COMPLETE_SCREEN("sale-successfull-screen"),
    PAYMENTS_SALE_CANCEL_SCREEN("sale-rejected-by-buyer-screen"),
    PAYMENTS_SALE_CANCEL_CHAT("sale-rejected-by-buyer-chat"),

    /**
     * Buyer-side list and screen events, the counterpart of the sale-list and sale-screen names
     * above.
     */
    PAYMENTS_MY_DEALS_SCREEN("purchase-list"),
    PAYMENTS_PURCHASE_SCREEN("purchase-screen"),

    //Conta Bancaria
    PAYMENTS_BANK_SCREEN("bank-screen"),
    /**
     * Withdraw start and complete form a pair, so the difference between their counts gives
     * unfinished withdrawals.
     */
    PAYMENTS_BANK_WITHDRAW_START("bank-withdraw-start"),
    PAYMENTS_BANK_WITHDRAW_COMPLETE("bank-withdraw-complete"),
    //Seller Online Payment
    PAYMENTS_SHIPPING_INFO_SCREEN("product-edit-payment-start"),
    /**
     * The step numbers live only in the constant names; nothing here enforces that step 1 is
     * reported before step 2 or 3.
     */
    PAYMENTS_SHIPPING_STEP_1("product-edit-payment-user-info"),
    PAYMENTS_SHIPPING_STEP_2("product-edit-payment-measures"),
    PAYMENTS_SHIPPING_STEP_3("product-edit-payment-user-address "),
    PAYMENTS_SHIPPING_INFO_DELIVERY ("product-edit-payment-set-delivery"),
    PAYMENTS_SHIPPING_INFO_COMPLETE("product-edit-payment-complete"),
    PAYMENTS_SHIPPING_INFO_COMPLETE_UNIQUE ("product-edit-payment-complete-unique"),
    PAYMENTS_SHIPPING_INFO_FAIL("product-edit-payment-alert"),
    /**
     * Same event name as SELLER_CANCEL_ONLINE_SELLING.
     */
    PAYMENTS_SHIPPING_INFO_ABANDON("product-edit-payment-abandon"),

    //Online Payments
    PAYMENTS_BUY_START("product-detail-buy-start"),
    /**
     * Buy-flow screens all share the product-detail-buy- prefix with the edit events near the end
     * of the list.
     */
    PAYMENTS_BUY_SCREEN("product-detail-buy-address"),
    PAYMENTS_BUY_CREDIT_CARD_SCREEN("product-detail-buy-add-card-info"),
    PAYMENTS_BUY_COMPLETE("product-detail-buy-complete"),
    PAYMENTS_BUY_ABANDON("product-detail-buy-abandon"),


    PAYMENTS_HELP("help"),


    //Seller
    PAYMENTS_TRACKING_SCREEN("sale-follow-up-screen"),
    PAYMENTS_TRACKING_CODE("sale-follow-up-tracking"),
    /**
     * Its string has the purchase- prefix although its neighbours use sale-follow-up-, so
     * prefix-based grouping places it with buyer events.
     */
    PAYMENTS_TRACKING_CODE_COPY("purchase-tracking-code"),
    PAYMENTS_PRINT_LABEL("sale-follow-up-print-label"),

    //Credit Card Selection
    PAYMENTS_CREDIT_CARD_SELECTION_SCREEN("product-detail-buy-select-credit-card"),

    //Caught product
    PAYMENTS_PURCHASE_CAUGHT("purchase-received-product-start"),
    /**
     * Start and complete pair, like the rejection pair that follows.
     */
    PAYMENTS_PURCHASE_CAUGHT_SUBMIT("purchase-received-product-complete"),

    PAYMENTS_PURCHASE_REJECTION_START("purchase-reject-start"),
    PAYMENTS_PURCHASE_REJECTION_SUBMIT("purchase-reject-complete"),

    //MVP Delivery
    SHIP_MVP_CLICK_RUN("shipping-mvp-click-run"),
    /**
     * Every shipping-mvp constant uses the one-argument constructor, so none carries a conversion
     * id or label.
     */
    SHIP_MVP_SETUP("shipping-mvp-setup"),
    SHIP_MVP_RESOLUTION("shipping-mvp-resolution"),
    SHIP_MVP_CHECK_COUNT("shipping-mvp-check-count"),
    SHIP_MVP_CHECK_DISTANCE_BUYER("shipping-mvp-check-distance-buyer"),
    SHIP_MVP_CHECK_DISTANCE_SELLER("shipping-mvp-check-distance-seller"),
    /**
     * Its string "shipping-mvp-product-price" differs from SHIP_MVP_CHECK_PRICE's
     * "shipping-mvp-check-price", so the two remain distinct events.
     */
    SHIP_MVP_CHECK_PRODUCT_PRICE("shipping-mvp-product-price"),
    SHIP_MVP_CHECK_PLATFORM("shipping-mvp-check-platform"),
    SHIP_MVP_CHECK_CATEGORY("shipping-mvp-check-category"),
    SHIP_MVP_CHECK_ISIPHONE("shipping-mvp-check-isiphone"),
    SHIP_MVP_CHECK_RESOLUTION("shipping-mvp-check-resolution"),
    SHIP_MVP_CHECK_PRICE("shipping-mvp-check-price"),
    SHIP_MVP_CHECK_VERSION("shipping-mvp-check-version"),
    SHIP_MVP_END("shipping-mvp-end"),
    SHIP_DIALOG_PRESENTATION_DELIVERY("shipping-dialog-presentation-delivery"),
    SHIP_DIALOG_PRESENTATION_DELIVERY_DIMISS("shipping-dialog-presentation-delivery-dimiss"),

    //Fashion
    FASHION_START("product-sell-fashion-start"),

    //User
    SETTINGS_SCREEN("settings-screen"),
    /**
     * Login and signup events here are one-argument, unlike the DUMMY_ copies below, which carry
     * conversion fields.
     */
    LOGIN_SCREEN("login-screen"),
    LOGIN_FB("login-fb"),
    LOGIN_EMAIL("login-email"),
    SIGNUP_EMAIL("signup-email"),
    LOGOUT("logout"),
    OPEN_APP("open-app"),
    APP_INVITE_FB("app-invite-fb"),
    APP_CLICK_HOME_CHAT("product-list-ask-question"),
    /**
     * Shares its string with FAVORITE_HOME.
     */
    APP_CLICK_HOME_FAV("product-list-favorite"),


    PRODUCT_LIST("product-list"),
    /**
     * Five-argument form, in order: event name, conversion id, label, value, repeatable flag.
     * Every five-argument constant with a non-null id passes this same id string; only the label
     * varies.
     */
    PRODUCT_DETAIL("product-detail-visit", "958922623", "Hg1CCLGq11oQ__6fyQM", "0.00", true),
    PRODUCT_DETAIL_OFFER("product-detail-offer", "958922623", "C_N0CJL21loQ__6fyQM", "0.00", true),
    PRODUCT_DETAIL_ASK_QUESTION("product-detail-ask-question", "958922623", "XyIOCLKx31oQ__6fyQM", "0.00", true),
    PRODUCT_DETAIL_SOLD("product-detail-sold", "958922623", "DA74CK_U1loQ__6fyQM", "0.00", true),

    PRODUCT_DETAIL_LIKE("product-detail-like"),
    PRODUCT_DETAIL_DISLIKE("product-detail-dislike"),
    PRODUCT_DETAIL_MAP("product-detail-show-map"),
    PRODUCT_DETAIL_SHARE("product-detail-share"),

    /**
     * The share variants (this one and the error, cancel, whatsapp, email and favorite entries)
     * reuse one label, while SHARE_COMPLETE is one-argument and so has empty conversion fields.
     */
    PRODUCT_DETAIL_FACEBOOK_SHARE("product-detail-share-facebook", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    PRODUCT_DETAIL_FACEBOOK_SHARE_COMPLETE("product-detail-share-facebook-complete"),
    PRODUCT_DETAIL_FACEBOOK_SHARE_ERROR("product-detail-share-facebook-error", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    PRODUCT_DETAIL_FACEBOOK_SHARE_CANCELLLED("product-detail-share-facebook-cancel", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    PRODUCT_DETAIL_WHATSAPP_SHARE("product-detail-share-whatsapp", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    PRODUCT_DETAIL_EMAIL_SHARE("product-detail-share-email", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),

    PRODUCT_DETAIL_FAVORITE("product-detail-favorite", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    /**
     * Removing a favorite is one-argument, unlike adding one, so only the add carries conversion
     * values.
     */
    PRODUCT_DETAIL_FAVORITE_REMOVE("product-detail-remove-favorite"),
    PRODUCT_DETAIL_FAVORITE_CHAT("product-detail-favorite-chat"),

    /**
     * Report events carry no conversion values.
     */
    PRODUCT_REPORT("report-product"),
    PRODUCT_REPORT_FAILURE("report-product-failed"),

    /**
     * From here the sell and edit flows come in pairs with parallel names; adding a step to one
     * flow usually means adding the matching constant to the other.
     */
    PRODUCT_SELL("product-sell-start"),
    PRODUCT_EDIT("product-edit-start"),

    PRODUCT_SELL_ERROR("product-sell-alert"),
    PRODUCT_EDIT_ERROR("product-edit-alert"),

    PRODUCT_SELL_ADD_PIC("product-sell-add-picture"),
    PRODUCT_EDIT_ADD_PIC("product-edit-add-picture"),

    PRODUCT_SELL_EDIT_TITLE("product-sell-edit-title"),
    PRODUCT_EDIT_EDIT_TITLE("product-edit-edit-title"),

    PRODUCT_SELL_EDIT_PRICE("product-sell-edit-price"),
    PRODUCT_EDIT_EDIT_PRICE("product-edit-edit-price"),

    PRODUCT_SELL_EDIT_DESCRIPTION("product-sell-edit-description"),
    PRODUCT_EDIT_EDIT_DESCRIPTION("product-edit-edit-description"),

    PRODUCT_SELL_EDIT_CURRENCY("product-sell-edit-currency"),
    PRODUCT_EDIT_EDIT_CURRENCY("product-edit-edit-currency"),

    PRODUCT_SELL_EDIT_CATEGORY("product-sell-edit-category"),
    PRODUCT_EDIT_EDIT_CATEGORY("product-edit-edit-category"),

    PRODUCT_SELL_EDIT_SHARE_FB("product-sell-edit-share-fb"),
    PRODUCT_EDIT_EDIT_SHARE_FB("product-edit-edit-share-fb"),

    /**
     * Validation failures are reported per flow, sell or edit, with distinct names.
     */
    PRODUCT_SELL_FORM_VALIDATION_FAILED("product-sell-form-validation-failed"),
    PRODUCT_EDIT_FORM_VALIDATION_FAILED("product-edit-form-validation-failed"),

    /**
     * These two are one-argument, while the sell-side complete, error and cancel results just
     * below carry conversion fields.
     */
    PRODUCT_SELL_SHARED_FB("product-sell-shared-fb"),
    PRODUCT_EDIT_SHARED_FB("product-edit-shared-fb"),

    /**
     * Complete, error and cancel share one label, so they cannot be told apart by label alone,
     * only by event name.
     */
    PRODUCT_SELL_SHARED_FB_COMPLETE("product-sell-shared-fb-complete", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_SELL_SHARED_FB_ERROR("product-sell-shared-fb-error", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_SELL_SHARED_FB_CANCEL("product-sell-shared-fb-cancel", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),

    //review
    PRODUCT_REVIEW_SELLER_TO_BUYER_MAIN("review-seller-to-buyer-main", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_REVIEW_SELLER_TO_BUYER_STARS("review-seller-to-buyer-stars", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_REVIEW_SELLER_TO_BUYER_SUCCESS("review-seller-to-buyer-success", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_REVIEW_SELLER_TO_BUYER_OUTSIDE_OBMEZA("review-seller-to-buyer-outside-obmeza", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_REVIEW_BUYER_TO_SELLER_NOTIFICATION("review-buyer-to-seller-notification", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_REVIEW_BUYER_TO_SELLER_NOTIFICATION_TAB("review-buyer-to-seller-notification-tab", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_REVIEW_BUYER_TO_SELLER_STARS("review-buyer-to-seller-stars", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_REVIEW_BUYER_TO_SELLER_SUCCESS("review-buyer-to-seller-success", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),

    //produt retirement
    PRODUCT_RETIREMENT_MAIN("product-retirement-main", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_ACTION_KEEP("product-action-keep", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    PRODUCT_ACTION_REMOVE("product-action-remove", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),

    //push
    PUSH_RECEIVED("push-received", null, null, "0.00", true),
    PUSH_CLICKED("push-clicked", null, null, "0.00", true),

    //rating
    DIALOG_RATING_MAIN("dialog-rating-main", null, null, "0.00", true),
    DIALOG_RATING_CONFIRM("dialog-rating-confirm", null, null, "0.00", true),
    DIALOG_RATING_LATER("dialog-rating-later", null, null, "0.00", true),
    DIALOG_RATING_CONTACT("dialog-rating-contact", null, null, "0.00", true),
    DIALOG_RATING_STORe("dialog-rating-store", null, null, "0.00", true),

    /**
     * The sell and edit abandon events share one label.
     */
    PRODUCT_SELL_ABANDON("product-sell-abandon", "958922623", "Fe0DCMTG31oQ__6fyQM", "0.00", true),
    PRODUCT_EDIT_ABANDON("product-edit-abandon", "958922623", "Fe0DCMTG31oQ__6fyQM", "0.00", true),

    /**
     * The sell and edit complete events share the label used by the share variants above.
     */
    PRODUCT_SELL_COMPLETE("product-sell-complete", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    PRODUCT_EDIT_COMPLETE("product-edit-complete", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),



    /**
     * Check and uncheck events exist for both sell and edit, all one-argument.
     */
    PRODUCT_SELL_ONLINE_PAYMENT_CHECK("product-sell-check-online-payment"),
    PRODUCT_SELL_ONLINE_PAYMENT_UNCHECK("product-sell-uncheck-online-payment"),
    PRODUCT_EDIT_ONLINE_PAYMENT_CHECK("product-edit-check-online-payment"),
    PRODUCT_EDIT_ONLINE_PAYMENT_UNCHECK("product-edit-uncheck-online-payment"),
    /**
     * Label is the literal string "NO_CODE", which is neither null nor empty, so a check for a
     * missing label treats these constants as having one.
     */
    PRODUCT_SELL_CONFIRMATION("product-sell-confirmation", "958922623", "NO_CODE", "0,00", true),
    PRODUCT_SELL_CONFIRMATION_POST("product-sell-confirmation-post", "958922623", "NO_CODE", "0,00", true),
    PRODUCT_SELL_CONFIRMATION_PROFILE("product-sell-confirmation-profile", "958922623", "NO_CODE", "0,00", true),
    PRODUCT_SELL_CONFIRMATION_CLOSE("product-sell-confirmation-close", "958922623", "NO_CODE", "0,00", true),

    /**
     * Only search start and complete carry conversion fields; the filter and location events after
     * them are one-argument.
     */
    SEARCH_START("search-start", "958922623", "NO_CODE", "0.00", true),
    SEARCH_COMPLETE("search-complete", "958922623", "NO_CODE", "0.00", true),
    SEARCH_QUICK_ORDER_BY("search-quick-filter-sort-order"),
    SEARCH_QUICK_CATEGORY("search-quick-filter-category"),
    SEARCH_FILTER_SCREEN("search-adv-start"),
    SEARCH_FILTER_APPLY("search-adv-complete"),
    SEARCH_FILTER_CATEGORY_CHECK("search-select-category"),
    SEARCH_FILTER_ORDER_BY("search-edit-sort-order"),
    SEARCH_FILTER_DISTANCE_CHECK("search-edit-distance"),
    SEARCH_FILTER_PRICE_CHANGE("search-edit-price"),
    SEARCH_FILTER_MIN_PRICE_CHANGE("search-edit-min-price"),
    SEARCH_FILTER_MAX_PRICE_CHANGE("search-edit-max-price"),
    SEARCH_LOCATION_SCREEN("search-edit-location"),
    SEARCH_LOCATION_CHANGE("search-edit-location-complete"),
    SEARCH_LOCATION_CHANGE_CANCEL("search-edit-location-cancel"),
    /**
     * The constant name mentions free shipping but the string is "search-edit-delivery"; receivers
     * see only the string.
     */
    SEARCH_FILTER_FREE_SHIPPING("search-edit-delivery"),
    SEARCH_FILTER_CLEAR("search-adv-clear"),
    SEARCH_FILTER_CANCEL("search-adv-cancel"),
    SEARCH_CLEAR("search-clear"),
    /**
     * The sent-message event has its own label, shared only by nothing else above;
     * DUMMY_USER_SENT_MESSAGE has a different one.
     */
    USER_SENT_MESSAGE("user-sent-message", "958922623", "FuN0COTU31oQ__6fyQM", "0.00", true),
    /**
     * DUMMY_ constants mirror regular ones with a "dummy-" name prefix and always carry conversion
     * fields, even where the regular twin is one-argument.
     */
    DUMMY_LOGIN_SCREEN("dummy-login-screen", "958922623", "E7TqCOrLg1wQ__6fyQM", "0.00", true),
    DUMMY_LOGIN_FB("dummy-login-fb", "958922623", "XJJ6CMr_xlsQ__6fyQM", "0.00", true),
    DUMMY_LOGIN_EMAIL("dummy-login-email", "958922623", "oT01CN7Cx1sQ__6fyQM", "0.00", true),
    DUMMY_SIGNUP_EMAIL("dummy-signup-email", "958922623", "fe_nCPCEx1sQ__6fyQM", "0.00", true),
    DUMMY_LOGOUT("dummy-logout", "958922623", "PpDtCPXLz1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_LIST("dummy-product-list", "958922623", "lPoBCJ6Dx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL("dummy-product-detail-visit", "958922623", "ZS_jCIzHx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_OFFER("dummy-product-detail-offer", "958922623", "CwioCMPIx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_ASK_QUESTION("dummy-product-detail-ask-question", "958922623", "oEp5CKrRz1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_SOLD("dummy-product-detail-sold", "958922623", "IbPWCNjIx1sQ__6fyQM", "0.00", true),
    /**
     * The DUMMY_ share and favorite entries reuse the label of their non-dummy counterparts.
     */
    DUMMY_PRODUCT_DETAIL_FACEBOOK_SHARE("dummy-product-detail-share-facebook", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_FACEBOOK_SHARE_COMPLETE("dummy-product-detail-share-facebook-complete", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_FACEBOOK_SHARE_ERROR("dummy-product-detail-share-facebook-error", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_FACEBOOK_SHARE_CANCELLED("dummy-product-detail-share-facebook-cancel", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_WHATSAPP_SHARE("dummy-product-detail-share-whatsapp", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_EMAIL_SHARE("dummy-product-detail-share-email", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_FAVORITE("dummy-product-detail-favorite", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_DETAIL_FAVORITE_CHAT("dummy-product-detail-favorite-chat", "958922623", "IR96CK_t1VoQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL("dummy-product-sell-start", "958922623", "WiTyCKiQx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT("dummy-product-edit-start", "958922623", "WiTyCKiQx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_ADD_PIC("dummy-product-sell-add-picture", "958922623", "saIyCMfTz1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_ADD_PIC("dummy-product-edit-add-picture", "958922623", "saIyCMfTz1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_EDIT_TITLE("dummy-product-sell-edit-title", "958922623", "xSLWCL3Vz1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_EDIT_TITLE("dummy-product-edit-edit-title", "958922623", "xSLWCL3Vz1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_EDIT_PRICE("dummy-product-sell-edit-price", "958922623", "7yxKCO6Rx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_EDIT_PRICE("dummy-product-edit-edit-price", "958922623", "7yxKCO6Rx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_EDIT_DESCRIPTION("dummy-product-sell-edit-description", "958922623", "gknHCLbRz1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_EDIT_DESCRIPTION("dummy-product-edit-edit-description", "958922623", "gknHCLbRz1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_EDIT_CURRENCY("dummy-product-sell-edit-currency", "958922623", "e9lRCO-Px1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_EDIT_CURRENCY("dummy-product-edit-edit-currency", "958922623", "e9lRCO-Px1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_EDIT_CATEGORY("dummy-product-sell-edit-category", "958922623", "mbk8CJjmx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_EDIT_CATEGORY("dummy-product-edit-edit-category", "958922623", "mbk8CJjmx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_EDIT_SHARE_FB("dummy-product-sell-edit-share-fb", "958922623", "81F5CJvmx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_EDIT_SHARE_FB("dummy-product-edit-edit-share-fb", "958922623", "81F5CJvmx1sQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_FORM_VALIDATION_FAILED("dummy-product-sell-form-validation-failed", "958922623", "hUuKCPyp0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_FORM_VALIDATION_FAILED("dummy-product-edit-form-validation-failed", "958922623", "hUuKCPyp0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_SHARED_FB("dummy-product-sell-shared-fb", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_SHARED_FB("dummy-product-edit-shared-fb", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_SHARED_FB_COMPLETE("dummy-product-sell-shared-fb-complete", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_SHARED_FB_ERROR("dummy-product-sell-shared-fb-error", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_SHARED_FB_CANCEL("dummy-product-sell-shared-fb-cancel", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    /**
     * Sits inside the DUMMY_ block but its name has no "dummy-" prefix, so it reports as a regular
     * event.
     */
    PRODUCT_SELL_COMPLETE_FIRST("product-sell-complete-first", "958922623", "YGx3CI2s0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_ABANDON("dummy-product-sell-abandon", "958922623", "sDRiCLut0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_ABANDON("dummy-product-edit-abandon", "958922623", "sDRiCLut0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_SELL_COMPLETE("dummy-product-sell-complete", "958922623", "SJLYCNip0FsQ__6fyQM", "0.00", true),
    DUMMY_PRODUCT_EDIT_COMPLETE("dummy-product-edit-complete", "958922623", "SJLYCNip0FsQ__6fyQM", "0.00", true),
    /**
     * Same "NO_CODE" label pattern as the regular confirmation constants.
     */
    DUMMY_PRODUCT_SELL_CONFIRMATION("dummy-product-sell-confirmation", "958922623", "NO_CODE", "0,00", true),
    DUMMY_PRODUCT_SELL_CONFIRMATION_POST("dummy-product-sell-confirmation-post", "958922623", "NO_CODE", "0,00", true),
    DUMMY_PRODUCT_SELL_CONFIRMATION_PROFILE("dummy-product-sell-confirmation-profile", "958922623", "NO_CODE", "0,00", true),
    DUMMY_PRODUCT_SELL_CONFIRMATION_CLOSE("dummy-product-sell-confirmation-close", "958922623", "NO_CODE", "0,00", true),
    DUMMY_SEARCH_COMPLETE("dummy-search-complete", "958922623", "NO_CODE", "0.00", true),
    DUMMY_SEARCH_START("dummy-search-start", "958922623", "NO_CODE", "0.00", true),
    DUMMY_USER_SENT_MESSAGE("dummy-user-sent-message", "958922623", "yOGhCMOv0FsQ__6fyQM", "0.00", true),
    //NPS
    NPS_START("nps-start"),
    NPS_SCORE_SELECTION("select-nps-score"),
    NPS_SCORE_SUBMIT("nps-score"),
    NPS_REASON_SUBMIT("nps-comment"),
    NPS_ALREADY_ANSWERED("nps-already-answered"),

    ////Category Filter
    CATEGORY_FILTER_START("filter-category-start"),
    CATEGORY_FILTER_CLEAR("filter-category-clear"),
    CATEGORY_FILTER_COMPLETE("filter-category-complete"),

    //Credit Card and Address Edit

    //User
    PAYMENTS_EDIT_CPF("product-detail-buy-edit-cpf"),

    //Address
    PAYMENTS_EDIT_RECIPIENT("product-detail-buy-edit-recipient-name"),
    /**
     * Each address field has its own edit event, so the field being edited is encoded only in the
     * string.
     */
    PAYMENTS_EDIT_POSTAL_CODE("product-detail-buy-edit-postal-code"),
    PAYMENTS_EDIT_ADDRESS("product-detail-buy-edit-address"),
    PAYMENTS_EDIT_ADDRESS_NUMBER("product-detail-buy-edit-address-nr"),
    PAYMENTS_EDIT_ADDRESS_COMPLEMENT("product-detail-buy-edit-address-compl"),

    //Credit Card
    PAYMENTS_PRODUCT_INSTALLMENT_OPEN("product-detail-buy-select-installments-start"),
    PAYMENTS_PRODUCT_INSTALLMENT_CLICK("product-detail-buy-select-installments"),
    PAYMENTS_EDIT_HOLDER("product-detail-buy-edit-cc-holder-name"),
    PAYMENTS_EDIT_CARD_CPF("product-detail-buy-edit-cc-cpf"),
    PAYMENTS_EDIT_CARD_NUMBER("product-detail-buy-edit-cc-number"),
    PAYMENTS_EDIT_CVC("product-detail-buy-edit-cc-cvv"),
    PAYMENTS_EDIT_EXPIRATION_DATE("product-detail-buy-edit-cc-expiration-date"),

    //CVV
    PAYMENTS_BUY_CVC_DIALOG("product-detail-buy-insert-cvv-code"),

    //Account Removal
    ACCOUNT_REMOVAL_START("remove-account-start"),
    /**
     * The cancel constant reports as "remove-account-abandon".
     */
    ACCOUNT_REMOVAL_CANCEL("remove-account-abandon"),
    ACCOUNT_REMOVAL_COMPLETE("remove-account-complete"),

    //contact
    CONTACT_SCREEN("contact-screen"),
    /**
     * Last constant; the list is closed by the lone semicolon on the next line.
     */
    CONTACT_SEND_COMPLETE("contact-send"),
    /**
     * The semicolon is required because fields and constructors follow the constants; the comma
     * before it is legal in an enum list.
     */
    ;

    /**
     * Set once in a constructor and never changed; every constant passes a non-null literal, and
     * several constants share the same value.
     */
    private String mEventName;


    /**
     * Conversion-tracking fields hold "" for one-argument constants, null for id and label on the
     * push and rating constants, and the given strings otherwise.
     */
    private String mGoogleConversionTrackingId;
    private String mGoogleConversionTrackingLabel;
    private String mGoogleConversionTrackingValue;
    /**
     * Every constant sets this to true: the one-argument constructor hard-codes true and every
     * five-argument constant passes true.
     */
    private boolean mGoogleConversionTrackingIsRepeatable;

    /**
     * Stores the arguments as given, with no null or format check, which is how null id and label
     * values reach the getters.
     */
    TrackingEvent(final String eventName,
                  final String googleConversionTrackingId,
                  final String googleConversionTrackingLabel,
                  final String googleConversionTrackingValue,
                  final boolean googleConversionTrackingIsRepeatable
    ){
        mEventName = eventName;

        mGoogleConversionTrackingId = googleConversionTrackingId;
        mGoogleConversionTrackingLabel = googleConversionTrackingLabel;
        mGoogleConversionTrackingValue = googleConversionTrackingValue;
        mGoogleConversionTrackingIsRepeatable = googleConversionTrackingIsRepeatable;
    }

    /**
     * Defaults the conversion fields so a constant declared with only a name still returns
     * non-null strings from the getters.
     */
    TrackingEvent(final String eventName){
        mEventName = eventName;

        mGoogleConversionTrackingId = "";
        mGoogleConversionTrackingLabel = "";
        mGoogleConversionTrackingValue = "";
        // Defaulting to true means one-argument constants are flagged repeatable like all the
        // others.
        mGoogleConversionTrackingIsRepeatable = true;
    }


    /**
     * Returns the name string passed to the constructor; it is not unique, so use the constant
     * itself as a key where identity matters.
     */
    public String getEventName(){
        return mEventName;
    }

    /**
     * May return null, "" or the shared id string, depending on which constructor the constant
     * used.
     */
    public String getGoogleConversionTrackingId() {
        return mGoogleConversionTrackingId;
    }

    /**
     * May return null, "", "NO_CODE" or a label string, per the constant's declaration.
     */
    public String getGoogleConversionTrackingLabel() {
        return mGoogleConversionTrackingLabel;
    }

    /**
     * Returned as the literal string with no numeric parsing; the constants use both "0.00" and
     * "0,00", so a caller that parses it must accept both forms.
     */
    public String getGoogleConversionTrackingValue() {
        return mGoogleConversionTrackingValue;
    }

    /**
     * Returns true for every constant, so a branch on false is never taken.
     */
    public boolean isGoogleConversionTrackingIsRepeatable() {
        return mGoogleConversionTrackingIsRepeatable;
    }
}
