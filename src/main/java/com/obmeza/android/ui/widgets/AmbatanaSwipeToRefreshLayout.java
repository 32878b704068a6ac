package com.obmeza.android.ui.widgets;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SwipeRefreshLayout whose list is not its direct child: the screen tells through an
 * OnChildScrollUpListener whether the list can still scroll up (and so a pull must scroll it
 * instead of refreshing). Touch handling can be switched off with setAcceptEvents(false), which
 * the screens do when they are destroyed, so late touches no longer start a refresh.
 */
public class AmbatanaSwipeToRefreshLayout extends SwipeRefreshLayout {

    /** Answers whether the content can still scroll up. */
    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }

    private OnChildScrollUpListener onChildScrollUpListener;
    private boolean acceptEvents = true;

    public AmbatanaSwipeToRefreshLayout(Context context) {
        super(context);
    }

    public AmbatanaSwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAcceptEvents(boolean acceptEvents) {
        this.acceptEvents = acceptEvents;
    }

    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        this.onChildScrollUpListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        if (onChildScrollUpListener != null) {
            return onChildScrollUpListener.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return acceptEvents && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return acceptEvents && super.onTouchEvent(ev);
    }
}
