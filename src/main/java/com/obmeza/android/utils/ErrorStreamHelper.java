/*
 * Reads an HTTP error body and decides whether it signals a lost session. The body is read whole
 * and parsed with Gson. The result is true only when a top-level JSON object has a string "error"
 * that equals either session code, ignoring case. Read or parse failures are printed and give
 * false.
 */
package com.obmeza.android.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class ErrorStreamHelper {

    private static final String JSON_PARAM_ERROR = "error";

    private static final String JSON_VALUE_SESSION_EXPIRED = "access_denied";

    private static final String JSON_VALUE_SESSION_INVALID = "invalid_grant";

    private static final String TAG = ErrorStreamHelper.class.getSimpleName();

    public static boolean isSessionExpired(InputStream errorStream) {
        boolean sessionExpired = false;
        if (errorStream != null) {
            // Read json:
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(errorStream));
                StringBuffer errorBuffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a newline appended, so a body of one empty line becomes "\n"
                    // with length 1; it passes the emptiness check and is left to the parse step.
                    errorBuffer.append(line + "\n");
                }

                if (errorBuffer.length() == 0) {
                    return false; // The session is fine
                }

                String errorStr = errorBuffer.toString();

                // Obtain the error value:
                final Gson gson = new Gson();
                // Only a top-level JSON object can carry the error value; anything else,
                // including an empty or null body, gives false.
                Object parsed = gson.fromJson(errorStr, Object.class);
                if (!(parsed instanceof Map)) {
                    return false;
                }
                // Gson parses a JSON object given Object.class into a map with string keys, so
                // this unchecked cast holds once the instanceof check has passed.
                Map<String, Object> errorMap = (Map<String, Object>) parsed;
                // A non-string "error" value (a number, an object) is no session error.
                Object errorValue = errorMap.get(JSON_PARAM_ERROR);
                String error = errorValue instanceof String ? (String) errorValue : null;

                // Example: {"error":"Invalid_Grant"} gives true, while {"error":"invalid_request"}
                // or a missing "error" leaves the result false.
                if (error != null && (error.equalsIgnoreCase(JSON_VALUE_SESSION_EXPIRED) || error.equalsIgnoreCase(JSON_VALUE_SESSION_INVALID))) {
                    sessionExpired = true;
                }
            } catch (IOException exception){
                exception.printStackTrace();
            } catch (JsonSyntaxException exception) {
                exception.printStackTrace();
            }

        }
        return sessionExpired;
    }
}
