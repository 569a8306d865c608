/*
 * Checks that a pattern saved by one PatternHelper is read back by a fresh helper on the same
 * activity. Storage starts empty, returns the saved text, and returns null again after null is
 * saved.
 */
package com.dalviza.smartcloudlock.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternHelperTest {

    @Test
    public void patternIsKeptAcrossHelpersUntilClearedWithNull() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertNull(new PatternHelper(activity).getFromStorage());
        new PatternHelper(activity).saveToStorage("0,4,8,5");
        assertEquals("0,4,8,5", new PatternHelper(activity).getFromStorage());
        new PatternHelper(activity).saveToStorage(null);
        assertNull(new PatternHelper(activity).getFromStorage());
    }
}
