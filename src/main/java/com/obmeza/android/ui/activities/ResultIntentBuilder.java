package com.obmeza.android.ui.activities;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.obmeza.android.utils.Constants;

/**
 * Builds the result intent a login or sign-up screen returns (request code 537) to the screen that
 * asked for it. The action is the login type ("posting", "messages", "view-profile", ...), so the
 * caller can go on with what the user wanted to do; the product id, when there is one, tells which
 * product that was about.
 */
public class ResultIntentBuilder {

    public Intent build(@Nullable String loginType, @Nullable String productId) {
        Intent intent = new Intent();
        if (loginType != null) {
            intent.setAction(loginType);
            intent.putExtra(Constants.BUNDLE_KEY_LOGIN_TYPE, loginType);
        }
        if (productId != null) {
            intent.putExtra(Constants.BUNDLE_KEY_PRODUCT_ID, productId);
        }
        return intent;
    }
}
