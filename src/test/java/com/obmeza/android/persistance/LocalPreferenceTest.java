/*
 * Checks, through AppPreference and HomeFilterPreference, that values written by one instance are
 * read by a fresh instance on the same context. It also checks that clearing one key leaves the
 * other keys in place, and that clear on one preference class leaves another class's values. Each
 * test builds its own instances on the Robolectric application.
 */
package com.obmeza.android.persistance;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * LocalPreference's storage, seen through AppPreference.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPreferenceTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void persistedValuesAreReadByANewInstance() {
        AppPreference writer = new AppPreference(context);
        writer.setVersionCode(42);
        writer.setUserInstallation("user-1");

        AppPreference reader = new AppPreference(context);
        assertEquals(42, reader.getVersionCode());
        assertEquals("user-1", reader.getUserInstallation());
    }

    @Test
    public void deleteRemovesOnlyItsKey() {
        AppPreference preference = new AppPreference(context);
        preference.setVersionCode(7);
        preference.setUserInstallation("user-2");

        preference.clearUserInstallation();

        // A new instance reads from storage, so the check covers the removal being persisted, not
        // just held in the writer object.
        AppPreference reader = new AppPreference(context);
        assertNull(reader.getUserInstallation());
        assertEquals(7, reader.getVersionCode());
    }

    @Test
    public void clearEmptiesOnlyItsOwnFile() {
        AppPreference preference = new AppPreference(context);
        preference.setVersionCode(7);
        preference.setUserInstallation("user-3");
        HomeFilterPreference other = new HomeFilterPreference(context);
        other.setCategoryId(5);

        preference.clear();

        AppPreference reader = new AppPreference(context);
        // After clear, the missing keys read back as 0 and null, the defaults these assertions
        // fix.
        assertEquals(0, reader.getVersionCode());
        assertNull(reader.getUserInstallation());
        // The category written before the clear still reads back through a fresh
        // HomeFilterPreference.
        assertEquals(5, new HomeFilterPreference(context).getCategoryId());
    }
}
