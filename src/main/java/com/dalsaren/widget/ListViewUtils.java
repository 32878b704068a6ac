/*
 * Tells whether a ListView currently shows no items.
 */
package com.dalsaren.widget;

import android.widget.ListView;

public final class ListViewUtils {

    private ListViewUtils() {
        throw new AssertionError();
    }

    public static boolean isEmpty(ListView listView) {
        // A null list returns false, so null is never reported as empty.
        return (listView != null && listView.getCount() == 0);
    }

}
