/*
 * Binds PostSuccessActivity's close and go-to-posting views by id, failing if either is missing,
 * and sends clicks on both through a debouncing listener to onClickEvent with the clicked view,
 * which tells the two apart by id.
 */
package com.obmeza.android.ui.activities.posting;

import android.view.View;

import butterknife.ButterKnife;

import com.obmeza.android.R;

public class PostSuccessActivity$$ViewInjector<T extends PostSuccessActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ib_post_success_close, "method 'onClickEvent'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_post_success_go_to_posting, "method 'onClickEvent'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickEvent(p0);
        }
      });
  }

  /**
   * Only listeners are set in inject and no target fields, so there is nothing to clear here.
   */
  @Override public void reset(T target) {
  }
}
