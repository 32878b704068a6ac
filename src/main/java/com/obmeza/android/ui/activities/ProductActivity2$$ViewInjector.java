/*
 * Binds the views of a ProductActivity2 layout to that activity's fields and wires up its click
 * handling. inject looks up each view by resource id through the supplied Finder, casts it to the
 * field's type and stores it on the target. Six of the views also get a click listener that
 * forwards to the target's single onClickEvent method, so that method must tell them apart by the
 * view it receives. reset later clears the stored fields. inject must run only once the layout
 * holding these ids is in place, or the required lookups fail.
 */
package com.obmeza.android.ui.activities;

import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

/**
 * Typed on T so it can assign the m-prefixed fields of ProductActivity2, or of a subclass,
 * directly from this class; those fields therefore cannot be private.
 */
public class ProductActivity2$$ViewInjector<T extends ProductActivity2> implements ButterKnife.Injector<T> {
  /**
   * Every lookup uses findRequiredView, so a missing id stops injection with an error that quotes
   * the description string naming the field or method. castView likewise fails when a view is not
   * of the field's declared type. Source is the object the Finder searches.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.appbar_layout, "field 'mAppBarLayout'");
    target.mAppBarLayout = finder.castView(view, R.id.appbar_layout, "field 'mAppBarLayout'");
    // The content scrim field is a plain View, so the found view is stored without a cast.
    view = finder.findRequiredView(source, R.id.view_content_scrim, "field 'mContentScrim'");
    target.mContentScrim = view;
    view = finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar_actionbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.viewpager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.image_user_profile, "field 'mProductUserImage' and method 'onClickEvent'");
    target.mProductUserImage = finder.castView(view, R.id.image_user_profile, "field 'mProductUserImage'");
    // The same found view feeds both the field and this listener. DebouncingOnClickListener
    // ignores a click arriving right after another, so a quick double tap reaches onClickEvent
    // only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.text_product_detail_sell_status, "field 'mSellStatusText'");
    target.mSellStatusText = finder.castView(view, R.id.text_product_detail_sell_status, "field 'mSellStatusText'");
    view = finder.findRequiredView(source, R.id.button_product_like, "field 'mLikeButton'");
    target.mLikeButton = finder.castView(view, R.id.button_product_like, "field 'mLikeButton'");
    view = finder.findRequiredView(source, R.id.button_product_dislike, "field 'mDislikeButton'");
    target.mDislikeButton = finder.castView(view, R.id.button_product_dislike, "field 'mDislikeButton'");
    view = finder.findRequiredView(source, R.id.button_product_detail_like_switch, "field 'mLikeSwitchButton'");
    target.mLikeSwitchButton = finder.castView(view, R.id.button_product_detail_like_switch, "field 'mLikeSwitchButton'");
    view = finder.findRequiredView(source, R.id.progress_product_like, "field 'mLikeProgress'");
    target.mLikeProgress = finder.castView(view, R.id.progress_product_like, "field 'mLikeProgress'");
    view = finder.findRequiredView(source, R.id.image_dropdown_arrow, "field 'mDropDownArrowImage' and method 'onClickEvent'");
    target.mDropDownArrowImage = finder.castView(view, R.id.image_dropdown_arrow, "field 'mDropDownArrowImage'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tablerow_product_map, "field 'mMapRow'");
    target.mMapRow = finder.castView(view, R.id.tablerow_product_map, "field 'mMapRow'");
    view = finder.findRequiredView(source, R.id.tablerow_product_location_align_space, "field 'mLocationAlignSpace'");
    target.mLocationAlignSpace = finder.castView(view, R.id.tablerow_product_location_align_space, "field 'mLocationAlignSpace'");
    view = finder.findRequiredView(source, R.id.tablerow_product_last_divider, "field 'mLastDivider'");
    target.mLastDivider = finder.castView(view, R.id.tablerow_product_last_divider, "field 'mLastDivider'");
    // Chat and submit follow the same pattern as the image views, with a stored field plus a
    // forwarding listener.
    view = finder.findRequiredView(source, R.id.action_chat, "field 'mChatButton' and method 'onClickEvent'");
    target.mChatButton = finder.castView(view, R.id.action_chat, "field 'mChatButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.action_submit, "field 'mSubmitButton' and method 'onClickEvent'");
    target.mSubmitButton = finder.castView(view, R.id.action_submit, "field 'mSubmitButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    // These two rows only get a listener and no field, which is why neither of them appears in
    // reset.
    view = finder.findRequiredView(source, R.id.tablerow_product_location, "method 'onClickEvent'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickEvent(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tablerow_product_location_divider, "method 'onClickEvent'");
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
   * Clears only the sixteen fields that inject set. The six click listeners stay attached to their
   * views and still hold a reference to the target.
   */
  @Override public void reset(T target) {
    target.mAppBarLayout = null;
    target.mContentScrim = null;
    target.mToolbar = null;
    target.mViewPager = null;
    target.mProductUserImage = null;
    target.mSellStatusText = null;
    target.mLikeButton = null;
    target.mDislikeButton = null;
    target.mLikeSwitchButton = null;
    target.mLikeProgress = null;
    target.mDropDownArrowImage = null;
    target.mMapRow = null;
    target.mLocationAlignSpace = null;
    target.mLastDivider = null;
    target.mChatButton = null;
    target.mSubmitButton = null;
  }
}
