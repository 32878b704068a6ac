/*
 * Seeds and reads rows in the running parse-server over its REST API with the master key, so tests
 * can set up data without going through the app's screens. Each public helper turns its arguments
 * into a path and an optional JSON body and passes them to request. request sends them with the
 * application-id and master-key headers and reads the whole answer. On any status of 400 or above
 * it throws an IOException carrying the method, path, status and server text. pointer and geoPoint
 * build the typed JSON values Parse stores for references and coordinates.
 */
package com.obmeza.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test data written straight into the running parse-server with the master key (its REST API),
 * the way the app's own screens would have left it.
 */
public final class ParseMaster {

    private static final String SERVER = "http://127.0.0.1:1337/parse";
    private static final String APP_ID = "obmeza";
    /**
     * The environment variable wins when it is set; otherwise the local default is used.
     */
    private static final String MASTER_KEY = System.getenv("OBMEZA_MASTER_KEY") != null
            ? System.getenv("OBMEZA_MASTER_KEY") : "obmeza-master-local";

    private ParseMaster() {
    }

    public static JSONObject pointer(String className, String objectId) throws JSONException {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    public static JSONObject geoPoint(double latitude, double longitude) throws JSONException {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude);
    }

    /** Creates a row and answers its objectId. */
    public static String create(String className, JSONObject fields) throws IOException, JSONException {
        // A successful POST answers a JSON object holding the new row's objectId; an error status
        // has already thrown inside request.
        return new JSONObject(request("POST", "/classes/" + className, fields.toString())).getString("objectId");
    }

    /** The rows matching a where clause (JSON), at most 1000. */
    public static JSONArray find(String className, JSONObject where) throws IOException, JSONException {
        // The where clause is URL-encoded as UTF-8 so its braces and quotes survive the query
        // string; rows past the thousandth match are not returned.
        String query = "?limit=1000&where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8");
        return new JSONObject(request("GET", "/classes/" + className + query, null)).getJSONArray("results");
    }

    public static JSONObject get(String className, String objectId) throws IOException, JSONException {
        return new JSONObject(request("GET", "/classes/" + className + "/" + objectId, null));
    }

    public static String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", APP_ID);
            connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
            // Only a non-null body turns on output and the JSON content type; GET calls pass null
            // and send no body.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // On an error status the server's text is in the error stream, which may be null,
            // hence the null check in the read loop.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (in != null && (read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            String answer = bytes.toString("UTF-8");
            // Checked after reading, so the exception carries the server's own error text.
            if (status >= 400) {
                throw new IOException(method + " " + path + " -> " + status + " " + answer);
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
