/*
 * Binds OrderAcceptanceActivity's views and clicks. Each field is looked up by id as a required
 * view and cast to its declared type. The done, faq, reject and accept buttons all send clicks to
 * onClickEvent through debouncing listeners, and reset clears the fields again.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class OrderAcceptanceActivity$$ViewInjector<T extends OrderAcceptanceActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each description string names the field or method the view serves, for the error raised
        // if the view is missing.
        view = finder.findRequiredView(source, R.id.image_user_profile, "field 'mBuyerImage'");
        target.mBuyerImage = finder.castView(view, R.id.image_user_profile, "field 'mBuyerImage'");
        view = finder.findRequiredView(source, R.id.text_user_name, "field 'mBuyerNameText'");
        target.mBuyerNameText = finder.castView(view, R.id.text_user_name, "field 'mBuyerNameText'");
        view = finder.findRequiredView(source, R.id.image_product, "field 'mProductImage'");
        target.mProductImage = finder.castView(view, R.id.image_product, "field 'mProductImage'");
        view = finder.findRequiredView(source, R.id.view_order_accept_fee_trace, "field 'mGlobalFeeTrace'");
        // Assigned without a cast because the field is declared as a plain View.
        target.mGlobalFeeTrace = view;
        // The done button is both an injected field and a click source.
        view = finder.findRequiredView(source, R.id.action_done, "field 'mDoneButton' and method 'onClickEvent'");
        target.mDoneButton = finder.castView(view, R.id.action_done, "field 'mDoneButton'");
        // DebouncingOnClickListener drops clicks that arrive immediately after another, which also
        // limits repeated taps on reject and accept.
        view.setOnClickListener(new DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.onClickEvent(p0);
          }
        });
        view = finder.findRequiredView(source, R.id.faq, "method 'onClickEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.onClickEvent(p0);
          }
        });
        view = finder.findRequiredView(source, R.id.action_reject, "method 'onClickEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.onClickEvent(p0);
          }
        });
        view = finder.findRequiredView(source, R.id.action_accept, "method 'onClickEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.onClickEvent(p0);
          }
        });
      }

  /**
   * Only the fields are nulled; the click listeners stay attached to their views.
   */
  @Override public void reset(T target) {
    target.mBuyerImage = null;
    target.mBuyerNameText = null;
    target.mProductImage = null;
    target.mGlobalFeeTrace = null;
    target.mDoneButton = null;
  }
}
