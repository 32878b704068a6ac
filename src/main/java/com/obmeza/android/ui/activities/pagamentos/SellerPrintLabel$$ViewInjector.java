/*
 * Binds the views of a SellerPrintLabel screen to its fields and its click handler. inject looks
 * up four required views by id and casts each into the matching target field. It then attaches
 * debounced listeners to the two tracking text views, and both listeners forward to onClickEvent.
 * reset clears the four fields again.
 */
package com.obmeza.android.ui.activities.pagamentos;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obmeza.android.R;

public class SellerPrintLabel$$ViewInjector<T extends SellerPrintLabel> implements ButterKnife.Injector<T>
{
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, final Object source)
    {
        View view;

        // Each lookup passes a description of the binding, which is used in the error raised when
        // a required view is missing from the source. A layout that lacks any of these ids
        // therefore fails here rather than later.
        view = finder.findRequiredView(source, R.id.image_user_profile, "field 'mBuyerImage'");
        target.mBuyerImage = finder.castView(view, R.id.image_user_profile, "field 'mBuyerImage'");

        view = finder.findRequiredView(source, R.id.text_user_name, "field 'mBuyerNameText'");
        target.mBuyerNameText = finder.castView(view, R.id.text_user_name, "field 'mBuyerNameText'");

        view = finder.findRequiredView(source, R.id.image_product, "field 'mProductImage'");
        target.mProductImage = finder.castView(view, R.id.image_product, "field 'mProductImage'");

        view = finder.findRequiredView(source, R.id.button_print_label, "field 'downloadButton'");
        target.downloadButton = finder.castView(view, R.id.button_print_label, "field 'downloadButton'");

        // Both tracking views share one handler, and onClickEvent tells them apart by view id. The
        // debouncing wrapper drops rapid repeat clicks.
        view = finder.findRequiredView(source, R.id.text_print_label_tracking, "method 'onClickEvent'");
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(final View view)
            {
                target.onClickEvent(view);
            }
        });

        view = finder.findRequiredView(source, R.id.text_print_label_clipboard, "method 'onClickEvent'");
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(final View view)
            {
                target.onClickEvent(view);
            }
        });
    }

    @Override
    public void reset(final T target)
    {
        // Only the injected fields are nulled. The click listeners set in inject stay on their
        // views.
        target.mBuyerImage = null;
        target.mBuyerNameText = null;
        target.mProductImage = null;
        target.downloadButton = null;
    }
}
