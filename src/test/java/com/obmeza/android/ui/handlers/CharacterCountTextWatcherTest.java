/*
 * Checks that CharacterCountTextWatcher rewrites the label through the character_count string with
 * the current length and the limit 250 after each kind of change: set text, a deletion and a
 * clear.
 */
package com.obmeza.android.ui.handlers;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.obmeza.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class CharacterCountTextWatcherTest {

    @Test
    public void labelFollowsTheLengthOnEveryEdit() {
        Context context = RuntimeEnvironment.getApplication();
        EditText edit = new EditText(context);
        TextView count = new TextView(context);
        edit.addTextChangedListener(new CharacterCountTextWatcher(count, 250));

        edit.setText("Chegou");
        String six = context.getString(R.string.character_count, 6, 250);
        assertEquals(six, count.getText().toString());

        // Deleting positions 3 to 6 of "Chegou" leaves "Che", three characters.
        edit.getText().delete(3, 6);
        assertEquals(context.getString(R.string.character_count, 3, 250), count.getText().toString());
        assertNotEquals(six, count.getText().toString());

        edit.getText().clear();
        assertEquals(context.getString(R.string.character_count, 0, 250), count.getText().toString());
    }
}
