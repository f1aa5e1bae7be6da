/*
 * Checks through Robolectric how URLManager.openURL starts a viewing activity. A real URL gives
 * true and starts an ACTION_VIEW intent for it. An empty string gives false and starts nothing. A
 * scheme that no app handles must not throw out of openURL.
 */
package com.meldelix.wordtilt.jni.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening a URL for the game. */
@RunWith(RobolectricTestRunner.class)
public class URLManagerTest {

    @Test
    public void urlOpensInAViewActivity() {
        assertTrue(URLManager.openURL("https://example.com/words"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/words"), view.getData());
        // Android refuses startActivity from a non-activity context unless FLAG_ACTIVITY_NEW_TASK
        // is set, so the flag is asserted along with the action and data.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void emptyUrlOpensNothing() {
        assertFalse(URLManager.openURL(""));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void urlThatNoAppHandlesOpensNothingAndLeavesTheAppRunning() {
        // With checkActivities(true), the shadow throws ActivityNotFoundException for an intent
        // that no activity resolves, so getting past openURL shows it catches that; its return
        // value is not checked here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        URLManager.openURL("nosuchscheme://words");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
