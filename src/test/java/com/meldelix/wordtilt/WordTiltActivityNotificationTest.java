/*
 * Checks how WordTiltActivity passes a notification tap's userData JSON to the game engine. It
 * covers a tap that launches the activity and a tap delivered as a new intent to an activity
 * already resumed. The engine's calls appear as log lines under cocos2dcpp, and gameCalls keeps
 * only those starting with "NotificationManager." after running the main looper.
 */
package com.meldelix.wordtilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WordTiltActivityNotificationTest {
    /** A notification tap, as the notification's PendingIntent opens the game. */
    private static Intent tap(String userData) {
        // This uses the same action and userData extra that NotificationCenterTest finds on a
        // posted notification's tap intent.
        return new Intent("com.meldelix.wordsontour.NOTIFICATION").putExtra("userData", userData);
    }

    /** The notification calls that reached the game. */
    private static List<String> gameCalls() {
        // Idling first runs calls that were posted rather than made directly, so they are in the
        // log.
        shadowOf(Looper.getMainLooper()).idle();
        return Logs.messages("cocos2dcpp").stream().filter(call -> call.startsWith("NotificationManager."))
                .collect(Collectors.toList());
    }

    @Test
    public void tapThatStartsTheGameReachesIt() {
        Robolectric.buildActivity(WordTiltActivity.class,
                tap("{\"ID\":\"n1\",\"Family\":\"daily\",\"QueuedTimestamp\":1234}")).create();
        // The ID, Family and QueuedTimestamp fields become the three arguments of
        // onNotificationClicked, in that order.
        assertEquals(Arrays.asList("NotificationManager.onNotificationClicked(n1, daily, 1234)"), gameCalls());
    }

    @Test
    public void pushTapWhileTheGameRunsReachesIt() {
        ActivityController<WordTiltActivity> game = Robolectric.buildActivity(WordTiltActivity.class)
                .create().start().resume();
        game.newIntent(tap("{\"et\":5,\"game\":9}"));
        // userData with an "et" field is treated as a push tap, and only its value reaches the
        // game. The "game" field does not appear in the call.
        assertEquals(Arrays.asList("NotificationManager.onPushNotificationClicked(5)"), gameCalls());
    }

    @Test
    public void badUserDataIsIgnored() {
        ActivityController<WordTiltActivity> game = Robolectric.buildActivity(WordTiltActivity.class, tap("not json"))
                .create();
        game.newIntent(tap("{\"et\":\"five\"}"));
        // Neither the unparseable JSON at create nor the non-numeric "et" in the new intent
        // produces a call. Neither one throws out of the activity either.
        assertTrue(gameCalls().isEmpty());
    }
}
