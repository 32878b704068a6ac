/*
 * Binds the CVC input to editText and routes clicks on the confirm button, through a debouncing
 * listener, to onClickEvent. inject fails if either view is missing, and reset clears only the
 * text field, since the button has no field.
 */
package com.obmeza.android.dialog.pagamentos;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class CVCDialog$$ViewInjector<T extends CVCDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_dialog_cvc, "field 'editText'");
    target.editText = finder.castView(view, R.id.edit_dialog_cvc, "field 'editText'");
    view = finder.findRequiredView(source, R.id.button_confirm, "method 'onClickEvent'");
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
    target.editText = null;
  }
}
