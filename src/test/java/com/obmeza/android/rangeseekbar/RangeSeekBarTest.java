/*
 * Drives a RangeSeekBar with a range of 0 to 3000, laid out 400 px wide, using synthetic touch
 * gestures. It records each reported change as "min-max". One drag is one gesture: a down, a move
 * and an up at the same height. thumbRadius gives the inset at which a thumb sits at a bound: the
 * left thumb at the radius, the right at the width minus the radius. The tests cover dragging and
 * clamping, that a reset reports nothing, and that a touch away from both thumbs changes nothing.
 */
package com.obmeza.android.rangeseekbar;

import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obmeza.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

    private static final int WIDTH = 400;

    /**
     * Filled in call order by the listener, one entry per reported change.
     */
    private final List<String> changes = new ArrayList<>();
    private RangeSeekBar<Integer> bar;

    @Before
    public void setUp() {
        // Only the maximum is set, to 3000; the minimum of 0 is the view's own default, as the
        // first assertion shows.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.absoluteMaxValue, "3000")
                .build();
        bar = new RangeSeekBar<>(RuntimeEnvironment.getApplication(), attrs);
        // Measured and laid out before any touch, since the thumbs' positions on screen are
        // derived from the bar's width.
        bar.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, WIDTH, 100);
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> seekBar, Integer minValue, Integer maxValue) {
                changes.add(minValue + "-" + maxValue);
            }
        });
    }

    private float thumbRadius() {
        return bar.getResources().getDimension(R.dimen.range_seek_bar_thumb_radius);
    }

    private void drag(float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // The vertical middle of the 100 px tall bar.
        float y = 50;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void selectionStartsAtTheBoundsAndStaysInsideThemWithoutCrossing() {
        assertEquals(0, bar.getSelectedMinValue().intValue());
        assertEquals(3000, bar.getSelectedMaxValue().intValue());

        float left = thumbRadius();
        float right = WIDTH - thumbRadius();
        // The max thumb to the middle of the line.
        drag(right, WIDTH / 2f);
        // With the same inset r on both sides, x = 200 gives (200 − r) / (400 − 2r) = 0.5 of the
        // range, so 1500.
        assertEquals(1500, bar.getSelectedMaxValue().intValue());
        // The min thumb far past the max thumb stops on it.
        drag(left, WIDTH + 200);
        // The min thumb is clamped to the max thumb's value instead of passing it.
        assertEquals(1500, bar.getSelectedMinValue().intValue());
        assertEquals(1500, bar.getSelectedMaxValue().intValue());
        // Both thumbs sit in the middle; on the left half the max thumb is taken, and it stops on
        // the min thumb.
        drag(WIDTH / 2f - 1, -300);
        assertEquals(1500, bar.getSelectedMinValue().intValue());
        assertEquals(1500, bar.getSelectedMaxValue().intValue());

        assertEquals(3, changes.size());
        assertEquals("0-1500", changes.get(0));
        assertEquals("1500-1500", changes.get(1));
    }

    @Test
    public void resetRestoresTheBoundsWithoutReportingAChange() {
        // Moves the min thumb from its bound to a quarter of the width, which reports exactly one
        // change.
        drag(thumbRadius(), WIDTH / 4f);
        assertEquals(1, changes.size());

        bar.resetSelectedValues();
        assertEquals(0, bar.getSelectedMinValue().intValue());
        assertEquals(3000, bar.getSelectedMaxValue().intValue());
        assertEquals(1, changes.size());
    }

    @Test
    public void touchAwayFromBothThumbsChangesNothing() {
        // x = 200 is away from both thumbs at their bounds, so the down grabs neither and the move
        // is ignored.
        drag(WIDTH / 2f, WIDTH / 4f);
        assertEquals(0, bar.getSelectedMinValue().intValue());
        assertEquals(3000, bar.getSelectedMaxValue().intValue());
        assertEquals(0, changes.size());
    }
}
