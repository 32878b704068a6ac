package com.obmeza.android.androidlibs.util;

import java.util.Locale;

/**
 * Helper interface to get the Brazilian locale already created
 */
public interface Brazil {
    /**
     * One shared instance, so callers do not each build a pt-BR locale.
     */
    Locale LOCALE = new Locale("pt", "BR");
}
