/*
 * Callback interface for spring events: updates, coming to rest, activation and end-state changes.
 */
package com.obmeza.android.ui.widgets.toogle;

public interface SpringListener {

  public void onSpringUpdate(Spring spring);

  public void onSpringAtRest(Spring spring);

  public void onSpringActivate(Spring spring);

  public void onSpringEndStateChange(Spring spring);
}
