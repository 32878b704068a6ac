/*
 * Binds the card radio group and the "other" radio to CreditCardActivity's fields, and routes
 * clicks on the order button to onClickEvent through a debouncing listener. reset clears both
 * fields.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class CreditCardActivity$$ViewInjector<T extends CreditCardActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.radiogroup_credit_card, "field 'listRadioGroup'");
    target.listRadioGroup = finder.castView(view, R.id.radiogroup_credit_card, "field 'listRadioGroup'");
    view = finder.findRequiredView(source, R.id.compound_credit_card_other, "field 'otherRadio'");
    target.otherRadio = finder.castView(view, R.id.compound_credit_card_other, "field 'otherRadio'");
    // The button view itself is not stored; it only gets the listener that calls onClickEvent with
    // the clicked view.
    view = finder.findRequiredView(source, R.id.button_credit_card_order, "method 'onClickEvent'");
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
    target.listRadioGroup = null;
    target.otherRadio = null;
  }
}
