package com.obmeza.android.ui.activities.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.hudomju.swipe.adapter.ListViewAdapter;

/**
 * Lets the user swipe a conversation row sideways to take it out of the list. A row swiped past
 * half the list width (or flung) slides away and waits for the dismiss delay: a tap on its empty
 * place in that time brings it back (so does {@link #undoPendingDismiss()}). When the delay runs out, or the
 * user touches another row, the row collapses and {@link DismissCallbacks#onDismiss} is called.
 */
public class SwipeToDismissTouchListener<SomeCollectionView extends ListViewAdapter>
        implements View.OnTouchListener {

    private final SomeCollectionView mCollectionView;
    private final DismissCallbacks<SomeCollectionView> mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mViewWidth = 1;
    /**
     * 0 or less dismisses a swiped row at once, without a pending state.
     */
    private long mDismissDelayMillis = 0;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private boolean mPaused;
    private boolean mUndoTapStarted;

    private PendingDismiss mPendingDismiss;

    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            processPendingDismiss();
        }
    };

    public SwipeToDismissTouchListener(SomeCollectionView collectionView,
                                       DismissCallbacks<SomeCollectionView> callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(collectionView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = collectionView.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        mCollectionView = collectionView;
        mCallbacks = callbacks;
    }

    /**
     * Time a swiped row stays in the pending state, during which the dismissal can be undone.
     */
    public void setDismissDelay(long dismissDelayMillis) {
        mDismissDelayMillis = dismissDelayMillis;
    }

    /**
     * A scroll listener for the list: swiping is paused while the list scrolls, and a pending row is
     * dismissed before the list starts scrolling, since its view may be reused for another row.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                boolean scrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                if (scrolling) {
                    processPendingDismiss();
                }
                mPaused = scrolling;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        };
    }

    public boolean existPendingDismisses() {
        return mPendingDismiss != null && !mPendingDismiss.collapsing;
    }

    /**
     * Slides the pending row back in place and cancels its dismissal.
     */
    public void undoPendingDismiss() {
        if (!existPendingDismisses()) {
            return;
        }
        mHandler.removeCallbacks(mDismissRunnable);
        mPendingDismiss.view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null);
        mPendingDismiss = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mCollectionView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                View child = findChildAt(motionEvent.getX(), motionEvent.getY());
                if (child == null) {
                    return false;
                }
                if (mPendingDismiss != null) {
                    // A tap on the empty place of the pending row brings it back. A touch on any
                    // other row first completes the pending dismissal.
                    if (mPendingDismiss.view == child && !mPendingDismiss.collapsing) {
                        mUndoTapStarted = true;
                        mDownX = motionEvent.getX();
                        mDownY = motionEvent.getY();
                        return true;
                    }
                    processPendingDismiss();
                    return false;
                }
                int position = mCollectionView.getChildPosition(child);
                if (position != AbsListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mDownView = child;
                    mDownPosition = position;
                    mDownX = motionEvent.getX();
                    mDownY = motionEvent.getY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                mUndoTapStarted = false;
                if (mVelocityTracker == null) {
                    break;
                }
                if (mDownView != null && mSwiping) {
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }
                resetTouchState();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mUndoTapStarted) {
                    mUndoTapStarted = false;
                    undoPendingDismiss();
                    return true;
                }
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling only counts in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                boolean wasSwiping = mSwiping;
                if (dismiss && mDownPosition != AbsListView.INVALID_POSITION) {
                    final View swipedView = mDownView;
                    final int swipedPosition = mDownPosition;
                    swipedView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    swipedView.animate().setListener(null);
                                    onRowSwipedAway(swipedView, swipedPosition);
                                }
                            });
                } else if (wasSwiping) {
                    mDownView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                }
                resetTouchState();
                return wasSwiping;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mUndoTapStarted) {
                    // Moving the finger away turns the tap into nothing.
                    if (Math.abs(motionEvent.getX() - mDownX) > mSlop
                            || Math.abs(motionEvent.getY() - mDownY) > mSlop) {
                        mUndoTapStarted = false;
                    }
                    return true;
                }
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getX() - mDownX;
                float deltaY = motionEvent.getY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    mCollectionView.requestDisallowInterceptTouchEvent(true);

                    // The list must not take this gesture as a tap or a long press.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private View findChildAt(float x, float y) {
        // Layout bounds rather than the hit rect: a row slid away keeps its place in the list.
        Rect rect = new Rect();
        int childCount = mCollectionView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mCollectionView.getChildAt(i);
            rect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            if (rect.contains((int) x, (int) y)) {
                return child;
            }
        }
        return null;
    }

    private void resetTouchState() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
        mSwiping = false;
    }

    private void onRowSwipedAway(View view, int position) {
        // The earlier row is reported first and removed by position, so a row below it moves up one.
        if (mPendingDismiss != null && mPendingDismiss.position < position) {
            position--;
        }
        processPendingDismiss();
        mPendingDismiss = new PendingDismiss(position, view);
        if (mDismissDelayMillis > 0) {
            mCallbacks.onPendingDismiss(mCollectionView, position);
            mHandler.postDelayed(mDismissRunnable, mDismissDelayMillis);
        } else {
            processPendingDismiss();
        }
    }

    /**
     * Collapses the pending row, then reports it dismissed and gives the view back its size and look
     * so the list can reuse it.
     */
    private void processPendingDismiss() {
        final PendingDismiss pending = mPendingDismiss;
        if (pending == null || pending.collapsing) {
            return;
        }
        mHandler.removeCallbacks(mDismissRunnable);
        pending.collapsing = true;

        final View view = pending.view;
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        final int originalLayoutHeight = lp.height;
        final int originalHeight = view.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(Math.max(originalHeight, 1), 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mPendingDismiss == pending) {
                    mPendingDismiss = null;
                }
                mCallbacks.onDismiss(mCollectionView, pending.position);

                view.setAlpha(1f);
                view.setTranslationX(0);
                lp.height = originalLayoutHeight;
                view.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    private static class PendingDismiss {
        final int position;
        final View view;
        boolean collapsing;

        PendingDismiss(int position, View view) {
            this.position = position;
            this.view = view;
        }
    }

    public interface DismissCallbacks<SomeCollectionView extends ListViewAdapter> {

        /**
         * Whether the row at this position may be swiped away.
         */
        boolean canDismiss(int position);

        /**
         * The row was swiped away and waits for the dismiss delay; it can still be undone.
         */
        void onPendingDismiss(SomeCollectionView recyclerView, int position);

        /**
         * The row is gone for good: the caller removes it from its data.
         */
        void onDismiss(SomeCollectionView recyclerView, int position);
    }
}
