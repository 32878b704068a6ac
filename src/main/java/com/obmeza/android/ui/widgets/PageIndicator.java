/*
 * Fills a LinearLayout with indicator views, one per page, and enables one of them to mark the
 * current page. inflateViews builds the set, and addSpaces can insert Space views between the
 * indicators. enableChildAt turns a page position into a child index, which doubles once spaces
 * are present.
 */
package com.obmeza.android.ui.widgets;

import android.support.annotation.IntRange;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

public class PageIndicator {
    private final ViewGroup container;
    private boolean mSpaces;

    public PageIndicator(ViewGroup container) {
        // Only LinearLayout is accepted because addSpaces casts the container and reads its
        // orientation.
        if (container instanceof LinearLayout) {
            this.container = container;
        } else {
            throw new UnsupportedOperationException("Somente " + LinearLayout.class.getName()
                    + " é suportado");
        }
    }

    public void inflateViews(@LayoutRes int resourceId, @IntRange(from = 1) int quantity,
                             boolean enableFirstChild) {
        // Replaces any earlier indicators, along with any spaces added between them.
        container.removeAllViews();
        // The spaces were removed along with everything else, so each page is again a single
        // child.
        mSpaces = false;
        View indicatorView;
        for (int i = 0; i < quantity; i++) {
            // Each view is inflated with the container for its layout params but not attached,
            // then added explicitly. With enableFirstChild, quantity must be at least 1, since
            // getChildAt(0) is null otherwise.
            indicatorView = LayoutInflater.from(container.getContext().getApplicationContext()).
                    inflate(resourceId, container, false);
            indicatorView.setEnabled(false);
            container.addView(indicatorView);
        }

        if (enableFirstChild) {
            container.getChildAt(0).setEnabled(true);
        }
    }

    public void addSpaces(int size) {
        // With one child or none there is no gap to fill, and mSpaces stays false.
        if (container.getChildCount() > 1) {
            mSpaces = true;

            // The size applies along the orientation's axis: width when horizontal, height when
            // vertical.
            int orientation = ((LinearLayout) container).getOrientation();
            LinearLayout.LayoutParams lp;
            if (orientation == LinearLayout.HORIZONTAL) {
                lp = new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        size);
            }
            // Each insert shifts the later children, so stepping by 2 lands between indicators.
            // With A B C, i=1 gives A S B C, i=3 gives A S B S C, and i=5 stops at count 5. Call
            // this once after inflateViews; a second call adds more spaces, and the doubling in
            // enableChildAt no longer matches.
            for (int i = 1; i < container.getChildCount(); i += 2) {
                Space space = new Space(container.getContext());
                space.setLayoutParams(lp);
                container.addView(space, i);
            }
        }
    }

    public void disableChildren() {
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setEnabled(false);
        }
    }

    public void enableChildAt(int position) {
        disableChildren();

        int actualPosition = position;
        // With spaces, page p sits at child 2p, so page 2 is child 4 and page 0 stays at 0. The
        // position must be below the page count, since getChildAt returns null past the last
        // child.
        if (position > 0) {
            actualPosition += actualPosition;
        }

        container.getChildAt(mSpaces ? actualPosition : position).setEnabled(true);
    }

    @NonNull
    public ViewGroup getContainer() {
        return container;
    }
}
