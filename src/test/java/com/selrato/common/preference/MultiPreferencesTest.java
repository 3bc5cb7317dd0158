/*
 * Checks that ids 3 and 4, both mapped to destination 7, share one store, and that releasing a
 * mapping with true leaves the released id with the shared data. It also checks that releasing 7
 * itself unmaps 4 while 4 keeps the value.
 */
package com.selrato.common.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MultiPreferencesTest {
    @Test
    public void releasedIdsTakeTheDestinationsDataAndLeaveItWhole() {
        Context c = RuntimeEnvironment.getApplication();
        // Both ids point at 7, so a write through 3 should be readable through 4.
        MultiPreferences.setSharedPreferenceMapId(c, 3, 7);
        MultiPreferences.setSharedPreferenceMapId(c, 4, 7);
        MultiPreferences.getSharedPreference(c, 3).edit().putString("k", "v").commit();
        // After release, 3 is unmapped but still reads "v", so the data was handed to it.
        MultiPreferences.releaseMapReference(c, 3, true);
        assertFalse(MultiPreferences.hasMappedTo(c, 3));
        assertEquals("v", MultiPreferences.getSharedPreference(c, 3).getString("k", null));
        assertTrue(MultiPreferences.hasMappedTo(c, 4));
        assertEquals("v", MultiPreferences.getSharedPreference(c, 4).getString("k", null));
        // releasing the destination hands its data to the id still mapped to it
        MultiPreferences.releaseMapReference(c, 7, true);
        assertFalse(MultiPreferences.hasMappedTo(c, 4));
        assertEquals("v", MultiPreferences.getSharedPreference(c, 4).getString("k", null));
    }
}
