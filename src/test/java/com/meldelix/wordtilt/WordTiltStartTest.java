/*
 * Takes the app through a full start under Robolectric. The application singleton is checked for
 * its market, the MiSocial setup, native context creation and every manager it exposes. The game
 * activity is then set up and driven through pause, resume, stop and destroy. Effects are read
 * back from tagged log messages and from a private field, so the assertions depend on the exact
 * messages other code writes. The paused main looper's clock is advanced in steps to pin down when
 * the timers pause.
 */
package com.meldelix.wordtilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.wordtilt.jni.managers.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The start (README: mvn test -Dtest=WordTiltStartTest -Drobolectric.logging=stdout): the
 * application as Android creates it, then the game screen through its whole lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class WordTiltStartTest {
    /**
     * Reads the activity's private flag by reflection; it is true once the game's script timers
     * have been paused.
     */
    private static boolean timersPaused(WordTiltActivity game) {
        return ReflectionHelpers.getField(game, "mJavascriptTimersArePaused");
    }

    @Test
    public void applicationStartsAndGameScreenRunsItsLifecycle() {
        WordTiltApplication app = WordTiltApplication.getInstance();
        assertEquals(WordTiltApplication.Market.GOOGLE_PLAY, app.getMarket());
        assertTrue(MiSocial.isInitialized());
        // The native context is created with the application itself, so the expected log text
        // embeds the application's toString.
        assertNotNull(Logs.find("cocos2dcpp", "CXXContext.nativeCreateCXXContext(" + app + ")"));
        for (Object manager : new Object[] {app.getDeviceInfoManager(), app.getCrittercismManager(),
                app.getSharedPreferences(), app.getGoogleAnalyticsManager(), app.getOrientationManager(),
                app.getInstallTrackerManager(), app.getMeldelixAdManager(), app.getAchievementService(),
                app.getFontManager(), app.getTwitterManager()}) {
            assertNotNull(manager);
        }

        // setup() runs create, start, postCreate, resume and visible, so the activity is in the
        // foreground when the assertions below run.
        ActivityController<WordTiltActivity> screen = Robolectric.buildActivity(WordTiltActivity.class).setup();
        WordTiltActivity game = screen.get();
        assertNotNull(Logs.find("cocos2dcpp", "CXXContext.nativeSetAndroidContext(" + game + ")"));
        // Read with the TTL check on; a positive value shows the session start was stored during
        // startup and has not expired.
        assertTrue(StorageManager.getLong("sessionStartTimeStamp", true) > 0);
        assertNotNull(Logs.find("EasyTracker", "activityStart WordTiltActivity"));
        assertNotNull(Logs.find("EasyTracker", "send {&cd=Game, &t=appview}"));
        assertNotNull(Logs.find("MobileAppTracker", "measureSession"));
        assertSame(game, app.getCurrentActivity());
        assertTrue(app.isInForeground());

        screen.pause();
        // At 119 seconds after pause the timers still run, and one more second (120 in total)
        // pauses them, so the delay lies between 119 and 120 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(timersPaused(game));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(timersPaused(game));

        // Resuming clears the flag at once, with no looper idling needed.
        screen.resume();
        assertFalse(timersPaused(game));

        screen.pause().stop();
        // Stopping the activity clears the application's current-activity reference.
        assertNull(app.getCurrentActivity());
        assertNotNull(Logs.find("EasyTracker", "activityStop WordTiltActivity"));
        screen.destroy();
        // After destroy, the native side is pointed back at the application context instead of the
        // finished activity.
        assertNotNull(Logs.find("cocos2dcpp", "CXXContext.nativeSetAndroidContext(" + app + ")"));
    }
}
