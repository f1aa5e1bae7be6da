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

/**
 * Plays Android's part for the tests: fires alarms when they fall due, delivers broadcasts and runs
 * the services of this app that were started.
 */
public class Alarms {
    /**
     * The earliest alarm falls due: the clock moves to it and its PendingIntent is sent, then the
     * started services run. Returns the alarm's trigger time.
     */
    public static long fireNext() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long now = alarm.type == AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarm.triggerAtTime - now)));
        alarms.fireAlarm(alarm);
        runStartedServices();
        return alarm.triggerAtTime;
    }

    /** Delivers pending broadcasts, then runs each started service of this app in turn. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            if (service.get() instanceof C2DMService) {
                // an IntentService: its worker thread calls onHandleIntent
                ((C2DMService) service.get()).onHandleIntent(intent);
            } else {
                service.startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
