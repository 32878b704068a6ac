/*
 * Sends HttpRequest objects through the loopj AsyncHttpClient and routes each reply to a typed
 * callback. The static executeRequest overloads fire and forget through one shared plain handler.
 * The instance overloads wrap the callback in an HttpAsyncResponse and store it under the request
 * id in a map held by the singleton. Callers can then ask by id whether a request is still
 * running, attach a new callback to it or detach the current one. Every path first adds the common
 * headers from CustomHttpHeaders, and then execute maps the method and payload onto the matching
 * client call.
 */
package com.obmeza.android.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestManager {
    private static final String TAG = "Http";
    private static final String DEFAULT_CONTENT_TYPE = "application/json";
    private static final HttpRequestManager INSTANCE = new HttpRequestManager();
    /**
     * Shared by every call that passes no client, so headers added for one request stay on the
     * client for later ones.
     */
    private static final AsyncHttpClient DEFAULT_CLIENT = new AsyncHttpClient();
    /**
     * One handler instance is reused for all fire-and-forget requests; nothing in this class reads
     * their results.
     */
    private static final AsyncHttpResponseHandler ASYNC_RESPONSE_HANDLER = new AsyncHttpResponseHandler();
    /**
     * Set through setAppVersionName; until then, null is passed as the AppVersion header value.
     */
    private static String sAppVersionName;

    /**
     * Keyed by request id. An entry stays after its request finishes, until unregisterCallback
     * removes it or a new request with the same id replaces it.
     */
    private final HashMap<String, HttpAsyncResponse> mResponseCallbacks = new HashMap<>();

    public static HttpRequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * True for 200 through 299: 204 passes, while 304 and 404 do not.
     */
    public static boolean isSuccessStatus(int statusCode) {
        return statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES;
    }

    /**
     * Fire-and-forget: no callback is attached and nothing is recorded in mResponseCallbacks.
     */
    public static void executeRequest(Context context, HttpRequest request) {
        CustomHttpHeaders.addRequiredHeaders(DEFAULT_CLIENT, sAppVersionName);
        execute(context, DEFAULT_CLIENT, request, null);
    }

    public static void executeRequest(Context context, AsyncHttpClient client, HttpRequest request) {
        CustomHttpHeaders.addRequiredHeaders(client, sAppVersionName);
        execute(context, client, request, null);
    }

    /**
     * Instance overloads keep the callback so that it can later be re-targeted or detached by
     * request id.
     */
    public void executeRequest(Context context, HttpRequest request, @NonNull HttpResponseCallback responseCallback) {
        executeRequestWithCallback(context, DEFAULT_CLIENT, request, responseCallback);
    }

    public void executeRequest(Context context, AsyncHttpClient client, HttpRequest request, @NonNull HttpResponseCallback responseCallback) {
        executeRequestWithCallback(context, client, request, responseCallback);
    }

    /**
     * Reports false until the handler's onStart has run and again after onFinish, because
     * mInProgress is set only between those two calls.
     */
    public boolean isRequestInProgress(@NonNull String requestId) {
        return mResponseCallbacks.containsKey(requestId) && mResponseCallbacks.get(requestId).isInProgress();
    }

    /**
     * Hands a request still in flight to a new callback, such as a screen recreated after a
     * rotation; the earlier callback no longer receives its reply.
     */
    public void registerCallback(@NonNull String requestId, @NonNull HttpResponseCallback responseCallback) {
        // Has no effect when the request is not running, whether before onStart or after onFinish.
        if (isRequestInProgress(requestId)) {
            mResponseCallbacks.get(requestId).registerCallback(responseCallback);
        }
    }

    public static void setAppVersionName(String versionName) {
        sAppVersionName = versionName;
    }

    /**
     * Clears the callback before removing the entry, so a request still running finishes without
     * notifying anyone.
     */
    public void unregisterCallback(@NonNull String requestId) {
        if (mResponseCallbacks.containsKey(requestId)) {
            mResponseCallbacks.get(requestId).registerCallback(null);
            mResponseCallbacks.remove(requestId);
        }
    }

    private static void execute(Context c, AsyncHttpClient client, HttpRequest request, @Nullable HttpAsyncResponse response) {

        // Both getters return null when unset, so params and headers then go to the client as
        // null.
        RequestParams params = null;
        if (request.getParameters() != null) {
            params = new RequestParams(request.getParameters());
        }
        Header[] headers = null;
        // An empty header map is treated the same as no map.
        if (request.getHeaders() != null && !request.getHeaders().isEmpty()) {
            headers = new Header[request.getHeaders().size()];
            int i = 0;
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                headers[i] = new BasicHeader(entry.getKey(), entry.getValue());
                i++;
            }
        }
        // Callback requests use their own HttpAsyncResponse; all the others share
        // ASYNC_RESPONSE_HANDLER.
        AsyncHttpResponseHandler handler;
        if (response != null) {
            handler = response;
        } else {
            handler = ASYNC_RESPONSE_HANDLER;
        }
        // A method string outside the five constants matches no case, and nothing is sent.
        switch (request.getMethod()) {
            case HttpRequest.METHOD_GET:
                client.get(c, request.getUrl(), headers, params, handler);
                break;
            case HttpRequest.METHOD_POST:
            case HttpRequest.METHOD_PUT:
                // Form parameters take precedence; custom headers are passed on the POST and
                // PUT calls.
                if (params != null) {
                    if (request.getMethod().equals(HttpRequest.METHOD_POST)) {
                        client.post(c, request.getUrl(), headers, params, null, handler);
                    } else {
                        try {
                            // With parameters, PUT sends the form entity built from params; if
                            // building it throws, only a warning is logged and no request goes
                            // out.
                            client.put(c, request.getUrl(), headers, params.getEntity(handler), null, handler);
                        } catch (IOException ex) {
                            Log.w(TAG, "Ocorreu um erro inesperado: " + ex.getMessage());
                        }
                    }
                } else {
                    // Without parameters, the body is sent as a UTF-8 string entity typed
                    // application/json unless another content type was set; a null body sends a
                    // null entity.
                    String contentType = request.getContentType() != null ? request.getContentType() : DEFAULT_CONTENT_TYPE;
                    StringEntity stringEntity = null;
                    if (request.getBody() != null) {
                        try {
                            stringEntity = new StringEntity(request.getBody(), HTTP.UTF_8);
                            stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, contentType));
                        } catch (UnsupportedEncodingException ex) {
                            // Crashlytics is called only once Fabric is initialized.
                            if (Fabric.isInitialized()) {
                                Crashlytics.logException(ex);
                            }
                            Log.w(TAG, "Ocorreu um erro inesperado: " + ex.getMessage());
                        }
                    }
                    if (request.getMethod().equals(HttpRequest.METHOD_POST)) {
                        client.post(c, request.getUrl(), headers, stringEntity, contentType, handler);
                    } else {
                        client.put(c, request.getUrl(), headers, stringEntity, contentType, handler);
                    }
                }
                break;
            case HttpRequest.METHOD_DELETE:
                // DELETE and HEAD pass params to the client as query parameters; a body set on the
                // request is not sent.
                client.delete(c, request.getUrl(), headers, params, handler);
                break;
            case HttpRequest.METHOD_HEAD:
                client.head(c, request.getUrl(), headers, params, handler);
                break;
        }
    }

    /**
     * Adds the common headers, detaches the callback of any earlier request with the same id so
     * that request finishes silently, then records and starts the new one. For example, after two
     * calls with id "a", only the second callback hears back. Requests without an id all share the
     * null key, which HashMap allows.
     */
    private void executeRequestWithCallback(Context context, AsyncHttpClient client, HttpRequest request, @NonNull HttpResponseCallback responseCallback) {
        CustomHttpHeaders.addRequiredHeaders(client, sAppVersionName);

        if (mResponseCallbacks.containsKey(request.getRequestId())) {
            mResponseCallbacks.get(request.getRequestId()).registerCallback(null);
        }
        HttpAsyncResponse asyncResponse = new HttpAsyncResponse(request);
        asyncResponse.registerCallback(responseCallback);
        mResponseCallbacks.put(request.getRequestId(), asyncResponse);
        execute(context, client, request, asyncResponse);
    }

    // Interface callbacks

    private interface HttpResponseCallback {
    }

    /**
     * The interface a callback implements decides the form in which it receives the body: raw
     * bytes, a UTF-8 string or a parsed JSONObject.
     */
    public interface HttpJsonResponseCallback extends HttpResponseCallback {
        void onHttpResponse(int status, @Nullable JSONObject responseBody, @NonNull HttpRequest request);
    }

    public interface HttpStringResponseCallback extends HttpResponseCallback {
        void onHttpResponse(int status, @Nullable String responseBody, @NonNull HttpRequest request);
    }

    public interface HttpRawResponseCallback extends HttpResponseCallback {
        void onHttpResponse(int status, @Nullable byte[] responseBody, @NonNull HttpRequest request);
    }

    // Custom AsyncResponse

    private static final class HttpAsyncResponse extends RetainedResponseHandler {
        /**
         * Becomes null when the callback is detached or after onFinish; onSuccess and onFailure
         * then deliver nothing.
         */
        @Nullable
        private HttpResponseCallback mCallback;
        /**
         * Set in onStart and cleared in onFinish; loopj calls onStart, then onSuccess or
         * onFailure, then onFinish.
         */
        private boolean mInProgress;
        private boolean mDone;
        private HttpRequest mRequest;

        private HttpAsyncResponse(HttpRequest request) {
            mRequest = request;
        }

        @Override
        public void onStart() {
            super.onStart();
            mInProgress = true;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
            // Error details go to Crashlytics only while a callback is attached, Fabric is
            // initialized and an error object exists; the callback then receives the status and
            // whatever body arrived, which may be null.
            if (mCallback != null) {
                if (Fabric.isInitialized()) {
                    if (error != null) {
                        Crashlytics.log("status: " + statusCode + "; " + mRequest);
                        Crashlytics.logException(error);
                    }
                }
                deliverResult(statusCode, responseBody);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);
            if (mCallback != null) {
                deliverResult(statusCode, responseBody);
            }
        }

        @Override
        public void onFinish() {
            // Drops both the callback and the request, so a finished handler still held in
            // mResponseCallbacks references neither; isInProgress then reports false.
            super.onFinish();
            mInProgress = false;
            mDone = true;
            registerCallback(null);
            mRequest = null;
        }

        private void registerCallback(@Nullable HttpResponseCallback callback) {
            mCallback = callback;
        }

        private boolean isInProgress() {
            return mInProgress;
        }

        private boolean isDone() {
            return mDone;
        }


        private void deliverResult(int httpStatus, byte[] responseBody) {
            // Checked in the order raw, string, JSON, so a callback that implements more than one
            // interface is called only through the first match.
            if (mCallback instanceof HttpRawResponseCallback) {
                ((HttpRawResponseCallback) mCallback).onHttpResponse(httpStatus, responseBody, mRequest);
            } else if (mCallback instanceof HttpStringResponseCallback) {
                // A null body stays null; a decoding failure is logged and null is passed on.
                String response = null;
                try {
                    if (responseBody != null) {
                        response = new String(responseBody, HTTP.UTF_8);
                    }
                } catch (UnsupportedEncodingException ex) {
                    Log.w(TAG, "Ocorreu um erro inesperado: " + ex.getMessage());
                }
                ((HttpStringResponseCallback) mCallback).onHttpResponse(httpStatus, response, mRequest);
            } else if (mCallback instanceof HttpJsonResponseCallback) {
                // A body that is not a JSON object, such as an array or empty text, fails to
                // parse; the failure is logged with the request tag, and the callback gets a null
                // object.
                JSONObject jObj = null;
                try {
                    if (responseBody != null) {
                        jObj = new JSONObject(new String(responseBody, HTTP.UTF_8));
                    }
                } catch (UnsupportedEncodingException | JSONException ex) {
                    Log.d(TAG, String.format("Corpo da resposta não está conforme esperado - endpoint: %1$s, message: %2$s", mRequest.getTag(), ex.getMessage()));
                }
                ((HttpJsonResponseCallback) mCallback).onHttpResponse(httpStatus, jObj, mRequest);
            }
        }
    }
}
