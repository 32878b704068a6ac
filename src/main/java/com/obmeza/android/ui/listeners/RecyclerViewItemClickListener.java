package com.obmeza.android.ui.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a tap on a row of a RecyclerView into onItemClick(row view, adapter position). Scrolls
 * and long presses are not taps, and a tap outside every row is ignored. The touch is still
 * passed on to the row, so its own views keep their pressed state.
 */
public class RecyclerViewItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerViewItemClickListener(OnItemClickListener listener, Context context) {
        this.listener = listener;
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (gestureDetector.onTouchEvent(e) && child != null && listener != null) {
            int position = view.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
