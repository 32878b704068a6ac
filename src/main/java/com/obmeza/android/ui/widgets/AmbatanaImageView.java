/*
 * ImageView that passes touch events to an optional scale gesture detector. ScaleListener
 * multiplies a running scale factor, clamps it between 0.1 and 3.0, and applies it as the image
 * matrix.
 */
package com.obmeza.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class AmbatanaImageView extends ImageView {
    public static final boolean ENABLE_ZOOM = false;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Zoom accumulated across gestures; it starts at 1, meaning no scaling.
     */
    private float scaleFactor = 1.f;
    private Matrix matrix = new Matrix();

    public AmbatanaImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AmbatanaImageView(Context context) {
        super(context);
        init(context);
    }

    public AmbatanaImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super.onTouchEvent is never called and every event returns true, so click and long-click
        // listeners on this view do not fire.
        if (mScaleDetector != null) {
            mScaleDetector.onTouchEvent(ev);
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: a factor of 2.5 times a pinch of 1.5 gives 3.75, which is clamped to 3.0; a
            // further pinch of 0.5 then gives 1.5.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 3.0f));
            // setScale replaces the whole matrix and scales around the top-left corner. ImageView
            // draws with this matrix only when its scale type is MATRIX.
            matrix.setScale(scaleFactor, scaleFactor);
            setImageMatrix(matrix);
            invalidate();
            return true;
        }
    }
}
