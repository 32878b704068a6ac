// Stand-in for Laevatein's MimeType (the gallery picker is not served).
package com.laevatein;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg"), PNG("image/png");

    final String type;

    MimeType(String type) {
        this.type = type;
    }

    public static Set<MimeType> of(MimeType type) {
        return Collections.unmodifiableSet(EnumSet.of(type));
    }
}
