/*
 * Tests NotificationCenter's scheduling through its static calls and the shadow alarm and
 * notification managers. queue builds the parameter map and queues one notification,
 * Alarms.fireNext advances to the earliest alarm and runs what it starts, and title reads back
 * what was posted. The cases check four things: the soonest notification is the one that fires
 * first; clearing and cancelling drop scheduled ones; the clear-all flag removes notifications
 * already posted; and a boot broadcast arms the next notification again after the alarms are lost.
 */
package com.meldelix.sdk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {
    /**
     * Robolectric gives each test a fresh application, so notifications queued in one test never
     * carry into another.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Queues a notification due in about the given seconds and returns its time in millis. */
    private long queue(int id, long inSecs, String title, boolean clearAll) {
        // The due time is whole epoch seconds plus the offset, and the return value is that number
        // times 1000, so the sub-second part is dropped. At a wall time of 1000.7 s with inSecs
        // 60, the notification is due at 1060 s and queue returns 1060000, the trigger time
        // fireNext must report.
        long timeInSecs = System.currentTimeMillis() / 1000 + inSecs;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(NotificationCenter.NOTIF_ID, id);
        params.put(NotificationCenter.TIME_IN_SECONDS, timeInSecs);
        params.put(NotificationCenter.TITLE_TEXT, title);
        params.put(NotificationCenter.CONTENT_TEXT, title + " text");
        params.put(NotificationCenter.TICKER_TEXT, title + " ticker");
        // The JSON {"ID":"<id>"} is compared verbatim with the tap intent's userData extra in the
        // first test.
        params.put(NotificationCenter.USER_DATA, "{\"ID\":\"" + id + "\"}");
        params.put(NotificationCenter.CLEAR_ALL, clearAll);
        NotificationCenter.queueNotification(app, params);
        return timeInSecs * 1000;
    }

    private String title(int id) {
        Notification notification = notifications.getNotification(id);
        // Returns null when nothing is posted under the id. Otherwise it returns the title the
        // builder stored in EXTRA_TITLE.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void queuedNotificationIsPostedAtItsTimeAndItsTapOpensTheGame() throws Exception {
        long time = queue(7, 60, "Daily", false);
        assertTrue(notifications.getAllNotifications().isEmpty());

        assertEquals(time, Alarms.fireNext());
        Notification notification = notifications.getNotification(7);
        assertEquals("Daily", title(7));
        assertEquals("Daily text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Daily ticker", notification.tickerText.toString());
        // getSavedIntent exposes the intent the PendingIntent wraps, so its action and extras can
        // be checked without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.meldelix.wordsontour.NOTIFICATION", tap.getAction());
        assertEquals("{\"ID\":\"7\"}", tap.getStringExtra("userData"));
        // Resolving with MATCH_DEFAULT_ONLY checks that the manifest routes the tap's action to
        // the game's activity.
        assertEquals("com.meldelix.wordtilt.WordTiltActivity",
                app.getPackageManager().resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    @Test
    public void anEarlierNotificationQueuedLaterComesFirst() throws Exception {
        long later = queue(1, 120, "Later", false);
        long sooner = queue(2, 60, "Sooner", false);

        // The notification queued second is due 60 s earlier, so its alarm is the one that fires
        // first.
        assertEquals(sooner, Alarms.fireNext());
        // A size of 1 shows that firing the earlier alarm posted only its own notification.
        assertEquals(1, notifications.size());
        assertEquals("Sooner", title(2));
        assertEquals(later, Alarms.fireNext());
        assertEquals("Later", title(1));
    }

    @Test
    public void clearScheduledArmsTheNextAndCancelAllScheduledDropsAll() throws Exception {
        queue(1, 60, "A", false);
        long b = queue(2, 120, "B", false);
        queue(3, 180, "C", false);

        // Clearing 1 and 3 leaves only B, which is why no alarm remains after B fires.
        NotificationCenter.clearScheduled(app, 1);
        NotificationCenter.clearScheduled(app, 3);
        assertEquals(b, Alarms.fireNext());
        assertEquals("B", title(2));
        assertNull(Alarms.alarms().peekNextScheduledAlarm());

        queue(4, 60, "D", false);
        // D is dropped before it fires, so the size of 2 below counts only B and E.
        NotificationCenter.cancelAllScheduled(app);
        assertNull(Alarms.alarms().peekNextScheduledAlarm());
        long e = queue(5, 120, "E", false);
        assertEquals(e, Alarms.fireNext());
        assertEquals(2, notifications.size());
    }

    @Test
    public void clearRemovesAPostedNotificationAndClearAllFlagRemovesTheOthers() throws Exception {
        // A 1-second offset keeps each notification due almost at once. fireNext then moves the
        // clock only that far.
        queue(1, 1, "A", false);
        Alarms.fireNext();
        queue(2, 1, "B", false);
        Alarms.fireNext();
        assertEquals(2, notifications.size());

        NotificationCenter.clear(app, 1);
        assertNull(notifications.getNotification(1));

        // With the clear-all flag, posting C removes B, the only other notification still shown
        // after A was cleared.
        queue(3, 1, "C", true);
        Alarms.fireNext();
        assertEquals(1, notifications.size());
        assertEquals("C", title(3));
    }

    @Test
    public void bootArmsTheNextNotificationAgain() throws Exception {
        long time = queue(1, 60, "A", false);
        // a reboot loses the alarms
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(app, 0,
                new Intent(app, NotificationBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));
        // A null here shows the cancel matched the PendingIntent that NotificationCenter armed, so
        // no alarm is left to fire.
        assertNull(Alarms.alarms().peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast's receiver does its work through started services, which must run
        // before the alarm is armed again for A's original time.
        Alarms.runStartedServices();
        assertEquals(time, Alarms.fireNext());
        assertEquals("A", title(1));
    }
}
