/*
 * Hides the soft keyboard for the window that holds a given view.
 */
package com.dalsaren.view;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class InputMethodUtils {

    private InputMethodUtils() {
        throw new AssertionError();
    }

    public static void hide(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies its window token, and a flag value of 0 passes no extra hide
        // options.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
