package com.obmeza.android.ui.widgets.toogle;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A damped spring that pulls its current value towards an end value. Its BaseSpringSystem
 * advances it while it moves; listeners hear each update, the start of a motion, the moment it
 * comes to rest and every change of the end value.
 */
public class Spring {

  /** Longer frame gaps are cut to this, so a stalled frame cannot make the motion jump. */
  private static final double MAX_DELTA_TIME_SEC = 0.064;
  /** The motion is integrated (Runge-Kutta, 4th order) in fixed steps of this length. */
  private static final double SOLVER_TIMESTEP_SEC = 0.001;
  /** Below this speed and distance from the end value the spring counts as at rest. */
  private static final double REST_THRESHOLD = 0.005;

  private final BaseSpringSystem mSpringSystem;
  private final CopyOnWriteArraySet<SpringListener> mListeners =
      new CopyOnWriteArraySet<SpringListener>();
  private double mTension = 40;
  private double mFriction = 7;
  private double mPosition;
  private double mVelocity;
  private double mEndValue;
  private boolean mWasAtRest = true;
  private double mTimeAccumulator;

  Spring(BaseSpringSystem springSystem) {
    if (springSystem == null) {
      throw new IllegalArgumentException("Spring cannot be created outside of a BaseSpringSystem");
    }
    mSpringSystem = springSystem;
  }

  /** Sets the stiffness (pull per unit of distance) and the damping (brake per unit of speed). */
  public Spring setSpringConfig(double tension, double friction) {
    mTension = tension;
    mFriction = friction;
    return this;
  }

  public double getCurrentValue() {
    return mPosition;
  }

  /** Jumps to the value and stays there: both the current and the end value become it. */
  public Spring setCurrentValue(double currentValue) {
    mPosition = currentValue;
    mEndValue = currentValue;
    mVelocity = 0;
    mSpringSystem.activateSpring(this);
    for (SpringListener listener : mListeners) {
      listener.onSpringUpdate(this);
    }
    return this;
  }

  /** Starts moving towards the value; nothing happens if the spring already rests there. */
  public Spring setEndValue(double endValue) {
    if (mEndValue == endValue && isAtRest()) {
      return this;
    }
    mEndValue = endValue;
    mSpringSystem.activateSpring(this);
    for (SpringListener listener : mListeners) {
      listener.onSpringEndStateChange(this);
    }
    return this;
  }

  /** True when the spring is slow and close enough to its end value to be settled. */
  public boolean isAtRest() {
    return Math.abs(mVelocity) <= REST_THRESHOLD
        && (Math.abs(mEndValue - mPosition) <= REST_THRESHOLD || mTension == 0);
  }

  public Spring addListener(SpringListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("listener is required");
    }
    mListeners.add(listener);
    return this;
  }

  /**
   * Whether the system still has to advance this spring: it moves, or it has come to rest but has
   * not reported that yet.
   */
  boolean systemShouldAdvance() {
    return !isAtRest() || !mWasAtRest;
  }

  /** Moves the spring forward by the given real time, in seconds. */
  void advance(double realDeltaTime) {
    boolean isAtRest = isAtRest();
    if (isAtRest && mWasAtRest) {
      return;
    }
    mTimeAccumulator += Math.min(realDeltaTime, MAX_DELTA_TIME_SEC);
    double position = mPosition;
    double velocity = mVelocity;
    double dt = SOLVER_TIMESTEP_SEC;
    while (mTimeAccumulator >= dt) {
      mTimeAccumulator -= dt;
      double aVelocity = velocity;
      double aAcceleration = acceleration(position, velocity);
      double bVelocity = velocity + aAcceleration * dt * 0.5;
      double bAcceleration = acceleration(position + aVelocity * dt * 0.5, bVelocity);
      double cVelocity = velocity + bAcceleration * dt * 0.5;
      double cAcceleration = acceleration(position + bVelocity * dt * 0.5, cVelocity);
      double dVelocity = velocity + cAcceleration * dt;
      double dAcceleration = acceleration(position + cVelocity * dt, dVelocity);
      position += (aVelocity + 2.0 * (bVelocity + cVelocity) + dVelocity) / 6.0 * dt;
      velocity += (aAcceleration + 2.0 * (bAcceleration + cAcceleration) + dAcceleration) / 6.0 * dt;
    }
    mPosition = position;
    mVelocity = velocity;

    if (isAtRest()) {
      // Settled: snap exactly onto the end value so the last frame is drawn at it.
      if (mTension > 0) {
        mPosition = mEndValue;
      } else {
        mEndValue = mPosition;
      }
      mVelocity = 0;
      isAtRest = true;
    } else {
      isAtRest = false;
    }

    boolean notifyActivate = false;
    if (mWasAtRest) {
      mWasAtRest = false;
      notifyActivate = true;
    }
    boolean notifyAtRest = false;
    if (isAtRest) {
      mWasAtRest = true;
      notifyAtRest = true;
    }
    for (SpringListener listener : mListeners) {
      if (notifyActivate) {
        listener.onSpringActivate(this);
      }
      listener.onSpringUpdate(this);
      if (notifyAtRest) {
        listener.onSpringAtRest(this);
      }
    }
  }

  private double acceleration(double position, double velocity) {
    return mTension * (mEndValue - position) - mFriction * velocity;
  }
}
