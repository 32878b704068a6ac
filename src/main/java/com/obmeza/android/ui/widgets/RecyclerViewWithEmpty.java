/*
 * The visibility check runs whenever the adapter reports a full change, an insert or a removal,
 * and also from setAdapter and setEmptyView, so the result is the same whichever of the two is set
 * first. It only acts once both an adapter and an empty view exist.
 */
package com.obmeza.android.ui.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that swaps itself for an empty view while its adapter holds no items, like a
 * ListView's empty view. Without an empty view or adapter it behaves as a plain RecyclerView.
 */
public class RecyclerViewWithEmpty extends RecyclerView {

    private View emptyView;

    /**
     * Range changes and moves leave the item count as it was, so they are not overridden.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerViewWithEmpty(Context context) {
        super(context);
    }

    public RecyclerViewWithEmpty(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewWithEmpty(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The observer is taken off the old adapter first; otherwise that adapter's later changes
        // would still switch this view's visibility.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        // With either one missing nothing is changed, and both views keep the visibility they last
        // had.
        if (emptyView != null && getAdapter() != null) {
            // With 0 items the empty view is shown and the list hidden; with 3 items it is the
            // other way round.
            boolean empty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
