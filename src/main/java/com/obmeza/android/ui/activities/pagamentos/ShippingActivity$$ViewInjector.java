/*
 * Wires the continue button of a ShippingActivity to its onClickEvent method through a debouncing
 * click listener. It binds no fields, so reset has nothing to clear.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class ShippingActivity$$ViewInjector<T extends ShippingActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the layout lacks this id; the string names the target member in
    // that error message.
    view = finder.findRequiredView(source, R.id.button_shipping_continue, "method 'onClickEvent'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickEvent(p0);
        }
      });
  }

  @Override public void reset(T target) {
  }
}
