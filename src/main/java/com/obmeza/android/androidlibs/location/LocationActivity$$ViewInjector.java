/*
 * Binds LocationActivity's views from the layout: it assigns searchView and sends clicks on the
 * clear, confirm and auto-location buttons to onClickEvent. findRequiredView fails when a view id
 * is missing, so the layout must contain all four. DebouncingOnClickListener drops rapid repeat
 * clicks, so a double tap on confirm reaches onClickEvent once.
 */
package com.obmeza.android.androidlibs.location;

import android.view.View;
import android.widget.AutoCompleteTextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class LocationActivity$$ViewInjector<T extends com.obmeza.android.androidlibs.location.LocationActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The description string names the field in the error raised when the view is absent.
        view = finder.findRequiredView(source, R.id.autocomplete_location, "field 'searchView'");
        target.searchView = finder.<AutoCompleteTextView>castView(view, R.id.autocomplete_location, "field 'searchView'");
        view = finder.findRequiredView(source, R.id.ibutton_location_clear, "method 'onClickEvent'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(
                android.view.View p0
              ) {
                target.onClickEvent(p0);
              }
            });
        view = finder.findRequiredView(source, R.id.button_location_change, "method 'onClickEvent'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(
                android.view.View p0
              ) {
                target.onClickEvent(p0);
              }
            });
        view = finder.findRequiredView(source, R.id.ibutton_location_auto, "method 'onClickEvent'");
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
   * Clears only the field reference; the click listeners stay attached to their views.
   */
  @Override public void reset(T target) {
    target.searchView = null;
  }
}
