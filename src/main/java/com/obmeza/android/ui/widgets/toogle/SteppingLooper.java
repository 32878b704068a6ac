/*
 * Drives the inherited spring system on a virtual clock that moves only by caller-supplied deltas,
 * not by real time.
 */
package com.obmeza.android.ui.widgets.toogle;

public class SteppingLooper extends SpringLooper {

  private long mLastTime;
  private boolean mStarted;

  public SteppingLooper() {
    super();
  }

  @Override
  public void start() {
    mStarted = true;
    mLastTime = 0;
  }

  /**
   * Returns false without looping when mSpringSystem is null or start has not run since the last
   * stop; otherwise it returns the system's idle state after the loop.
   */
  public boolean step(long dt) {
    boolean looperIdle = false;
    if (mSpringSystem == null || !mStarted) {
      return false;
    }
    long time = mLastTime + dt;
    mSpringSystem.loop(time);
    mLastTime = time;
    looperIdle = mSpringSystem.getIsIdle();
    return looperIdle;
  }

  @Override
  public void stop() {
    mStarted = false;
  }
}
