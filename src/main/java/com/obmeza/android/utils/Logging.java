/*
 * Interface constants giving log tags and Portuguese message templates whose positional
 * placeholders are filled by String.format-style calls.
 */
package com.obmeza.android.utils;

import com.parse.Parse;

public interface Logging {
    /**
     * Built from the Parse class's simple name, so this tag reads "Parse Sdk".
     */
    String TAG_PARSE_SDK = Parse.class.getSimpleName() + " Sdk";
    String TAG_HTTP = "Http";
    String TAG_EVENT_TRACKING = "Events";

    /**
     * The second argument must be an integer, such as 404, because %2$d rejects strings.
     */
    public static final String MSG_HTTP_ERROR = "Ocorreu um erro de conexão/status http - endpoint: %1$s, status: %2$d";
    public static final String MSG_HTTP_PARSE_ERROR = "Corpo da resposta não está conforme esperado - endpoint: %1$s, message: %2$s";
    public static final String MSG_ERROR_UNEXPECTED = "Ocorreu um erro inesperado: ";
    public static final String MSG_PARSE_SDK_ERROR = "Falha na requisição da classe %1$s na %2$s: %3$s";
    /**
     * Takes an integer and then two strings, each on its own line.
     */
    public static final String MSG_HTTP_DEBUG = "%1$d\n%2$s\n%3$s";
}
