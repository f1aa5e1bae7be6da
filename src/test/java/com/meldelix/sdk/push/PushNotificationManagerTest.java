/*
 * Tests PushNotificationManager against the C2DM transport by playing the transport's side with
 * broadcasts. reply sends a REGISTRATION intent to this app, and Alarms.runStartedServices
 * delivers it and runs the service it starts. Every listener from listener() appends successes as
 * the object itself and errors as "error <text>" to answers, so each assertion sees all callbacks
 * in the order they came. setUp adds an anonymous session under SNID.Anonymous and then inits the
 * manager with that same network before each test.
 */
package com.meldelix.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;

import com.meldelix.api.PushNotification;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.UuidManager;
import com.meldelix.sdk.notifications.Alarms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private final Application app = RuntimeEnvironment.getApplication();
    private final PushNotificationManager manager = PushNotificationManager.INSTANCE;
    /**
     * This is shared by all listeners and the selected listener, so the order of entries is the
     * order of callbacks.
     */
    private final List<Object> answers = new ArrayList<Object>();

    @Before
    public void setUp() {
        UserSessionManager.getInstance(app).addSession(SNID.Anonymous,
                new AnonUserSession("101", "5001", "u1", "secret", "token", "0"));
        manager.init(app, SNID.Anonymous);
    }

    private <T> PushResponseListener<T> listener() {
        return new PushResponseListener<T>() {
            @Override
            public void onSuccess(T object) {
                answers.add(object);
            }

            @Override
            public void onError(String error) {
                answers.add("error " + error);
            }
        };
    }

    /** The transport answers the registration with the given extra. */
    private List<Intent> reply(String extra, String value) throws Exception {
        // Using the package name as the category follows how C2DM addresses a reply to one app.
        app.sendBroadcast(new Intent(REGISTRATION).addCategory(app.getPackageName()).putExtra(extra, value));
        return Alarms.runStartedServices();
    }

    @Test
    public void registrationReplyStoresTheIdAndReachesTheListener() throws Exception {
        manager.registerForPushNotifications("sender1", false, this.<String>listener());
        // The REGISTER intent is read straight off the started-service queue, so the next
        // runStartedServices doesn't return it as well.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("sender1", register.getStringExtra("sender"));

        // The reply's services have run by the time this returns, so the listener has already been
        // called.
        reply("registration_id", "device1");
        assertEquals(Arrays.<Object>asList("device1"), answers);
        assertEquals("device1", manager.getRegistrationId());

        // registered already: answered at once with the stored id
        manager.registerForPushNotifications("sender1", false, this.<String>listener());
        assertEquals(Arrays.<Object>asList("device1", "device1"), answers);
        // null shows the second call started no REGISTER service.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void unavailableServiceRetriesAfterADoublingBackoff() throws Exception {
        manager.registerForPushNotifications("sender1", false, this.<String>listener());
        // Dropping the first REGISTER intent means the fire below returns only the one the retry
        // started.
        shadowOf(app).clearStartedServices();

        reply("error", "SERVICE_NOT_AVAILABLE");
        assertEquals(Arrays.<Object>asList("error SERVICE_NOT_AVAILABLE"), answers);
        ScheduledAlarm retry = Alarms.alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, retry.type);
        // Idling the looper doesn't move the clock, so elapsedRealtime still equals the value used
        // when the retry was scheduled.
        assertEquals(SystemClock.elapsedRealtime() + 30000, retry.triggerAtTime);

        // fire idles 30000 ms and sends the retry, which starts a REGISTER intent for another
        // package. That intent comes back in the list.
        List<Intent> started = Alarms.fire(retry);
        assertEquals(1, started.size());
        assertEquals("sender1", started.get(0).getStringExtra("sender"));

        reply("error", "SERVICE_NOT_AVAILABLE");
        // The second failure doubles the wait to 60000 ms. It is measured from the new now, which
        // already includes the 30 s that fire advanced.
        assertEquals(SystemClock.elapsedRealtime() + 60000, Alarms.alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void registerTokenSendsTheTokenOnce() {
        PushNotification backend = PushNotification.getSharedInstance(app, SNID.Anonymous);
        // The backend instance is shared, so clearing it leaves only this test's tokens to
        // inspect.
        backend.contacts.clear();

        manager.registerToken("device1", false, this.<Boolean>listener());
        assertEquals(UuidManager.getUuid(app), backend.contacts.get("device1").uniqueId);
        backend.contacts.clear();
        manager.registerToken("device1", false, this.<Boolean>listener());
        // Registering the same token again sends nothing, yet the listener still gets true, as the
        // three entries below show.
        assertTrue(backend.contacts.isEmpty());
        manager.registerToken("device2", false, this.<Boolean>listener());
        assertTrue(backend.contacts.containsKey("device2"));
        assertEquals(Arrays.<Object>asList(true, true, true), answers);
    }

    @Test
    public void eachPostedNotificationReportsItsOwnAppDataWhenSelected() throws Exception {
        manager.registerSelectedListener(new PushSelectedListener() {
            @Override
            public void onNotificationSelected(String extraAppData) {
                answers.add(extraAppData);
            }
        });
        // These two intents differ only in their extras, which PendingIntent matching ignores.
        // Sending them in reverse order and getting each one's own data back shows they were not
        // merged into one PendingIntent.
        PendingIntent first = manager.getNotificationSelectedPendingIntent(app, manager.getNotificationSelectedIntent(app, "game 1"));
        PendingIntent second = manager.getNotificationSelectedPendingIntent(app, manager.getNotificationSelectedIntent(app, "game 2"));

        second.send();
        // This delivers what the send queued, whether broadcast or service, before the next send,
        // so the answers keep the send order.
        Alarms.runStartedServices();
        first.send();
        Alarms.runStartedServices();
        assertEquals(Arrays.<Object>asList("game 2", "game 1"), answers);
    }
}
