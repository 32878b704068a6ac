/*
 * Reserves a strip of height pixels under each row except the last in getItemOffsets, and onDraw
 * paints a filled rectangle of the same height into that strip. Both use isLastItem, so the
 * reserved space and the drawn line always agree on which rows get a divider.
 */
package com.obmeza.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obmeza.android.R;

/**
 * Thin horizontal line between the rows of a vertical list; none after the last row.
 */
public class RecyclerDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;

    public RecyclerDividerItemDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.recycler_divider));
        paint.setStyle(Paint.Style.FILL);
        // A zero dimension still gives a line one pixel high, so a divider is never invisible.
        height = Math.max(1, context.getResources().getDimensionPixelSize(R.dimen.recycler_divider_height));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLastItem(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, height);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLastItem(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line follows the row while it animates: bottom 200, bottom margin 8 and
            // translationY 3.6 give top 212, drawn down to 212 + height.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + height, paint);
        }
    }

    private static boolean isLastItem(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position, such as one being removed, is not treated as last and
        // keeps its divider; the item count comes from the layout state rather than straight from
        // the adapter.
        return position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
    }
}
