/*
 * Shows a bank slip page in the inherited web view with zoom enabled, then pulls a bar code out of
 * the page once loading ends. After the loading dialog closes, a script runs in the page and its
 * result comes back through a weakly held callback, which stores it in mBarCode and rebuilds the
 * options menu. The menu, with its copy action, appears only once a non-blank code is stored;
 * choosing copy puts the code on the clipboard and confirms with a snackbar.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ValueCallback;

import com.obmeza.android.R;

import org.json.JSONException;
import org.json.JSONTokener;

import java.lang.ref.WeakReference;

public final class BankSlipWebViewActivity extends WebViewActivity {

    /**
     * Collects every td with a nowrap attribute, sorts them by text length from longest to
     * shortest, takes the first and strips all whitespace and dots, so a cell reading "1234.5
     * 6789" yields "123456789".
     */
    private static final String JS_CODE = "var js = function() {" +
            "var noWrapElements = new Array();" +
            "var elements = window.document.getElementsByTagName('td');" +
            "for (var i = 0; i < elements.length; i++) {" +
            "var element = elements[i];" +
            "if (element.hasAttribute('nowrap')) {" +
            "noWrapElements.push(element);" +
            "}" +
            "}" +
            "var barCode = noWrapElements.sort(function (a, b) {" +
            "return b.innerText.length - a.innerText.length; " +
            "})[0];" +
            "var barCodeString = barCode.innerText.replace(/\\s+/g, '')" +
            ".replace(/\\./g, '');" +
            "return barCodeString;" +
            "};" +
            "js();";

    /**
     * Stays null until the script callback runs; it decides both whether the menu shows and what
     * gets copied.
     */
    private String mBarCode;

    @NonNull
    public static Intent getStartedIntent(final Context context, @NonNull final String url) {
        Intent intent = new Intent(context, BankSlipWebViewActivity.class);
        intent.putExtra("title", context.getString(R.string.order_bank_slip));
        intent.putExtra("url", url);

        return intent;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables zooming and zoom controls.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.bank_slip, menu);
        // The menu is inflated on every call, but returning false keeps it hidden, so the copy
        // item shows only after invalidateOptionsMenu runs with a non-blank code.
        return mBarCode != null && !mBarCode.trim().isEmpty();
    }

    @Override
    protected void dismissLoadingDialog() {
        super.dismissLoadingDialog();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The end of loading is taken as the moment the page is ready; evaluateJavascript
            // exists only from KitKat on, so on older releases mBarCode stays null and the menu
            // never shows.
            mWebView.evaluateJavascript(JS_CODE, new JavaScriptCallback(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean consume;

        switch (item.getItemId()) {
            case R.id.menu_bank_slip_copy:
                consume = true;

                // Copies bar code to clipboard.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                @SuppressWarnings("deprecation")
                ClipData clip = ClipData.newPlainText("label", mBarCode);
                clipboard.setPrimaryClip(clip);

                // Shows a confirmation message.
                final String message = getString(R.string.clipboard_msg_m, getString(R.string.bank_slip_bar_code));
                Snackbar.make(getWindow().getDecorView(), message, Snackbar.LENGTH_SHORT).show();
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }

        return consume;
    }

    @Override
    protected void onDestroy() {
        // Disables zooming and zoom controls.
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setBuiltInZoomControls(false);

        super.onDestroy();
    }

    /**
     * Holds the activity weakly so that a pending script result does not keep it in memory; if the
     * activity is already gone, the result is dropped.
     */
    private static final class JavaScriptCallback implements ValueCallback<String> {

        private final WeakReference<BankSlipWebViewActivity> mActivityReference;

        private JavaScriptCallback(final BankSlipWebViewActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void onReceiveValue(final String value) {
            final BankSlipWebViewActivity activity = mActivityReference.get();

            if (activity != null) {
                // The script's result comes JSON-encoded: a string in quotes, or null when the
                // page has no code.
                try {
                    final Object barCode = new JSONTokener(value).nextValue();
                    activity.mBarCode = barCode instanceof String ? (String) barCode : null;
                } catch (JSONException e) {
                    activity.mBarCode = null;
                }
                // Makes the system call onCreateOptionsMenu again, which re-checks the new code.
                activity.invalidateOptionsMenu();
            }
        }
    }
}
