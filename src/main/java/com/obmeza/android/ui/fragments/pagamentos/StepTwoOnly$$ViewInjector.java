/*
 * Binds the five view fields of StepTwoOnly to views found by id in the given source, and nulls
 * them again in reset. Each lookup uses findRequiredView, so a missing view makes inject fail with
 * a message naming the field.
 */
package com.obmeza.android.ui.fragments.pagamentos;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.obmeza.android.R;

public class StepTwoOnly$$ViewInjector<T extends StepTwoOnly> implements ButterKnife.Injector<T> {
    @Override 
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each field takes two steps: find the view, then cast it to the field's type. castView
        // reports the field name if the view has a different type.
        view = finder.findRequiredView(source, R.id.image_step2, "field 'mImageView'");
        target.mImageView = (ImageView) finder.castView(view, R.id.image_step2, "field 'mImageView'");
        view = finder.findRequiredView(source, R.id.edit_width, "field 'mWidthEdit'");
        target.mWidthEdit = (EditText) finder.castView(view, R.id.edit_width, "field 'mWidthEdit'");
        view = finder.findRequiredView(source, R.id.edit_height, "field 'mHeightEdit'");
        target.mHeightEdit = (EditText) finder.castView(view, R.id.edit_height, "field 'mHeightEdit'");
        view = finder.findRequiredView(source, R.id.edit_length, "field 'mLengthEdit'");
        target.mLengthEdit = (EditText) finder.castView(view, R.id.edit_length, "field 'mLengthEdit'");
        view = finder.findRequiredView(source, R.id.edit_weight, "field 'mWeightEdit'");
        target.mWeightEdit = (EditText) finder.castView(view, R.id.edit_weight, "field 'mWeightEdit'");
    }

    /**
     * StepTwoOnly reaches this through ButterKnife.reset in onDestroyView, so the fragment no
     * longer holds the destroyed views.
     */
    @Override public void reset(T target) {
        target.mImageView = null;
        target.mWidthEdit = null;
        target.mHeightEdit = null;
        target.mLengthEdit = null;
        target.mWeightEdit = null;
    }
}
