/*
 * Uses DiskCache, obtained through its static get with the Robolectric application, as a key-value
 * store. The tests cover values read back under their key and later puts overwriting earlier ones.
 * They also cover null or the caller's default for missing keys, booleans read from stored
 * booleans or from text, and a null put removing the key.
 */
package com.obmeza.android.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    private DiskCache cache;

    @Before
    public void setUp() {
        cache = DiskCache.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedValuesAreReadBackUnderTheirKey() {
        cache.put("address", "Rua das Flores, 12");
        // The key holds a slash and a colon, and the value is a serializable ArrayList;
        // getAsObject must give back an equal list.
        cache.put("block/user:42", new ArrayList<String>(Arrays.asList("a", "b")));

        assertEquals("Rua das Flores, 12", cache.getAsString("address"));
        assertEquals(Arrays.asList("a", "b"), cache.getAsObject("block/user:42"));
        cache.put("address", "Av. Paulista, 1000");
        assertEquals("Av. Paulista, 1000", cache.getAsString("address"));
    }

    @Test
    public void missingKeyGivesNullOrTheDefault() {
        assertNull(cache.getAsObject("never-stored"));
        assertNull(cache.getAsString("never-stored"));
        assertTrue(cache.getAsBoolean("never-stored", true));
    }

    @Test
    public void booleansAreReadFromBooleansAndFromText() {
        cache.put("product-1", true);
        cache.put("review", "false");
        cache.put("state", "SP");

        assertTrue(cache.getAsBoolean("product-1", false));
        assertFalse(cache.getAsBoolean("review", true));
        // Unlike "false", the text "SP" does not read as false.
        assertTrue(cache.getAsBoolean("state", true));
    }

    @Test
    public void puttingNullRemovesTheKey() {
        cache.put("city", "Campinas");
        // The cast selects the String overload of put.
        cache.put("city", (String) null);

        assertNull(cache.getAsObject("city"));
    }
}
