/*
 * Checks that the manager reports edits only for the views it watches, and only between
 * watchAllViews and removeView. The listener records each report as "id:text" in a shared list,
 * and the test compares that list with what was set on each view.
 */
package com.obmeza.android.ui.text;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TextWatcherValidationManagerTest {

    /**
     * Filled by the listener in report order. JUnit makes a new test instance for each test
     * method, so the list starts empty every time.
     */
    private final List<String> seen = new ArrayList<>();
    private final TextWatcherValidationManager.TextChangeListener listener =
            new TextWatcherValidationManager.TextChangeListener() {
                @Override
                public void onValidationTextChanged(TextView view, String text) {
                    seen.add(view.getId() + ":" + text);
                }
            };

    private TextView view(int id) {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setId(id);
        return view;
    }

    @Test
    public void reportsEditsOfWatchedViewsOnlyUntilRemoved() {
        TextView name = view(1);
        TextView mail = view(2);
        List<TextView> views = new ArrayList<>();
        views.add(name);
        views.add(mail);
        TextWatcherValidationManager manager = new TextWatcherValidationManager(views, listener);

        // This text is set before watchAllViews, so no report is expected. Building the manager
        // with its views does not attach any watcher by itself.
        name.setText("before watching");
        assertEquals(0, seen.size());

        manager.watchAllViews();
        name.setText("Ana");
        mail.setText("ana@example.com");
        manager.removeView(1);
        name.setText("ignored");

        assertEquals(2, seen.size());
        assertEquals("1:Ana", seen.get(0));
        assertEquals("2:ana@example.com", seen.get(1));
    }
}
