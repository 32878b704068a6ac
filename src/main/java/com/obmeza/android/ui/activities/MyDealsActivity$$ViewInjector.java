/*
 * Binds MyDealsActivity's four view fields by resource id when ButterKnife.inject runs, and clears
 * them again in reset. Every view is required, and castView converts each one to its field's type.
 */
package com.obmeza.android.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.obmeza.android.R;

public class MyDealsActivity$$ViewInjector<T extends MyDealsActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup fails if the view is absent; the description string names the field in that
        // error.
        view = finder.findRequiredView(source, R.id.howItsWorks, "field 'howItWorks'");
        target.howItWorks = finder.castView(view, R.id.howItsWorks, "field 'howItWorks'");
        view = finder.findRequiredView(source, R.id.newProduct, "field 'newProduct'");
        target.newProduct = finder.castView(view, R.id.newProduct, "field 'newProduct'");
        view = finder.findRequiredView(source, R.id.buttonSuccess, "field 'emptyListView'");
        // Assigned without a cast because the field is a plain View.
        target.emptyListView = view;
        view = finder.findRequiredView(source, R.id.naoTemProduct, "field 'emptyListText'");
        target.emptyListText = finder.castView(view, R.id.naoTemProduct, "field 'emptyListText'");
    }

    @Override
    public void reset(T target) {
        target.howItWorks = null;
        target.newProduct = null;
        target.emptyListView = null;
        target.emptyListText = null;
    }
}
