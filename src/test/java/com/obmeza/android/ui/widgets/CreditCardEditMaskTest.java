/*
 * Attaches a CreditCardEditMask as a text watcher to a Robolectric EditText and checks the text
 * and caret after each edit. Digits are grouped in fours with the given separator, both while
 * typing and when whole text is set, and other characters are dropped. Deleting a separator also
 * removes the digit before it, and a digit inserted mid-number keeps the caret right after it.
 */
package com.obmeza.android.ui.widgets;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CreditCardEditMaskTest {

    private EditText edit;

    @Before
    public void setUp() {
        edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new CreditCardEditMask(edit, ' '));
    }

    /**
     * Inserts one character at a time at the caret, so the mask reacts to every keystroke as it
     * would with a keyboard.
     */
    private void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            edit.getText().insert(edit.getSelectionEnd(), keys.substring(i, i + 1));
        }
    }

    @Test
    public void groupsDigitsInFoursAsTheyAreTyped() {
        type("4111");
        assertEquals("4111", edit.getText().toString());
        type("1");
        assertEquals("4111 1", edit.getText().toString());
        type("11111111111");
        assertEquals("4111 1111 1111 1111", edit.getText().toString());
        assertEquals(edit.getText().length(), edit.getSelectionEnd());
    }

    @Test
    public void dropsNonDigitsAndRegroupsPastedText() {
        edit.setText("4111-1111.1111 11");
        assertEquals("4111 1111 1111 11", edit.getText().toString());
    }

    @Test
    public void deletingASeparatorDeletesTheDigitBeforeIt() {
        type("12345");
        // Backspace right after the separator of "1234 5".
        edit.setSelection(5);
        edit.getText().delete(4, 5);
        assertEquals("1235", edit.getText().toString());
        assertEquals(3, edit.getSelectionEnd());
    }

    @Test
    public void digitTypedInTheMiddleKeepsTheCaretBehindIt() {
        type("12345678");
        // In "1234 5678", this puts the caret between the 2 and the 3.
        edit.setSelection(2);
        type("9");
        assertEquals("1293 4567 8", edit.getText().toString());
        // The 9 went in at index 2, so the caret lands at 3, right after it, even though
        // regrouping to "1293 4567 8" shifted every later digit.
        assertEquals(3, edit.getSelectionEnd());
    }
}
