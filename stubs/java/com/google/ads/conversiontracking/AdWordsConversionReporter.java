// Stand-in for Google AdWords conversion tracking (an ad service, not rebuilt): reports go nowhere.
package com.google.ads.conversiontracking;

import android.content.Context;

public final class AdWordsConversionReporter {
    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean repeatable) {
    }
}
