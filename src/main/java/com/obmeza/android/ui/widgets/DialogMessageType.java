/*
 * Source-only annotation grouping four int dialog message codes; its fields are implicitly final.
 */
package com.obmeza.android.ui.widgets;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DialogMessageType {
    public static int GETTING_DATA_FROM_FACEBOOK = 0;
    public static int LOGGING_IN = 1;
    public static int UPDATING_ACCOUNT = 2;
    public static int LOGGING_OUT = 3;
}
