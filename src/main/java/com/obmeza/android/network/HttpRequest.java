/*
 * Describes one HTTP request before HttpRequestManager sends it. The method and URL are fixed at
 * construction; the tag, id, headers and content type are optional, and the payload is given
 * either as form parameters or as a raw string body. The two payload forms exclude each other, and
 * each setter throws when the other form is already present. The map getters hand out read-only
 * views.
 */
package com.obmeza.android.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Map;

public class HttpRequest {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_PUT = "PUT";

    /**
     * Source retention means only lint checks these values at compile time; at run time any string
     * is accepted, and HttpRequestManager sends nothing for a method outside its switch.
     */
    @StringDef({METHOD_GET, METHOD_POST, METHOD_DELETE, METHOD_HEAD, METHOD_PUT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpMethod {
    }

    private final String mMethod;
    private final String mUrl;
    private String mTag;
    private Map<String, String> mParameters;
    private String mContentType;
    private Map<String, String> mHeaders;
    private String mBody;
    /**
     * Key under which HttpRequestManager stores the callback; it is null when the two-argument
     * constructor is used.
     */
    private String mRequestId;

    public HttpRequest(@HttpMethod String method, @NonNull String url) {
        this.mMethod = method;
        this.mUrl = url;
    }

    public HttpRequest(@HttpMethod String method, @NonNull String url, @NonNull String requestId) {
        this.mMethod = method;
        this.mUrl = url;
        this.mRequestId = requestId;
    }

    @Override
    public String toString() {
        // The arguments are, in order, the method, tag, request id, URL and body; Crashlytics logs
        // this text when a request fails.
        return String.format("%1$s request(%2$s), id = %3$s, para %4$s, com corpo: %5$s", mMethod, mTag, mRequestId, mUrl, mBody);
    }

    @NonNull
    public String getMethod() {
        return mMethod;
    }

    @NonNull
    public String getUrl() {
        return mUrl;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public void setRequestId(@NonNull String requestId) {
        this.mRequestId = requestId;
    }

    @Nullable
    public Map<String, String> getParameters() {
        // unmodifiableMap wraps the map rather than copying it, so later changes to the map given
        // to setParameters still show through.
        return mParameters != null ? Collections.unmodifiableMap(mParameters) : null;
    }

    /**
     * Stores the caller's map by reference. Throws if a body is already set; calling setBody(null)
     * first clears the body and lets parameters be set.
     */
    public void setParameters(@NonNull Map<String, String> parameters) {
        if (mBody != null) {
            throw new UnsupportedOperationException("Request já está com body");
        }
        this.mParameters = parameters;
    }

    @Nullable
    public String getContentType() {
        return mContentType;
    }

    public void setContentType(@Nullable String contentType) {
        this.mContentType = contentType;
    }

    @Nullable
    public Map<String, String> getHeaders() {
        return mHeaders != null ? Collections.unmodifiableMap(mHeaders) : null;
    }

    /**
     * Stored by reference; HttpRequestManager turns each entry into a BasicHeader sent with this
     * request only.
     */
    public void setHeaders(@NonNull Map<String, String> headers) {
        this.mHeaders = headers;
    }

    @Nullable
    public String getBody() {
        return mBody;
    }

    public void setBody(@Nullable String body) {
        // Throws whenever parameters are present, even when the new body is null.
        if (mParameters != null) {
            throw new UnsupportedOperationException("Request já está com body no formato de parameters");
        }
        this.mBody = body;
    }

    @Nullable
    public String getTag() {
        return mTag;
    }

    /**
     * The tag appears in toString and in the log line written when a JSON response cannot be
     * parsed.
     */
    public void setTag(String value) {
        mTag = value;
    }
}
