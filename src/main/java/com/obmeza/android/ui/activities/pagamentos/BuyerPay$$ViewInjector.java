/*
 * Binds the required bank slip button to BuyerPay's field when ButterKnife.inject runs, and clears
 * it on reset; a layout without that id makes the lookup fail.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.obmeza.android.R;

public class BuyerPay$$ViewInjector<T extends BuyerPay> implements ButterKnife.Injector<T> {
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_buyer_pay_bank_slip, "field 'mBankSlipButton'");
    target.mBankSlipButton = (Button) finder.castView(view, R.id.button_buyer_pay_bank_slip, "field 'mBankSlipButton'");
  }

  @Override
  public void reset(T target) {
    target.mBankSlipButton = null;
  }
}
