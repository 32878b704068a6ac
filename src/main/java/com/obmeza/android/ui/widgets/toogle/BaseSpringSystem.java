package com.obmeza.android.ui.widgets.toogle;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Owns a set of springs and moves the active ones forward each time its SpringLooper calls loop.
 * When a spring is set in motion the system leaves its idle state and starts the looper; when the
 * last active spring comes to rest the system is idle again and stops the looper.
 */
public class BaseSpringSystem {

  private final Set<Spring> mActiveSprings = new CopyOnWriteArraySet<Spring>();
  private final SpringLooper mSpringLooper;
  private boolean mIdle = true;
  /** Looper time of the previous loop call; the looper's time starts at zero on each start. */
  private long mLastLoopTime;

  public BaseSpringSystem(SpringLooper springLooper) {
    if (springLooper == null) {
      throw new IllegalArgumentException("springLooper is required");
    }
    mSpringLooper = springLooper;
    mSpringLooper.setSpringSystem(this);
  }

  /** True when no spring is moving, so the looper is stopped. */
  public boolean getIsIdle() {
    return mIdle;
  }

  /** Creates a spring at rest at 0 that belongs to this system. */
  public Spring createSpring() {
    return new Spring(this);
  }

  /**
   * One pass of the looper. loopTime is the looper's time in milliseconds since it was started;
   * each active spring advances by the time passed since the previous pass. Springs that are at
   * rest and have reported it leave the active set, and once the set is empty the system goes
   * idle and stops the looper.
   */
  public void loop(long loopTime) {
    long deltaMillis = Math.max(0L, loopTime - mLastLoopTime);
    mLastLoopTime = loopTime;
    for (Spring spring : mActiveSprings) {
      if (spring.systemShouldAdvance()) {
        spring.advance(deltaMillis / 1000.0);
      } else {
        mActiveSprings.remove(spring);
      }
    }
    if (mActiveSprings.isEmpty()) {
      mIdle = true;
    }
    if (mIdle) {
      mSpringLooper.stop();
    }
  }

  /** Puts the spring in the active set and wakes the looper if the system was idle. */
  void activateSpring(Spring spring) {
    mActiveSprings.add(spring);
    if (mIdle) {
      mIdle = false;
      mLastLoopTime = 0;
      mSpringLooper.start();
    }
  }
}
