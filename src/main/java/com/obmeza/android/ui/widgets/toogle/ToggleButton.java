package com.obmeza.android.ui.widgets.toogle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import com.obmeza.android.R;

/**
 * On/off switch drawn as a rounded track with a round knob. A tap flips it and reports the new
 * state to its OnToggleChanged; the knob and the track colour follow a spring, so the change is
 * animated. Setting the state from code does not report it.
 */
public class ToggleButton extends View {

  /** Stiffness and damping of the knob's spring: a quick move with a small overshoot. */
  private static final double SPRING_TENSION = 266.4;
  private static final double SPRING_FRICTION = 22;

  /** Reports each state change made by the user. */
  public interface OnToggleChanged {
    public void onToggle(boolean toggleOn);
  }

  private final Spring mSpring;
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF mRect = new RectF();
  private final int mOnColor;
  private final int mOffBorderColor;
  private final int mOffColor;
  private final int mSpotColor;
  private final float mBorderWidth;
  private final int mDefaultWidth;
  private final int mDefaultHeight;
  private boolean mToggleOn;
  private OnToggleChanged mListener;

  private final SpringListener mSpringListener = new SpringListener() {
    @Override
    public void onSpringUpdate(Spring spring) {
      invalidate();
    }

    @Override
    public void onSpringAtRest(Spring spring) {
    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }
  };

  public ToggleButton(Context context) {
    this(context, null);
  }

  public ToggleButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    Resources res = getResources();
    mOnColor = res.getColor(R.color.obmeza_pink);
    mOffBorderColor = res.getColor(R.color.gray_184);
    mOffColor = res.getColor(R.color.white);
    mSpotColor = res.getColor(R.color.white);
    mBorderWidth = res.getDimension(R.dimen.toggle_button_border_width);
    mDefaultWidth = res.getDimensionPixelSize(R.dimen.toggle_button_width);
    mDefaultHeight = res.getDimensionPixelSize(R.dimen.toggle_button_height);

    BaseSpringSystem springSystem = new BaseSpringSystem(new ChoreographerSpringLooper());
    mSpring = springSystem.createSpring();
    mSpring.setSpringConfig(SPRING_TENSION, SPRING_FRICTION);
    mSpring.addListener(mSpringListener);

    setClickable(true);
  }

  public boolean isToggleOn() {
    return mToggleOn;
  }

  /** Switches on without calling the OnToggleChanged; animated once the view is on screen. */
  public void setToggleOn() {
    mToggleOn = true;
    moveKnob(getWindowToken() != null);
  }

  public void setOnToggleChanged(OnToggleChanged listener) {
    mListener = listener;
  }

  @Override
  public boolean performClick() {
    mToggleOn = !mToggleOn;
    moveKnob(true);
    if (mListener != null) {
      mListener.onToggle(mToggleOn);
    }
    return super.performClick();
  }

  private void moveKnob(boolean animate) {
    double target = mToggleOn ? 1 : 0;
    if (animate) {
      mSpring.setEndValue(target);
    } else {
      mSpring.setCurrentValue(target);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = resolveSize(mDefaultWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
    int height = resolveSize(mDefaultHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float left = getPaddingLeft();
    float top = getPaddingTop();
    float right = getWidth() - getPaddingRight();
    float bottom = getHeight() - getPaddingBottom();
    if (right <= left || bottom <= top) {
      return;
    }
    // The spring may overshoot a little; the drawing stays inside the track.
    float value = (float) Math.max(0, Math.min(1, mSpring.getCurrentValue()));
    float radius = (bottom - top) / 2f;

    // Track: the border colour fades from grey to the "on" colour.
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(blend(mOffBorderColor, mOnColor, value));
    mRect.set(left, top, right, bottom);
    canvas.drawRoundRect(mRect, radius, radius, mPaint);

    // The light inside of the "off" track shrinks away as the switch turns on.
    float inset = mBorderWidth + (radius - mBorderWidth) * value;
    if (inset < radius) {
      mPaint.setColor(mOffColor);
      mRect.set(left + inset, top + inset, right - inset, bottom - inset);
      float innerRadius = radius - inset;
      canvas.drawRoundRect(mRect, innerRadius, innerRadius, mPaint);
    }

    // Knob: slides from the left end to the right end.
    float cx = left + radius + (right - left - 2 * radius) * value;
    float cy = top + radius;
    mPaint.setColor(blend(mOffBorderColor, mOnColor, value));
    canvas.drawCircle(cx, cy, radius, mPaint);
    mPaint.setColor(mSpotColor);
    canvas.drawCircle(cx, cy, radius - mBorderWidth, mPaint);
  }

  private static int blend(int from, int to, float fraction) {
    int a = blendChannel(from >>> 24, to >>> 24, fraction);
    int r = blendChannel((from >> 16) & 0xff, (to >> 16) & 0xff, fraction);
    int g = blendChannel((from >> 8) & 0xff, (to >> 8) & 0xff, fraction);
    int b = blendChannel(from & 0xff, to & 0xff, fraction);
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  private static int blendChannel(int from, int to, float fraction) {
    return Math.round(from + (to - from) * fraction);
  }

  /** Drives the spring system from the display's frame callbacks while it is started. */
  private static final class ChoreographerSpringLooper extends SpringLooper {

    private final Choreographer mChoreographer = Choreographer.getInstance();
    private boolean mStarted;
    private long mStartTime;

    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
      @Override
      public void doFrame(long frameTimeNanos) {
        if (!mStarted || mSpringSystem == null) {
          return;
        }
        mSpringSystem.loop(SystemClock.uptimeMillis() - mStartTime);
        if (mStarted) {
          mChoreographer.removeFrameCallback(mFrameCallback);
          mChoreographer.postFrameCallback(mFrameCallback);
        }
      }
    };

    @Override
    public void start() {
      mStarted = true;
      mStartTime = SystemClock.uptimeMillis();
      mChoreographer.removeFrameCallback(mFrameCallback);
      mChoreographer.postFrameCallback(mFrameCallback);
    }

    @Override
    public void stop() {
      mStarted = false;
      mChoreographer.removeFrameCallback(mFrameCallback);
    }
  }
}
