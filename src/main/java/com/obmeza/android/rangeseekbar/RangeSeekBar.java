/*
 * Keeps each thumb as a fraction from 0 to 1 and derives everything else from it.
 * normalizedToScreen and screenToNormalized map fractions to x positions on the line inside the
 * padding and thumb radius, and normalizedToValue maps them to whole numbers between the absolute
 * bounds. A touch down picks the thumb near the finger. Each move and the final up set that
 * thumb's fraction, clamped against the other thumb, and only the up calls the listener. onDraw
 * reads the same fractions to paint the gray line, the colored selected stretch, both thumbs and
 * the value labels above them.
 */
package com.obmeza.android.rangeseekbar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import com.obmeza.android.R;

/**
 * Horizontal bar with two thumbs that select a range between an absolute minimum and maximum
 * (attributes absoluteMinValue and absoluteMaxValue, 0 and 100 when absent). The selected values
 * are whole numbers, so T is Integer. The thumbs cannot cross: the minimum never passes the
 * maximum. The listener hears the selected range when the user lifts the finger, not while
 * dragging and not when the values are reset from code.
 *
 * @param <T> the number type of the values
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    private static final int DEFAULT_ABSOLUTE_MIN = 0;
    private static final int DEFAULT_ABSOLUTE_MAX = 100;

    /** Receives the selected range after each drag. */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private enum Thumb { MIN, MAX }

    /**
     * Read once from the layout attributes and final, so the bounds of a bar never change after
     * construction.
     */
    private final int absoluteMinValue;
    private final int absoluteMaxValue;
    /** Selected positions as fractions of the bar, 0 at the left end, 1 at the right end. */
    private double normalizedMinValue = 0d;
    /**
     * Both start at the ends, so a new bar selects the whole range until the user drags or
     * resetSelectedValues runs.
     */
    private double normalizedMaxValue = 1d;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private final float textOffset;
    private final int defaultWidth;
    private final int activeColor;
    private final int pressedColor;
    private final int inactiveColor;
    private final int textColor;

    /**
     * The thumb being dragged, or null between gestures; onDraw paints that thumb in pressedColor.
     */
    private Thumb pressedThumb;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes fall back to the defStyleAttr style; the TypedArray is recycled even when
        // reading throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, defStyleAttr, 0);
        try {
            absoluteMinValue = a.getInt(R.styleable.RangeSeekBar_absoluteMinValue, DEFAULT_ABSOLUTE_MIN);
            absoluteMaxValue = a.getInt(R.styleable.RangeSeekBar_absoluteMaxValue, DEFAULT_ABSOLUTE_MAX);
        } finally {
            a.recycle();
        }
        // Equal bounds would map every fraction to the same value, and a larger minimum would
        // reverse the mapping, so both are refused.
        if (absoluteMaxValue <= absoluteMinValue) {
            throw new IllegalArgumentException("absoluteMaxValue must be greater than absoluteMinValue");
        }

        // Sizes and colors come from app resources, not from attributes, so every bar in the app
        // looks the same.
        Resources res = getResources();
        thumbRadius = res.getDimension(R.dimen.range_seek_bar_thumb_radius);
        lineHeight = res.getDimension(R.dimen.range_seek_bar_line_height);
        textOffset = res.getDimension(R.dimen.range_seek_bar_text_offset);
        defaultWidth = res.getDimensionPixelSize(R.dimen.range_seek_bar_default_width);
        paint.setTextSize(res.getDimension(R.dimen.range_seek_bar_text_size));
        paint.setTextAlign(Paint.Align.CENTER);
        activeColor = res.getColor(R.color.obmeza_pink);
        pressedColor = res.getColor(R.color.obmeza_pink_dark);
        inactiveColor = res.getColor(R.color.gray_184);
        textColor = res.getColor(R.color.gray_spinner);

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    /** Puts both thumbs back at the absolute bounds, without calling the listener. */
    public void resetSelectedValues() {
        normalizedMinValue = 0d;
        normalizedMaxValue = 1d;
        invalidate();
    }

    /**
     * The cast is unchecked: the result is always an Integer, whatever T is. With bounds 10 and
     * 50, fraction 0.5 gives 10 + 0.5 × 40 = 30, and fraction 0.33 gives 23.2, rounded to 23.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        return (T) Integer.valueOf((int) Math.round(
                absoluteMinValue + normalized * (absoluteMaxValue - absoluteMinValue)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar neither moves nor consumes the touch, so the event goes on to the parent.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                // A touch away from both thumbs is left to the ImageView; any later events of that
                // gesture find pressedThumb null and change nothing.
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                // The parent (a scroll view) must not take the drag away from the thumb.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // The down itself moves the grabbed thumb to the finger, so a touch near but not
                // on the thumb center snaps it there.
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != null) {
                    trackTouchEvent(event);
                    // pressedThumb is cleared before invalidate so the thumb is redrawn in its
                    // normal color; the listener then reads the values set by this last tracking
                    // step.
                    pressedThumb = null;
                    setPressed(false);
                    invalidate();
                    if (listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the positions reached so far but does not call the
                // listener, so the listener's last range can differ from what the bar shows.
                pressedThumb = null;
                setPressed(false);
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        double normalized = screenToNormalized(event.getX());
        if (pressedThumb == Thumb.MIN) {
            // Each thumb stops at the other's fraction, so the thumbs can meet but never cross;
            // both may then show the same value.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else if (pressedThumb == Thumb.MAX) {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
        invalidate();
    }

    /**
     * The thumb under the finger, or null. When both thumbs sit under it, the one that can still
     * move is taken: the minimum on the right half, the maximum on the left half.
     */
    private Thumb evalPressedThumb(float touchX) {
        // A touch counts as on a thumb within one and a half radii of its center, a larger target
        // than the drawn circle: with a 20 px radius, a touch 25 px from the center still grabs
        // it.
        boolean minPressed = Math.abs(touchX - normalizedToScreen(normalizedMinValue)) <= thumbRadius * 1.5f;
        boolean maxPressed = Math.abs(touchX - normalizedToScreen(normalizedMaxValue)) <= thumbRadius * 1.5f;
        if (minPressed && maxPressed) {
            // getWidth includes padding, so the halves are of the whole view: on a 400 px wide
            // bar, a touch at x 300 gives 0.75 and takes the minimum thumb.
            return touchX / getWidth() > 0.5f ? Thumb.MIN : Thumb.MAX;
        } else if (minPressed) {
            return Thumb.MIN;
        } else if (maxPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    private float lineStart() {
        // The line is inset by the thumb radius on each side, so a thumb at fraction 0 or 1 is
        // drawn fully inside the padding.
        return getPaddingLeft() + thumbRadius;
    }

    private float lineWidth() {
        // With width 400, padding 16 on each side and radius 20, this gives 400 - 32 - 40 = 328 px
        // of line.
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
    }

    private float normalizedToScreen(double normalized) {
        return (float) (lineStart() + normalized * lineWidth());
    }

    private double screenToNormalized(float screenX) {
        float width = lineWidth();
        // Before layout, or when padding and thumbs take the whole width, the line has no length;
        // returning 0 avoids dividing by zero or by a negative width.
        if (width <= 0) {
            return 0d;
        }
        double result = (screenX - lineStart()) / width;
        // Touches beyond the line ends are clamped, so dragging past an end parks the thumb at 0
        // or 1.
        return Math.min(1d, Math.max(0d, result));
    }

    private float textHeight() {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent - metrics.ascent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width falls back to defaultWidth plus padding unless the parent's spec gives an
        // exact or smaller size.
        int width = resolveSize(defaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // Height fits one line of label text, the gap below it and one thumb diameter, rounded up
        // to whole pixels, plus vertical padding; onDraw lays out the same stack.
        int wanted = (int) Math.ceil(2 * thumbRadius + textHeight() + textOffset)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Labels on top, then the line and the thumbs below them.
        float labelBaseline = getPaddingTop() - paint.getFontMetrics().ascent;
        // Matches the height from onMeasure: the thumb center sits one radius below the labels and
        // their gap.
        float centerY = getPaddingTop() + textHeight() + textOffset + thumbRadius;
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inactiveColor);
        // The full gray line goes first, so the colored stretch between the thumbs and then the
        // thumbs paint over it.
        canvas.drawRect(lineStart(), centerY - lineHeight / 2, lineStart() + lineWidth(),
                centerY + lineHeight / 2, paint);
        paint.setColor(activeColor);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        paint.setColor(pressedThumb == Thumb.MIN ? pressedColor : activeColor);
        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        paint.setColor(pressedThumb == Thumb.MAX ? pressedColor : activeColor);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);

        paint.setColor(textColor);
        // The paint centers text, so each label sits above its thumb; when the thumbs are close,
        // the two labels overlap.
        canvas.drawText(String.valueOf(getSelectedMinValue()), minX, labelBaseline, paint);
        canvas.drawText(String.valueOf(getSelectedMaxValue()), maxX, labelBaseline, paint);
    }
}
