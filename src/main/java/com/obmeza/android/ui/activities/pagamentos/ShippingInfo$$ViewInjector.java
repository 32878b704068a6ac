/*
 * Binds the ShippingInfo layout's pager, frame and next button to the activity's package-visible
 * fields, and sends clicks on the button to onClickEvent. reset sets the same three fields back to
 * null. findRequiredView fails when an id is absent, so the layout must contain all three ids.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class ShippingInfo$$ViewInjector<T extends ShippingInfo> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
        target.mViewPager = finder.castView(view, R.id.viewpager, "field 'mViewPager'");
        view = finder.findRequiredView(source, R.id.fragment_step2, "field 'mStep2Frame'");
        target.mStep2Frame = finder.castView(view, R.id.fragment_step2, "field 'mStep2Frame'");
        view = finder.findRequiredView(source, R.id.button_next, "field 'mNextButton' and method 'onClickEvent'");
        target.mNextButton = finder.castView(view, R.id.button_next, "field 'mNextButton'");
        // The anonymous listener captures target, so every click calls onClickEvent on the
        // activity passed to inject. The debouncing base class filters out repeated clicks before
        // doClick runs.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.onClickEvent(view);
            }
        });
    }

    @Override public void reset(T target) {
        target.mViewPager = null;
        target.mStep2Frame = null;
        target.mNextButton = null;
    }
}
