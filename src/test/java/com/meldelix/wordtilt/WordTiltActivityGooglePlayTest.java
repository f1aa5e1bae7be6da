/*
 * Tests how WordTiltActivity routes activity results and handles Play Games sign-in when no
 * installer is set. Which code handled a result is visible only in the logs. receivers clears
 * ShadowLog, delivers a cancelled result, and looks for the marker each receiver leaves under its
 * tag. achievementServiceCalls counts the engine calls that each sign-in outcome produces.
 */
package com.meldelix.wordtilt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Play Games sign-in and activity results on the Google Play market. */
@RunWith(RobolectricTestRunner.class)
public class WordTiltActivityGooglePlayTest {
    private static boolean logged(String tag, String part) {
        // Matches the part anywhere in a message, not only at its start.
        return Logs.messages(tag).stream().anyMatch(message -> message.contains(part));
    }

    /**
     * Who got a cancelled result of the request: Twitter tells the game of a failed web login;
     * MiSocial, before any sign-in, refuses it, which the screen reports to Crittercism.
     */
    static List<String> receivers(WordTiltActivity game, int requestCode) {
        // Clearing first keeps markers from startup or from a previous request code out of this
        // count.
        ShadowLog.clear();
        game.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        List<String> receivers = new ArrayList<String>();
        if (logged("cocos2dcpp", "twitter_webview")) {
            receivers.add("Twitter");
        }
        if (logged("Crittercism", "IllegalStateException")) {
            receivers.add("MiSocial");
        }
        return receivers;
    }

    private static int achievementServiceCalls() {
        // Idling first lets the engine calls posted to the main looper be logged before counting.
        shadowOf(Looper.getMainLooper()).idle();
        return Collections.frequency(Logs.messages("cocos2dcpp"),
                "AchievementService.tryAchievementAuthenticationStatusHasChanged()");
    }

    @Test
    public void resultsGoToTwitterTheGameHelperOrMiSocial() {
        WordTiltActivity game = Robolectric.buildActivity(WordTiltActivity.class).setup().get();
        assertEquals(Arrays.asList("Twitter"), receivers(game, 63635));
        // Neither marker appears for these codes, unlike on the Amazon market, where they reach
        // MiSocial.
        assertEquals(Collections.emptyList(), receivers(game, 9001));
        assertEquals(Collections.emptyList(), receivers(game, 99899));
        assertEquals(Arrays.asList("MiSocial"), receivers(game, 1002));
    }

    @Test
    public void signInThatFailsOrSucceedsReachesTheAchievementService() {
        WordTiltActivity game = Robolectric.buildActivity(WordTiltActivity.class).setup().get();
        // no Google account on the device: the helper's sign-in and the screen's listener both fail
        game.getGoogleApiClient().connect();
        assertEquals(2, achievementServiceCalls());

        // Adding a Google account lets the next connect succeed.
        shadowOf(AccountManager.get(game)).addAccount(new Account("player@example.com", "com.google"));
        game.getGoogleApiClient().connect();
        // The count is cumulative because the log isn't cleared. 4 means the successful sign-in
        // added 2 calls to the earlier 2.
        assertEquals(4, achievementServiceCalls());
    }
}
