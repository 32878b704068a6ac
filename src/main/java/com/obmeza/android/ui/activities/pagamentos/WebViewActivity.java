/*
 * Shows a web page inside the app with a toolbar title, a non-cancelable loading dialog and
 * file-upload support. Callers build the start intent with getStartedIntent or
 * getHelpCenterPageStartedIntent. onCreate reads the title and URL back, sends a tracking event
 * for help-center URLs, then configures and loads the WebView. The static WebClient drives the
 * loading dialog through a registered activity reference and a 6-second timeout posted on a
 * Handler. ChromeClient keeps the page's file callback until onActivityResult delivers the chosen
 * file, and onDestroy unregisters the activity from WebClient.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.dialog.DialogLoading;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;

import java.io.File;
import java.util.EnumMap;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Separate request codes keep the API 21+ multi-file callback and the older single-file
     * callback apart in onActivityResult.
     */
    private static final int REQUEST_CODE_FILE_CHOOSER_LOLLIPOP = 100;
    private static final int REQUEST_CODE_FILE_CHOOSER = 1;
    private static final String DIR_NAME_CACHE = "webview";
    protected static final String EXTRA_TITLE = "title";
    protected static final String EXTRA_URL = "url";
    private static final String TAG = WebViewActivity.class.getSimpleName();
    /**
     * Created with the activity and registered in showWebPage; onStart asks it whether a load is
     * still in progress.
     */
    private final WebClient mWebClient = new WebClient();
    private DialogLoading mLoadingDialog;
    @InjectView(R.id.webview) WebView mWebView;
    /**
     * Pending callbacks for the page's file input: mUploadMessage2 for onShowFileChooser on API
     * 21+, mUploadMessage for the older openFileChooser overloads. Each is answered once and then
     * cleared.
     */
    @Nullable private ValueCallback<Uri[]> mUploadMessage2;
    @Nullable private ValueCallback mUploadMessage;

    /**
     * url is a format string whose %s is filled with urlPath, or with nothing when urlPath is
     * null. For example, a base ending in "/%s" with path "articles" ends in "/articles".
     * screenName is stored under the SCREEN_NAME key for sendHelpCenterPageEvent.
     */
    @NonNull
    public static Intent getStartedIntent(Context context, @NonNull String title, @NonNull String url,
                                          @Nullable String urlPath, @Nullable String screenName) {
        final Intent baseIntent = new Intent(context, WebViewActivity.class);
        baseIntent.putExtra(EXTRA_TITLE, title);
        baseIntent.putExtra(EXTRA_URL, String.format(url, urlPath == null ? "" : urlPath));
        baseIntent.putExtra(TrackingEventParamKey.SCREEN_NAME.toString(), screenName);
        return baseIntent;
    }

    /**
     * Appends the current Parse user's object id as a userId query parameter to the optional path,
     * then fills the result into the help-center base URL. For example, path "articles" and id
     * "abc" give "articles?userId=abc".
     */
    @NonNull
    public static Intent getHelpCenterPageStartedIntent(Context context, @Nullable String path,
                                                            @Nullable String screenName) {
        String completedUrl;
        if (path == null) {
            completedUrl = "?userId=" + ParseUser.getCurrentUser().getObjectId();
        } else {
            completedUrl = path + "?userId=" + ParseUser.getCurrentUser().getObjectId();
        }
        return getStartedIntent(context, context.getString(R.string.webview_help_center),
                "https://support.zendesk.example/hc/pt-br/%s", completedUrl, screenName);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ButterKnife.inject(this);

        final Toolbar toolBar = ButterKnife.findById(this, R.id.toolbar_actionbar);
        toolBar.setNavigationIcon(R.mipmap.ic_back_pink);
        setSupportActionBar(toolBar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final String title = getIntent().getStringExtra(EXTRA_TITLE);
            // Falls back to the app name when no title extra was given.
            actionBar.setTitle(title != null ? getIntent().getStringExtra(EXTRA_TITLE) : getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Not cancelable, so the user cannot dismiss it during a load; WebClient, onPause and
        // onStop close it.
        mLoadingDialog = new DialogLoading(getWindow().getContext(), R.style.MyDialogLoader);
        mLoadingDialog.setCancelable(false);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        // Only URLs that pass this help-center check produce the tracking event.
        // getHelpCenterPageStartedIntent always builds such a URL.
        if (url.contains("zendesk")) {
            sendHelpCenterPageEvent();
        }
        showWebPage(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop dismisses the dialog, so a load still in progress when the activity returns gets
        // it shown again.
        if (mWebClient.isLoadStarted() && mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            showLoadingDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The API level decides which callback can be pending, matching the ChromeClient entry
        // point the WebView used.
        if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == REQUEST_CODE_FILE_CHOOSER_LOLLIPOP && mUploadMessage2 != null) {
                // parseResult turns the result code and intent into a Uri array, or null on
                // cancel. The field is cleared afterwards so the page can request another file.
                mUploadMessage2.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                mUploadMessage2 = null;
            }
        } else {
            if (requestCode == REQUEST_CODE_FILE_CHOOSER && mUploadMessage != null) {
                Uri result = null;
                // A cancelled or empty result still answers the callback with null, so the page's
                // pending request is always answered.
                if (data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only when the activity is leaving for good: the load is stopped and the dialog closed
        // before the window goes away.
        if (isFinishing()) {
            mWebView.stopLoading();
            dismissLoadingDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        // Clearing the activity reference also removes any pending timeout, so WebClient stops
        // calling into this activity.
        mWebClient.registerCallback(null);
        mWebView.clearHistory();
        mWebView.clearCache(true);
        // onPause applies only to this WebView, leaving the other WebViews in the process running.
        mWebView.onPause();
        mWebView = null;
        super.onDestroy();
    }

    /**
     * Tracks a payments-help event with the current user's id and the screen name the caller put
     * in the start intent. The screen name is null when the caller passed none.
     */
    private void sendHelpCenterPageEvent() {
        final EnumMap<TrackingEventParamKey, String> properties =
                new EnumMap<>(TrackingEventParamKey.class);
        properties.put(TrackingEventParamKey.USER_ID, ParseUser.getCurrentUser().getObjectId());
        final String screen = getIntent().getStringExtra(TrackingEventParamKey.SCREEN_NAME.toString());
        Log.v(TAG, "Central acionada a partir da tela " + screen);
        properties.put(TrackingEventParamKey.SCREEN_NAME, screen);
        TrackerHelper.trackEvent(this, TrackingEvent.PAYMENTS_HELP, properties);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebPage(String url) {
        // The activity is registered before loading so the first onPageStarted can show the
        // loading dialog.
        mWebClient.registerCallback(this);
        mWebView.setWebViewClient(mWebClient);
        mWebView.setWebChromeClient(new ChromeClient());
        final WebSettings webViewSettings = mWebView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setDatabaseEnabled(true);
        // The app cache goes in a "webview" subfolder of the app's cache directory.
        final String appCache = getCacheDir().getPath() + File.separator + DIR_NAME_CACHE;
        webViewSettings.setAppCachePath(appCache);
        webViewSettings.setAppCacheEnabled(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setAllowContentAccess(true);
        mWebView.loadUrl(url);
    }

    /**
     * Passes the page's file-input requests to a system picker and holds the callback until
     * onActivityResult answers it.
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        @TargetApi(21)
        public boolean 	onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
            // A callback still pending from an earlier request is answered with null before the
            // new one replaces it.
            if (mUploadMessage2 != null) {
                mUploadMessage2.onReceiveValue(null);
                mUploadMessage2 = null;
            }
            mUploadMessage2 = filePathCallback;
            final Intent intent = fileChooserParams.createIntent();
            boolean result = true;
            try {
                // If no app can handle the picker intent, the callback is dropped, and returning
                // false tells the WebView that no chooser was shown.
                startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER_LOLLIPOP);
            } catch (ActivityNotFoundException e) {
                mUploadMessage2 = null;
                result = false;
            }
            return result;
        }

        // Older WebView versions without onShowFileChooser call these overloads instead
        protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            // Each overload ignores acceptType and capture and always asks for any openable image,
            // through a chooser titled from intent_upload_file.
            mUploadMessage = uploadMsg;
            final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, getString(R.string.intent_upload_file)), REQUEST_CODE_FILE_CHOOSER);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            startActivityForResult(Intent.createChooser(intent, getString(R.string.intent_upload_file)), REQUEST_CODE_FILE_CHOOSER);
        }

        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, getString(R.string.intent_upload_file)), REQUEST_CODE_FILE_CHOOSER);
        }
    }

    private void showLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
    }

    protected void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Static, so it reaches the activity only through mActivity, which registerCallback sets and
     * clears. Each page start shows the dialog and posts this object as a timeout. Finishing,
     * failing or timing out all end in finishPageLoad, which dismisses the dialog.
     */
    private static final class WebClient extends WebViewClient implements Runnable {
        /**
         * Milliseconds before run() treats a load as finished even without onPageFinished.
         */
        private static final int TIMEOUT = 6000;
        /**
         * Created while the activity is constructed, so run() executes on that thread's looper,
         * the main thread.
         */
        private final Handler mHandler = new Handler();
        private WebViewActivity mActivity;
        private boolean mLoadStarted;
        private boolean mLoadFinished;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mLoadStarted = true;
            mLoadFinished = false;
            if (mActivity != null) {
                mActivity.showLoadingDialog();
            }
            // Each start posts another timeout, and removeCallbacks removes all of them at once.
            // For example, a redirect that starts twice before finishing leaves two posts until
            // the finish clears both.
            mHandler.postDelayed(this, TIMEOUT);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final String newRequest = String.format("https://support.zendesk.example/hc/pt-br/requests/new?userId=%s",
                    ParseUser.getCurrentUser().getObjectId());
            return newRequest.equals(url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // This overload is only called on API 23+. On older versions, a failed load ends
            // through onPageFinished or the timeout.
            mHandler.removeCallbacks(this);
            finishPageLoad();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mHandler.removeCallbacks(this);
            finishPageLoad();
        }

        @Override
        public void run() {
            finishPageLoad();
        }

        public void registerCallback(WebViewActivity activity) {
            mActivity = activity;
            if (activity == null) {
                mHandler.removeCallbacks(this);
            }
        }

        /**
         * Setting mLoadStarted to false stops onStart from reopening the dialog.
         */
        private void finishPageLoad() {
            mLoadStarted = false;
            mLoadFinished = true;
            if (mActivity != null) {
                mActivity.dismissLoadingDialog();
            }
        }

        private boolean isLoadStarted() {
            return mLoadStarted;
        }

        private boolean isLoadFinished() {
            return mLoadFinished;
        }
    }
}
