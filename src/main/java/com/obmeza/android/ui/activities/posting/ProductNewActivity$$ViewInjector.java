/*
 * Connects ProductNewActivity to its layout: inject finds each required view by id, casts it into
 * one of 17 target fields and wires two click handlers. The submit button calls
 * onSellButtonClicked with no arguments, and the FAQ button calls onClickEvent with the clicked
 * view. A missing view or a wrong type fails at injection with an error naming the field or method
 * from the description string, and reset clears the same 17 fields.
 */
package com.obmeza.android.ui.activities.posting;

import android.view.View;

import butterknife.ButterKnife;

import com.obmeza.android.R;

public class ProductNewActivity$$ViewInjector<T extends ProductNewActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The submit button is bound both as a field and as a click source; the listener is set after
    // the cast, and the debouncing listener drops rapid repeat clicks.
    view = finder.findRequiredView(source, R.id.new_product_submit, "field 'btnProductSubmit' and method 'onSellButtonClicked'");
    target.btnProductSubmit = finder.castView(view, R.id.new_product_submit, "field 'btnProductSubmit'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSellButtonClicked();
        }
      });
    // From here the title, description and price inputs and the two spinners are bound as fields
    // only, with no listeners.
    view = finder.findRequiredView(source, R.id.new_product_title, "field 'etProductTitle'");
    target.etProductTitle = finder.castView(view, R.id.new_product_title, "field 'etProductTitle'");
    view = finder.findRequiredView(source, R.id.new_product_description, "field 'etProductDescription'");
    target.etProductDescription = finder.castView(view, R.id.new_product_description, "field 'etProductDescription'");
    view = finder.findRequiredView(source, R.id.new_product_price_2, "field 'etProductPrice'");
    target.etProductPrice = finder.castView(view, R.id.new_product_price_2, "field 'etProductPrice'");
    view = finder.findRequiredView(source, R.id.spinner_category, "field 'spCategory'");
    target.spCategory = finder.castView(view, R.id.spinner_category, "field 'spCategory'");
    view = finder.findRequiredView(source, R.id.spinner_currency, "field 'spCurrency'");
    target.spCurrency = finder.castView(view, R.id.spinner_currency, "field 'spCurrency'");
    view = finder.findRequiredView(source, R.id.compound_receipt_method_edition, "field 'mReceiptMethodSwitch'");
    target.mReceiptMethodSwitch = finder.castView(view, R.id.compound_receipt_method_edition, "field 'mReceiptMethodSwitch'");
    view = finder.findRequiredView(source, R.id.viewgroup_produt_online_payment, "field 'mOnlinePaymentViewGroup'");
    target.mOnlinePaymentViewGroup = finder.castView(view, R.id.viewgroup_produt_online_payment, "field 'mOnlinePaymentViewGroup'");
    view = finder.findRequiredView(source, R.id.compound_online_payment, "field 'mOnlinePaymentCheckBox'");
    target.mOnlinePaymentCheckBox = finder.castView(view, R.id.compound_online_payment, "field 'mOnlinePaymentCheckBox'");
    // Kept as the plain View the finder returns, with no castView, so this field gets no type
    // check.
    view = finder.findRequiredView(source, R.id.view_online_payment_disabled, "field 'mOnlinePaymentDisabledView'");
    target.mOnlinePaymentDisabledView = view;
    view = finder.findRequiredView(source, R.id.text_price_range, "field 'mPriceRangeText'");
    target.mPriceRangeText = finder.castView(view, R.id.text_price_range, "field 'mPriceRangeText'");
    view = finder.findRequiredView(source, R.id.text_fee_msg, "field 'mFeeMessageText'");
    target.mFeeMessageText = finder.castView(view, R.id.text_fee_msg, "field 'mFeeMessageText'");
    // The FAQ view passes itself to onClickEvent, so the target can tell it apart by id.
    view = finder.findRequiredView(source, R.id.faq, "field 'mFaqButton' and method 'onClickEvent'");
    target.mFaqButton = finder.castView(view, R.id.faq, "field 'mFaqButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    // The remaining views, including this submit view, which is separate from btnProductSubmit,
    // are bound as fields only.
    view = finder.findRequiredView(source, R.id.tv_product_submit, "field 'mSubmitButton'");
    target.mSubmitButton = finder.castView(view, R.id.tv_product_submit, "field 'mSubmitButton'");
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = finder.castView(view, R.id.progress, "field 'mProgress'");
    view = finder.findRequiredView(source, R.id.action_clear_text, "field 'mClearTextButton'");
    target.mClearTextButton = finder.castView(view, R.id.action_clear_text, "field 'mClearTextButton'");
    view = finder.findRequiredView(source, R.id.checkbox_share_facebook, "field 'cbFacebookShare'");
    target.cbFacebookShare = finder.castView(view, R.id.checkbox_share_facebook, "field 'cbFacebookShare'");
  }

  /**
   * Nulls every field set in inject, so after reset the target holds no references to views from
   * the old layout.
   */
  @Override public void reset(T target) {
    target.btnProductSubmit = null;
    target.etProductTitle = null;
    target.etProductDescription = null;
    target.etProductPrice = null;
    target.spCategory = null;
    target.spCurrency = null;
    target.mReceiptMethodSwitch = null;
    target.mOnlinePaymentViewGroup = null;
    target.mOnlinePaymentCheckBox = null;
    target.mOnlinePaymentDisabledView = null;
    target.mPriceRangeText = null;
    target.mFeeMessageText = null;
    target.mFaqButton = null;
    target.mSubmitButton = null;
    target.mProgress = null;
    target.mClearTextButton = null;
    target.cbFacebookShare = null;
  }
}
