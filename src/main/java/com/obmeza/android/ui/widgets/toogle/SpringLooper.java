package com.obmeza.android.ui.widgets.toogle;

/**
 * Clock that drives a BaseSpringSystem: while started it calls the system's loop with the time
 * passed since it was started, and the system stops it again once every spring is at rest.
 */
public abstract class SpringLooper {

  protected BaseSpringSystem mSpringSystem;

  public SpringLooper() {
  }

  /** Called by the BaseSpringSystem that this looper drives, from its constructor. */
  void setSpringSystem(BaseSpringSystem springSystem) {
    mSpringSystem = springSystem;
  }

  /** Starts calling loop on the system; the looper's time restarts at zero. */
  public abstract void start();

  /** Stops calling loop on the system. */
  public abstract void stop();
}
