/*
 * Checks the watcher from Mask.insert on a real EditText. Typed digits fill the "#" slots with the
 * mask's literals placed between them, digits past the mask are dropped, a deleted digit takes the
 * literal before it along, and pasted text keeps only its digits.
 */
package com.obmeza.android.ui.fragments.pagamentos;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MaskTest {

    private EditText masked(String mask) {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(Mask.insert(mask, edit));
        return edit;
    }

    private void type(EditText edit, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // One character at a time at the cursor, so the watcher runs once per key, as with a
            // keyboard.
            edit.getText().insert(edit.getSelectionEnd(), keys.substring(i, i + 1));
        }
    }

    @Test
    public void cpfIsFormattedAsTypedAndStopsAtElevenDigits() {
        EditText edit = masked("###.###.###-##");
        type(edit, "123");
        assertEquals("123", edit.getText().toString());
        type(edit, "4");
        assertEquals("123.4", edit.getText().toString());
        // Twelve digits in all go into eleven slots, so the final 2 is dropped.
        type(edit, "56789012");
        assertEquals("123.456.789-01", edit.getText().toString());
        assertEquals(edit.getText().length(), edit.getSelectionEnd());
    }

    @Test
    public void phoneGetsItsLeadingLiteralWithTheFirstDigit() {
        EditText edit = masked("(##) #####-####");
        type(edit, "1");
        assertEquals("(1", edit.getText().toString());
        type(edit, "19");
        assertEquals("(11) 9", edit.getText().toString());
        type(edit, "87654321");
        assertEquals("(11) 98765-4321", edit.getText().toString());
    }

    @Test
    public void backspaceOverALiteralDoesNotBringItBack() {
        EditText edit = masked("###.###.###-##");
        type(edit, "1234");
        int end = edit.getText().length();
        // Removing the 4 from "123.4" leaves "123.", and the watcher drops the trailing dot.
        edit.getText().delete(end - 1, end);
        assertEquals("123", edit.getText().toString());
    }

    @Test
    public void pastedTextKeepsOnlyItsDigits() {
        EditText edit = masked("###.###.###-##");
        // Spaces and the slash are dropped and the eleven digits are laid into the mask.
        edit.setText("529 982 247/25");
        assertEquals("529.982.247-25", edit.getText().toString());
    }
}
