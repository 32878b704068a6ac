/*
 * Stand-in for com.hudomju.swipe.adapter.ListViewAdapter of the "swipe-to-dismiss-undo" library
 * (com.hudomju:swipe-to-dismiss-undo), which no registry serves. Own code: it only wraps a ListView
 * with the few calls that com.obmeza.android.ui.activities.chat.SwipeToDismissTouchListener makes.
 */
package com.hudomju.swipe.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class ListViewAdapter {

    private final ListView mListView;

    public ListViewAdapter(ListView listView) {
        mListView = listView;
    }

    public Context getContext() {
        return mListView.getContext();
    }

    public int getWidth() {
        return mListView.getWidth();
    }

    public int getChildCount() {
        return mListView.getChildCount();
    }

    public View getChildAt(int index) {
        return mListView.getChildAt(index);
    }

    /**
     * Adapter position of a row view that is currently shown in the list.
     */
    public int getChildPosition(View child) {
        return mListView.getPositionForView(child);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        mListView.requestDisallowInterceptTouchEvent(disallow);
    }
}
