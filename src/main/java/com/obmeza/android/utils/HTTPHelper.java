package com.obmeza.android.utils;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls whose answer the callers do not need: POST sends a JSON body and waits for the
 * reply (for worker threads); AsyncGET and AsyncPOST do the same on a background thread and only
 * log the outcome.
 */
public final class HTTPHelper {

    private static final String TAG = "HTTPHelper";
    private static final int TIMEOUT_MILLIS = 15000;

    private HTTPHelper() {
    }

    /**
     * GET in the background. A non-empty query is appended to the URL as its query string.
     */
    public static void AsyncGET(String url, String query) {
        String fullUrl = url;
        if (!TextUtils.isEmpty(query)) {
            fullUrl = url + (url.contains("?") ? "&" : "?") + query;
        }
        new RequestTask("GET", fullUrl, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * POST of a JSON body in the background; an empty body sends an empty request.
     */
    public static void AsyncPOST(String url, String json) {
        new RequestTask("POST", url, json).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * POST of a JSON body on the calling thread, which must not be the main thread. Returns the
     * reply body, or null when the request failed or the server answered with an error status.
     */
    @Nullable
    public static String POST(String url, String json) {
        return request("POST", url, json);
    }

    @Nullable
    private static String request(String method, String url, @Nullable String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            if (json != null) {
                byte[] body = json.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String reply = readFully(ok ? connection.getInputStream() : connection.getErrorStream());
            Log.d(TAG, method + " " + url + " -> " + status);
            return ok ? reply : null;
        } catch (IOException e) {
            Log.w(TAG, method + " " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readFully(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    private static final class RequestTask extends AsyncTask<Void, Void, String> {
        private final String method;
        private final String url;
        private final String json;

        RequestTask(String method, String url, @Nullable String json) {
            this.method = method;
            this.url = url;
            this.json = json;
        }

        @Override
        protected String doInBackground(Void... params) {
            return request(method, url, json);
        }

        @Override
        protected void onPostExecute(String reply) {
            if (reply == null) {
                Log.w(TAG, method + " " + url + " got no answer");
            }
        }
    }
}
