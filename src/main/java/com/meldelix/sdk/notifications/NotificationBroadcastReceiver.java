/*
 * Forwards every broadcast to NotificationScheduleService: a boot event goes as an action with no
 * extras, an alarm as its extras with no action.
 */
package com.meldelix.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The target of the notification alarms: hands the alarm's extras to NotificationScheduleService,
 * which posts the notification. After boot it starts the service with the boot action, so the
 * next alarm is set again.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent service = new Intent(context, NotificationScheduleService.class);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            service.setAction(Intent.ACTION_BOOT_COMPLETED);
        }
        else
        {
            // Only the extras are copied; the alarm intent's own action and data are not.
            service.putExtras(intent);
        }
        context.startService(service);
    }
}
