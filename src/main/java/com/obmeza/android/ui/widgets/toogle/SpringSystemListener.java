/*
 * Hooks a spring system calls before and after integrating its springs.
 */
package com.obmeza.android.ui.widgets.toogle;

public interface SpringSystemListener {

  public void onBeforeIntegrate(BaseSpringSystem s);

  public void onAfterIntegrate(BaseSpringSystem s);
}
