/*
 * Drives Robolectric's shadow alarm manager, main looper and started-service queue so a test can
 * move time to an alarm and see what it caused. fire advances the main looper's clock to the
 * alarm's trigger time, sends the alarm's PendingIntent, and then hands off to runStartedServices.
 * runStartedServices delivers pending broadcasts and runs every queued service of this app until
 * none is left. All three work on the one application from RuntimeEnvironment, so they act on
 * whatever earlier calls in the same test queued.
 */
package com.meldelix.sdk.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.meldelix.sdk.push.c2dm.C2DMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the tests: fires alarms when they fall due, delivers broadcasts and runs
 * the services of this app that were started.
 */
public class Alarms {
    /** The earliest alarm falls due (see fire); returns its trigger time. */
    public static long fireNext() throws Exception {
        // There must be at least one scheduled alarm: with none, the peek gives null and
        // fire(null) throws before anything runs.
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        fire(alarm);
        return alarm.triggerAtTime;
    }

    /**
     * The alarm falls due: the clock moves to it and its PendingIntent is sent, then the started
     * services run. Returns the services it started for other apps.
     */
    public static List<Intent> fire(ScheduledAlarm alarm) throws Exception {
        // RTC alarms are measured against wall time and all others against elapsed realtime. For
        // example, an ELAPSED_REALTIME alarm 30000 ms past now idles the looper for 30000 ms.
        long now = alarm.type == AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
        // Math.max keeps an alarm that is already due from producing a negative duration. idleFor
        // also runs any main-looper tasks that fall due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarm.triggerAtTime - now)));
        alarms().fireAlarm(alarm);
        return runStartedServices();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Delivers pending broadcasts, then runs each started service of this app in turn. Returns the
     * services started for other apps.
     */
    public static List<Intent> runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<Intent>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call removes the intent it returns, so the loop also handles services started by
        // the services it runs, and ends only when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // An intent with no explicit component, or one aimed at another package, can't be
            // built here. It is handed back to the caller instead, as the push test does with the
            // REGISTER retry.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                others.add(intent);
                continue;
            }
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            if (service.get() instanceof C2DMService) {
                // an IntentService: its worker thread calls onHandleIntent
                ((C2DMService) service.get()).onHandleIntent(intent);
            } else {
                service.startCommand(0, 1);
                // its worker thread stops it when done
                for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                    // This polls every 10 ms, at most 500 times. A service that never stops itself
                    // therefore costs about 5 seconds, after which the loop moves on without
                    // failing.
                    Thread.sleep(10);
                }
            }
            // Idling here delivers what the service posted or broadcast before the next queued
            // service is built.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }
}
