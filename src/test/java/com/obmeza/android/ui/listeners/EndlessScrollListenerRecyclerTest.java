/*
 * Calls EndlessScrollListenerRecycler's onScrolled by hand, with a fake layout manager whose item
 * count and last visible row are set before each call. Each page and total the listener asks for
 * is recorded as "page/total". The scenario covers no load far from the end, a single load per
 * page near the end, and paging from 1 again once the count drops.
 */
package com.obmeza.android.ui.listeners;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerRecyclerTest {

    /** Layout manager whose item count and last visible row the test sets. */
    private static final class FakeLayoutManager extends LinearLayoutManager {
        int itemCount;
        int lastVisible;

        FakeLayoutManager(Context context) {
            super(context);
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int findLastVisibleItemPosition() {
            return lastVisible;
        }
    }

    private final List<String> loads = new ArrayList<>();
    private RecyclerView list;
    private FakeLayoutManager layoutManager;
    private EndlessScrollListenerRecycler listener;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        list = new RecyclerView(context);
        layoutManager = new FakeLayoutManager(context);
        list.setLayoutManager(layoutManager);
        listener = new EndlessScrollListenerRecycler(null) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loads.add(page + "/" + totalItemsCount);
            }
        };
    }

    private void scrollTo(int lastVisible, int itemCount) {
        layoutManager.lastVisible = lastVisible;
        layoutManager.itemCount = itemCount;
        // A downward scroll of 10 px; the list is never laid out, so the numbers come from the
        // fake manager.
        listener.onScrolled(list, 0, 10);
    }

    @Test
    public void asksForEachPageOnceNearTheEndAndStartsOverAfterAReload() {
        scrollTo(5, 20);
        assertEquals(0, loads.size());

        // Row 15 of 20 is near enough to ask for page 1 with 20 items; row 19 of the same 20 asks
        // nothing more.
        scrollTo(15, 20);
        scrollTo(19, 20);
        assertEquals(1, loads.size());
        assertEquals("1/20", loads.get(0));

        // The second page arrived.
        scrollTo(25, 40);
        assertEquals(1, loads.size());
        scrollTo(36, 40);
        assertEquals(2, loads.size());
        assertEquals("2/40", loads.get(1));

        // Pull to refresh: the list is cleared, then its first page comes back.
        scrollTo(-1, 0);
        scrollTo(19, 20);
        assertEquals(3, loads.size());
        assertEquals("1/20", loads.get(2));
    }
}
