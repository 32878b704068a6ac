/*
 * Shared keys for intent extras and bundles, chat action names, activity request codes and a
 * user-avatar URL pattern, held as static constants in a class that cannot be instantiated.
 */
package com.obmeza.android.utils;

public final class Constants {

    /**
     * Sender and receiver must use the same constant, since bundle keys match only on the exact
     * string, case included.
     */
    public final static String ACTION_DEFINED_EXTRA = "action_defined";
    public final static String ACTION_DEFINED_VALUE_EXTRA = "action_defined_value";
    public static final String CONVERSATION_MESSAGE_OBJECT_ID_EXTRA = "conversation_message";
    public static final String OBJECT_ID_EXTRA = "objectId";
    public static final String BUNDLE_EXTRA_MESSAGE_CONTENT = "message_content";
    public static final String MAKE_OFFER_CHAT_ACTION = "make_offer";
    public static final String PRODUCT_LIKED_CHAT_ACTION = "product_liked";
    public static final String USER_LIKED_CHAT_ACTION = "user_liked";
    public static final String BUNDLE_KEY_MESSAGE_TYPE = "message_type";
    public static final String BUNDLE_KEY_PRODUCT_ID = "product_id";
    public static final String BUNDLE_KEY_LOGIN_TYPE = "login_type";
    public static final int MAX_NUM_IMAGES = 5;
    /**
     * The request codes are all distinct, so a single result callback can tell which request each
     * result answers.
     */
    public static final int REQUEST_CHECK_SETTINGS = 433;
    public static final int REQUEST_CODE_LOGIN = 537;
    public static final int REQUEST_CODE_RESET_PASSWORD = 536;
    public static final int REQUEST_CODE_FACEBOOK = 538;
    /**
     * Format pattern; %s takes the user id. The value has no trailing whitespace, so the
     * formatted string ends at the path.
     */
    public final static String BASE_USER_AVATAR = "http://api.marketplace.example/api/user/%s/avatar";
    public static final String BUNDLE_KEY_EMAIL_TOKEN = "email_token";
    /**
     * The key string is "user", not "user_id", so code that reads the bundle by literal must use
     * "user".
     */
    public static final String BUNDLE_KEY_USER_ID = "user";
    public static final String BUNDLE_KEY_PRODUCT_TO_EDIT_ID = "product_to_edit_id";
    /**
     * This key and BUNDLE_KEY_PRODUCT_EXTRA use hyphens, unlike the underscored keys around them.
     */
    public static final String BUNDLE_KEY_PUSH_LOG = "push-notification";
    public static final String BUNDLE_KEY_LOCATION = "location";
    public static final int IS_ONWER = 1;
    public static final int IS_NOT_ONWER = 0;
    public static final String BUNDLE_KEY_PRODUCT_EXTRA = "product-extra";

    /**
     * A private constructor on a final class prevents both instantiation and subclassing.
     */
    private Constants() { }
}
