/*
 * Checks that RecyclerViewWithEmpty swaps its own visibility with an empty view as its adapter's
 * item count changes. While the count is zero the list is GONE and the empty view VISIBLE, and the
 * reverse holds otherwise. A minimal adapter over a string list drives the change notifications.
 * The test also swaps adapters to see which one the views follow.
 */
package com.obmeza.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewWithEmptyTest {

    /**
     * Binds each string to a bare TextView. The items list is edited directly, so every change
     * must be followed by a notify call before the list reacts.
     */
    private static final class TextAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    @Test
    public void showsTheEmptyViewOnlyWhileTheAdapterIsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerViewWithEmpty list = new RecyclerViewWithEmpty(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        TextView empty = new TextView(context);
        TextAdapter adapter = new TextAdapter();

        // The empty view is set before the adapter, so setAdapter alone has to apply the
        // zero-count state.
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        adapter.items.add("Bicicleta");
        adapter.notifyItemInserted(0);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        adapter.items.clear();
        adapter.notifyDataSetChanged();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // A new, filled adapter replaces the old one; the old one no longer drives the views.
        TextAdapter filled = new TextAdapter();
        filled.items.add("Sofá");
        list.setAdapter(filled);
        assertEquals(View.GONE, empty.getVisibility());
        // After the swap, a notify from the old adapter, which is still empty, leaves the list
        // VISIBLE. This shows the old adapter is no longer observed.
        adapter.notifyDataSetChanged();
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
