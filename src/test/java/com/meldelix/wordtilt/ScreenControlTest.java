/*
 * Checks WordTiltApplication's static screen controls against a running WordTiltActivity.
 * toggleKeepScreenOn sets and clears FLAG_KEEP_SCREEN_ON on that activity's window, and
 * backgroundApplication starts the home screen.
 */
package com.meldelix.wordtilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Screen and app control for the game: WordTiltApplication's statics. */
@RunWith(RobolectricTestRunner.class)
public class ScreenControlTest {

    @Test
    public void gameKeepsTheScreenOnAndSendsTheAppToTheBackground() {
        // setup() takes the activity through resume. The statics are never handed this activity,
        // yet the flag appears on its window.
        WordTiltActivity screen = Robolectric.buildActivity(WordTiltActivity.class).setup().get();
        WordTiltApplication.toggleKeepScreenOn(true);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        WordTiltApplication.toggleKeepScreenOn(false);
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WordTiltApplication.backgroundApplication();
        // The home intent is recorded on the application's shadow because it is started from the
        // application. That is why it must carry the FLAG_ACTIVITY_NEW_TASK checked below.
        Intent home = shadowOf(WordTiltApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
