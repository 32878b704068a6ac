package com.obmeza.android.ui.listeners;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Asks for the next page when the list is scrolled close to its end: onLoadMore runs once the
 * last visible item is within VISIBLE_THRESHOLD of the last loaded one, and not again until the
 * list has grown. A list that shrinks (a reload) starts over at page 1. While a fling settles,
 * image loading is paused, and it resumes when the list stops or is touched again.
 */
public abstract class EndlessScrollListenerRecycler extends RecyclerView.OnScrollListener {

    /** How many items before the end the next page is requested. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final ImageLoader imageLoader;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /** True from a request until the item count grows; the first page counts as loading. */
    private boolean loading = true;

    public EndlessScrollListenerRecycler(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Loads the given page (1 for the first page after the one already shown). totalItemsCount
     * is the number of items the list holds now.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (imageLoader == null) {
            return;
        }
        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            imageLoader.pause();
        } else {
            imageLoader.resume();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        int lastVisibleItemPosition = lastVisibleItemPosition(layoutManager);
        int totalItemCount = layoutManager.getItemCount();

        if (totalItemCount < previousTotalItemCount) {
            // The list was cleared or reloaded: what it holds now is the first page, and an
            // empty list waits for that first page to arrive.
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount) {
            currentPage++;
            loading = true;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    private static int lastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            int max = RecyclerView.NO_POSITION;
            for (int position : positions) {
                max = Math.max(max, position);
            }
            return max;
        }
        return RecyclerView.NO_POSITION;
    }
}
