/*
 * Binds the checkout dialog's seven input widgets to its fields by resource id and sends clicks on
 * the sacar button to onClickEvent. inject runs once the dialog's layout is set: it looks each
 * view up in source and casts it to the field's type. reset clears the same seven fields so the
 * views can be released.
 */
package com.obmeza.android.dialog.pagamentos.seller;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.obmeza.android.R;

// Generated code from Butter Knife. Do not modify!
public class DialogCheckout$$ViewInjector<T extends com.obmeza.android.dialog.pagamentos.seller.DialogCheckout> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception naming the field when the id is absent from the
    // layout, so a renamed or removed view shows up here rather than as a later null dereference.
    view = finder.findRequiredView(source, R.id.typeBankAccount, "field 'accountTypeSpinner'");
    target.accountTypeSpinner = (MaterialSpinner) finder.castView(view, R.id.typeBankAccount, "field 'accountTypeSpinner'");
    view = finder.findRequiredView(source, R.id.nomeTitular, "field 'holderNameEdit'");
    target.holderNameEdit = (EditText) finder.castView(view, R.id.nomeTitular, "field 'holderNameEdit'");
    view = finder.findRequiredView(source, R.id.banks, "field 'bankSpinner'");
    target.bankSpinner = (MaterialSpinner) finder.castView(view, R.id.banks, "field 'bankSpinner'");
    view = finder.findRequiredView(source, R.id.agencia, "field 'agencyNumberEdit'");
    target.agencyNumberEdit = (EditText) finder.castView(view, R.id.agencia, "field 'agencyNumberEdit'");
    view = finder.findRequiredView(source, R.id.digitoAgencia, "field 'agencyDigitEdit'");
    target.agencyDigitEdit = (EditText) finder.castView(view, R.id.digitoAgencia, "field 'agencyDigitEdit'");
    view = finder.findRequiredView(source, R.id.conta, "field 'accountNumberEdit'");
    target.accountNumberEdit = (EditText) finder.castView(view, R.id.conta, "field 'accountNumberEdit'");
    view = finder.findRequiredView(source, R.id.digito, "field 'accountDigit'");
    target.accountDigit = (EditText) finder.castView(view, R.id.digito, "field 'accountDigit'");
    view = finder.findRequiredView(source, R.id.sacar, "method 'onClickEvent'");
    // The debouncing listener drops further clicks that arrive before the current one has been
    // handled, so a quick double tap reaches onClickEvent once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickEvent(p0);
        }
      });
  }

  /**
   * Nulls only the widget fields; the click listener set in inject stays attached to the view
   * itself.
   */
  @Override public void reset(T target) {
    target.accountTypeSpinner = null;
    target.holderNameEdit = null;
    target.bankSpinner = null;
    target.agencyNumberEdit = null;
    target.agencyDigitEdit = null;
    target.accountNumberEdit = null;
    target.accountDigit = null;
  }
}
