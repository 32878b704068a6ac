/*
 * Binds the OrderSuccess screen's views into its fields, wires two of its buttons to click
 * handling, and clears those fields again. inject looks up each view by id in source through
 * finder, casts it to the field's type and stores it on target. The FAQ and done buttons also get
 * a click listener that forwards to target.onClickEvent. reset nulls every field that inject set,
 * so the target no longer holds references to the views.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class OrderSuccess$$ViewInjector<T extends OrderSuccess> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from source, and the quoted description names
    // the field in that failure. castView likewise names the field when the view has the wrong
    // type.
    view = finder.findRequiredView(source, R.id.titleProduct, "field 'mProductNameText'");
    target.mProductNameText = finder.castView(view, R.id.titleProduct, "field 'mProductNameText'");
    view = finder.findRequiredView(source, R.id.descriptionProduct, "field 'mProductDescText'");
    target.mProductDescText = finder.castView(view, R.id.descriptionProduct, "field 'mProductDescText'");
    view = finder.findRequiredView(source, R.id.text_order_total_price, "field 'mProductTotalPriceText'");
    target.mProductTotalPriceText = finder.castView(view, R.id.text_order_total_price, "field 'mProductTotalPriceText'");
    view = finder.findRequiredView(source, R.id.productLoader, "field 'mProductImageProgress'");
    target.mProductImageProgress = finder.castView(view, R.id.productLoader, "field 'mProductImageProgress'");
    view = finder.findRequiredView(source, R.id.main_product_image, "field 'mProductImage'");
    target.mProductImage = finder.castView(view, R.id.main_product_image, "field 'mProductImage'");
    view = finder.findRequiredView(source, R.id.ic_check_ok, "field 'mCheckIconImage'");
    target.mCheckIconImage = finder.castView(view, R.id.ic_check_ok, "field 'mCheckIconImage'");
    view = finder.findRequiredView(source, R.id.faq, "field 'mFaqButton' and method 'onClickEvent'");
    target.mFaqButton = finder.castView(view, R.id.faq, "field 'mFaqButton'");
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // opens the help page only once. Both buttons share onClickEvent, which tells them apart by
    // view id.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tablerow_order_freight, "field 'mFreightTableRow'");
    // No cast here, because the field is declared as a plain View.
    target.mFreightTableRow = view;
    view = finder.findRequiredView(source, R.id.text_order_bank_slip, "field 'mBankSlipText'");
    target.mBankSlipText = finder.castView(view, R.id.text_order_bank_slip, "field 'mBankSlipText'");
    view = finder.findRequiredView(source, R.id.action_done, "field 'mDoneButton' and method 'onClickEvent'");
    target.mDoneButton = finder.castView(view, R.id.action_done, "field 'mDoneButton'");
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
    target.mProductNameText = null;
    target.mProductDescText = null;
    target.mProductTotalPriceText = null;
    target.mProductImageProgress = null;
    target.mProductImage = null;
    target.mCheckIconImage = null;
    target.mFaqButton = null;
    target.mFreightTableRow = null;
    target.mBankSlipText = null;
    target.mDoneButton = null;
  }
}
