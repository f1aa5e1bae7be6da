/*
 * Drives a push message end to end: a C2DM RECEIVE broadcast with a JSON payload must end in a
 * posted notification. The notification's id is the payload's messageType, its title is the app
 * name and its text is the message. Its tap intent carries the payload's userData with "et" added,
 * set to that same type.
 */
package com.meldelix.wordtilt.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meldelix.sdk.notifications.Alarms;
import com.meldelix.wordsontour.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    @Test
    public void pushMessageIsPostedAndItsTapCarriesTheEventType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("payload", "{\"message\":\"Your move\",\"messageType\":5,\"userData\":{\"game\":9}}"));
        Alarms.runStartedServices();
        // The notification is read only after both calls have run; neither alone is enough for the
        // assertions below.
        Alarms.fireNext();

        // getNotification(5) looks the notification up by id 5, the messageType sent in the
        // payload.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(5);
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your move", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap's PendingIntent is opened through its shadow to reach the saved Intent; "et" 5
        // next to "game" 9 shows the type merged into the original userData rather than replacing
        // it.
        JSONObject userData = new JSONObject(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("userData"));
        assertEquals(5, userData.getInt("et"));
        assertEquals(9, userData.getInt("game"));
    }
}
