// Stand-in for the old Play services Places API's AutocompletePrediction: one place's full text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String fullText;

    AutocompletePrediction(String fullText) {
        this.fullText = fullText;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }
}
