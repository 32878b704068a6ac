package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider (Chromium), which answers FileChooserParams.parseResult on a
 * device; this gives its answer: the picked file, or null when nothing was picked.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
