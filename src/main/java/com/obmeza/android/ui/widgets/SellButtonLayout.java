/*
 * Compound layout that inflates its own content and forwards taps on the whole layout to an
 * optional handler. While attached, its @Subscribe methods hide or show the sell_tv_layout child
 * as bubble events arrive. Utils.registerBus is called on attach and unregisterBus on detach, so
 * each attach is paired with one detach.
 */
package com.obmeza.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.obmeza.android.R;
import com.obmeza.android.events.BubbleWillBeHiddenEvent;
import com.obmeza.android.events.BubbleWillBeShownEvent;
import com.obmeza.android.utils.Utils;
import com.squareup.otto.Subscribe;

public class SellButtonLayout extends LinearLayout {
    private View selltvLayout;
    /**
     * Optional; taps do nothing while it is null, and it can be replaced at any time.
     */
    private HandleSellTap tapHandler;

    public SellButtonLayout(Context context) {
        super(context);
        init();
    }

    public SellButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SellButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    public void setTapHandler(HandleSellTap tapHandler) {
        this.tapHandler = tapHandler;
    }

    private void init() {
        // The layout is inflated as children of this view, so the findViewById below searches the
        // new content. It returns null if that id is absent, and the event handlers check for
        // this.
        inflate(getContext(), R.layout.sell_button_layout, this);
        selltvLayout = findViewById(R.id.sell_tv_layout);

        // The listener covers the whole layout, but a clickable child consumes its own taps.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tapHandler != null) {
                    tapHandler.onSellTap();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Utils.registerBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.unregisterBus(this);
    }

    @Subscribe
    public void on(BubbleWillBeShownEvent evt) {
        if (selltvLayout != null) {
            selltvLayout.setVisibility(GONE);
        }
    }

    @Subscribe
    public void on(BubbleWillBeHiddenEvent evt) {
        if (selltvLayout != null) {
            selltvLayout.setVisibility(VISIBLE);
        }
    }

    public interface HandleSellTap {
        void onSellTap();
    }
}
