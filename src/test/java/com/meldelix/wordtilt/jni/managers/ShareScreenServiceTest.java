/*
 * Checks that the share screen is launched only from the game activity. With no game screen
 * nothing starts. Once one is set up, the share call opens ShareActivity from it, with the text
 * and image path as extras.
 */
package com.meldelix.wordtilt.jni.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meldelix.wordtilt.WordTiltActivity;
import com.meldelix.wordtilt.ui.share.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game surfacing the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenServiceTest {

    @Test
    public void shareScreenOpensOnlyOverTheGameScreen() {
        ShareScreenService.surfaceShareScreen("I scored 90", "res/fonts/MuseoSansRounded-900.ttf");
        // Before any game activity exists, the call starts nothing on the application.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        WordTiltActivity game = Robolectric.buildActivity(WordTiltActivity.class).setup().get();
        ShareScreenService.surfaceShareScreen("I scored 90", "res/fonts/MuseoSansRounded-900.ttf");
        // The intent is started from the game activity, so it is read from that activity's shadow
        // and not the application's.
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("I scored 90", share.getStringExtra(ShareActivity.KEY_TEXT_TO_SHARE));
        // The second argument passes through unchanged as the image path extra.
        assertEquals("res/fonts/MuseoSansRounded-900.ttf", share.getStringExtra(ShareActivity.KEY_IMAGE_PATH));
    }
}
