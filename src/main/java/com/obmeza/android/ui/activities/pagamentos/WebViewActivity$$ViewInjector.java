/*
 * Binds the WebView with id webview into the activity's mWebView field during injection, and sets
 * the field back to null on reset.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;

import butterknife.ButterKnife;

import com.obmeza.android.R;

public class WebViewActivity$$ViewInjector<T extends WebViewActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webview, "field 'mWebView'");
  }

  @Override public void reset(T target) {
    target.mWebView = null;
  }
}
