/*
 * Binds the activity's @InjectView fields to views found by id in the given source, and attaches
 * click listeners that forward to onClickEvent. Every lookup is required, so a missing view fails
 * with the description string naming the field or method. reset clears the fields afterwards.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class InHandsPurchaseActivity$$ViewInjector<T extends InHandsPurchaseActivity> implements ButterKnife.Injector<T> {
  /**
   * The finder decides where views are looked up, so the same code serves whatever source object
   * the activity passes in.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scroll_content, "field 'mScrollContentView'");
    target.mScrollContentView = view;
    view = finder.findRequiredView(source, R.id.viewgroup_hands_purchase, "field 'mViewGroup'");
    target.mViewGroup = finder.castView(view, R.id.viewgroup_hands_purchase, "field 'mViewGroup'");
    view = finder.findRequiredView(source, R.id.image_hands_purchase_seller, "field 'mSellerImage'");
    target.mSellerImage = finder.castView(view, R.id.image_hands_purchase_seller, "field 'mSellerImage'");
    view = finder.findRequiredView(source, R.id.image_user_profile, "field 'mUserImage'");
    target.mUserImage = finder.castView(view, R.id.image_user_profile, "field 'mUserImage'");
    view = finder.findRequiredView(source, R.id.image_product, "field 'mProductImage'");
    target.mProductImage = finder.castView(view, R.id.image_product, "field 'mProductImage'");
    // The reject link gets both its field and its click handler from one lookup.
    view = finder.findRequiredView(source, R.id.text_hands_purchase_reject, "field 'mRejectButton' and method 'onClickEvent'");
    target.mRejectButton = finder.castView(view, R.id.text_hands_purchase_reject, "field 'mRejectButton'");
    // The debouncing listener collapses rapid repeated taps into a single onClickEvent call.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.text_hands_purchase_chat_buyer_msg, "field 'mChatBuyerMsgText'");
    target.mChatBuyerMsgText = finder.castView(view, R.id.text_hands_purchase_chat_buyer_msg, "field 'mChatBuyerMsgText'");
    // action_chat and button_hands_purchase_caught get only a listener, no field.
    // button_hands_purchase_chat is not wired here, which is why showSellerLayout sets its
    // listener by hand.
    view = finder.findRequiredView(source, R.id.action_chat, "method 'onClickEvent'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.button_hands_purchase_caught, "method 'onClickEvent'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
  }

  /**
   * Only the fields are cleared; the click listeners stay on the views.
   */
  @Override public void reset(T target) {
    target.mScrollContentView = null;
    target.mViewGroup = null;
    target.mSellerImage = null;
    target.mUserImage = null;
    target.mProductImage = null;
    target.mRejectButton = null;
    target.mChatBuyerMsgText = null;
  }
}
