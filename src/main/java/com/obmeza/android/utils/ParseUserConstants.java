/*
 * Column names and constants for the Parse user record; processed is reset to false by each user
 * save in ParseHandler, and getFacebookAccountType reads loginType.
 */
package com.obmeza.android.utils;

import java.util.Arrays;
import java.util.List;

public class ParseUserConstants {
    public static final String USERNAME_PUBLIC_PARSE = "username_public";
    public static final String USER_AVATAR_PARSE_FIELD = "avatar";
    public static final String EMAIL_FIELD_PARSE = "email";
    public static final int COMPRESSION_QUALITY = 50;
    public static final List<String> PERMISSIONS = Arrays.asList(EMAIL_FIELD_PARSE, "public_profile", "user_friends");
    public static final String USERNAME_FIELD_PARSE = "username";
    public static final String LOGIN_TYPE = "loginType";
    public static final String PROCESSED = "processed";
}
