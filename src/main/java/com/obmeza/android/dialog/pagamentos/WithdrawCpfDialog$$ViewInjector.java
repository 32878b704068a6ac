/*
 * Binds the dialog's content container to mContainer and routes clicks on the withdraw button,
 * through a debouncing listener, to onClickEvent. inject fails if either view is missing, and
 * reset clears only the container field, since the button has no field.
 */
package com.obmeza.android.dialog.pagamentos;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class WithdrawCpfDialog$$ViewInjector<T extends WithdrawCpfDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = finder.castView(view, R.id.container, "field 'mContainer'");
    view = finder.findRequiredView(source, R.id.button_withdraw_cpf, "method 'onClickEvent'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
  }

  @Override public void reset(T target) {
    target.mContainer = null;
  }
}
