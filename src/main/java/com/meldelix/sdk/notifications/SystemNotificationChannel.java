/*
 * Builds and posts system notifications, and keeps future notifications as rows in
 * NotificationDatabase with a single alarm armed for the row that getNextNotification returns.
 * scheduleNextNotification reads that row and hands its columns to scheduleAlarm. scheduleAlarm
 * packs the columns into extras of a broadcast to NotificationBroadcastReceiver. Every alarm
 * PendingIntent here uses the same component and request code 0, so clearScheduled and
 * cancelAllScheduled can rebuild it to cancel the pending alarm. notify builds through
 * constructImmediateNotification and posts under the caller's id.
 */
package com.meldelix.sdk.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.R;

public class SystemNotificationChannel
{
    private static final String TAG = "SystemNotificationChannel";

    /**
     * The tap action launches an activity through the implicit action "<package>.NOTIFICATION",
     * limited by setPackage to this app. The activity receives the userData extra.
     */
    private static Notification constructImmediateNotification(final Context context, final int iconId, final String ticker,
            final String title, final String content, final int id, final String userData, final String soundUri, final String largeIconUri)
    {
        Log.v(TAG,"MeldelixLifecycle.getPackageName() = " + context.getPackageName());
        Intent intent = new Intent(context.getPackageName() + ".NOTIFICATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("userData", userData);
        // The request code is the notification id, so notifications with different ids keep
        // separate PendingIntents and their own userData. Reusing an id replaces the extras
        // because of FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        final long when = System.currentTimeMillis();

        // fall back to the default icon if the user didn't provide one
        int icon = iconId == 0 ? R.drawable.notification_icon : iconId;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        // DEFAULT_SOUND is left out of the defaults so that the sound chosen below is the one the
        // notification plays.
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(content);
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setWhen(when);
        notificationBuilder.setAutoCancel(true);
        // BigTextStyle repeats the content so that long text shows in full when the notification
        // is expanded.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
        notificationBuilder.setContentIntent(pi);

        // sound customization
        Uri notifSoundUri;

        // A null or empty soundUri falls back to the system's default notification sound.
        // Otherwise the string is parsed as given, without checking it.
        if (TextUtils.isEmpty(soundUri))
        {
            notifSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        else
        {
            notifSoundUri = Uri.parse(soundUri);
        }

        // If no URI results, the builder is left without a sound rather than being passed null.
        if (notifSoundUri != null)
        {
            notificationBuilder.setSound(notifSoundUri);
        }

        // END sound customization

        if (!TextUtils.isEmpty(largeIconUri))
        {
            // The bitmap is loaded through the content resolver on the calling thread. Any
            // failure, such as a bad URI, only prints a stack trace, and the notification is still
            // built without a large icon.
            try
            {
                Bitmap largeIcon = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(largeIconUri));
                notificationBuilder.setLargeIcon(largeIcon);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return notificationBuilder.build();
    }

    /**
     * This only removes a posted notification. Scheduled rows and alarms are untouched;
     * clearScheduled handles those.
     */
    public static void clear(final Context context, final int id)
    {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    public static void clearAll(final Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A failure to cancel is logged and not rethrown, so callers continue.
        try
        {
            notificationManager.cancelAll();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Attempted to cancel all notifications", ex);
        }
    }

    /**
     * Clears a scheduled notification. If the cleared notification is the one
     * that is slated to fire next, the next one on the list will be rescheduled
     * 
     * @param context
     * @param id
     *            id of the notification to clear
     */
    public static void clearScheduled(final Context context, final int id)
    {
        NotificationDatabase nDb = new NotificationDatabase(context);
        // need to open() before using
        nDb.open();
        Cursor nextNotif = nDb.getNextNotification();

        // If there is no next row, nothing is deleted for this id. The database and cursor are
        // closed before returning.
        if (nextNotif == null || nextNotif.getCount() < 1)
        {
            Log.i(TAG, "No notifications to clear");
            nDb.close();
            if (nextNotif != null)
            {
                nextNotif.close();
            }
            return;
        }

        // The id of the next row is read before the deletion, since afterwards the deleted row
        // could no longer be compared.
        int nextId = nextNotif.getInt(NotificationDatabase.Columns._ID_IDX);
        nextNotif.close();
        nDb.deleteNotification(id);
        nDb.close();

        // if the notification was the one slated to be fired next, we need to
        // unschedule
        // it, and schedule the next
        if (nextId == id)
        {
            // This intent has the same component and request code as the one scheduleAlarm uses,
            // so cancel matches the pending alarm even without extras. For example, with rows 5
            // (next) and 9, clearScheduled(5) deletes row 5, cancels the alarm and arms one for
            // row 9.
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingintent);

            // add the next
            scheduleNextNotification(context);
        }
    }

    /**
     * The notification is always built, but it is posted only when content is non-empty.
     */
    static void notify(final Context context, final int iconId, final String title, final String content,
            final String ticker, final int id, final String userData, final String soundUri, final String largeIconUri, final boolean clearAll)
    {
        Notification notification = constructImmediateNotification(context, iconId, ticker, title, content, id,
                userData, soundUri, largeIconUri);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (!TextUtils.isEmpty(content))
        {
            // Clearing happens before notify, so the new notification is not removed along with
            // the old ones.
            if (clearAll)
            {
                NotificationCenter.clearAll(context);
            }
            notificationManager.notify(id, notification);
        }
    }

    public static void cancelAllScheduled(final Context context)
    {
        // unschedule with AlarmManager
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        // The flags differ from those used in scheduleAlarm, but the intent still matches the
        // armed alarm, because matching uses the intent and request code.
        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingintent);

        // delete all from db
        NotificationDatabase nDb = new NotificationDatabase(context);
        // The database rows are deleted after the alarm is cancelled.
        nDb.open();
        nDb.deleteAllNotifications();
        nDb.close();
    }

    /**
     * Schedules an alarm for the next notification stored in the database.
     * 
     * @param context
     */
    static void scheduleNextNotification(final Context context)
    {
        // The database must be opened before use and is closed on both paths, together with the
        // cursor.
        NotificationDatabase nDb = new NotificationDatabase(context);
        nDb.open();
        Cursor nextNotif = nDb.getNextNotification();

        if (nextNotif == null || nextNotif.getCount() < 1)
        {
            Log.i(TAG, " no notifications left to schedule");
            nDb.close();
            if (nextNotif != null)
            {
                nextNotif.close();
            }
            return;
        }

        // The stored CANCEL_ALL integer becomes true for any positive value. For example, 1 maps
        // to true and 0 maps to false.
        scheduleAlarm(context, nextNotif.getInt(NotificationDatabase.Columns.ICON_ID_IDX),
                nextNotif.getString(NotificationDatabase.Columns.TITLE_IDX),
                nextNotif.getString(NotificationDatabase.Columns.CONTENT_IDX),
                nextNotif.getString(NotificationDatabase.Columns.TICKER_IDX),
                nextNotif.getLong(NotificationDatabase.Columns.TIME_MILLIS_IDX),
                nextNotif.getInt(NotificationDatabase.Columns._ID_IDX),
                nextNotif.getString(NotificationDatabase.Columns.USER_DATA_IDX),
                nextNotif.getString(NotificationDatabase.Columns.SOUND_URI_IDX),
                nextNotif.getString(NotificationDatabase.Columns.LARGE_ICON_URI_IDX),
                nextNotif.getInt(NotificationDatabase.Columns.CANCEL_ALL_IDX) > 0);

        nextNotif.close();
        nDb.close();
    }

    static void scheduleAlarm(final Context context, final int iconId, final String title,
            final String content, final String ticker, final long timeInMillis, final int id, final String userData, final String soundUri,
            final String largeIconUri, final boolean clearAll)
    {
        // Every field travels in the extras, so the receiver gets the full notification data from
        // the intent itself.
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra("_id", id);
        intent.putExtra("icon_id", iconId);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("time_millis", timeInMillis);
        intent.putExtra("user_data", userData);
        intent.putExtra("sound_uri", soundUri);
        intent.putExtra("large_icon_uri", largeIconUri);
        intent.putExtra("clear_all", clearAll);

        // Request code 0 is shared by all scheduled alarms, so each call replaces the previous
        // alarm and, through FLAG_UPDATE_CURRENT, its extras. Only one alarm is pending at a time.
        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so delivery may wait until the
        // device is next awake.
        am.set(AlarmManager.RTC, timeInMillis, pendingintent);

        Log.d(TAG, "scheduled alarm for " + iconId + "," + title + "," + content + "," + ticker + ","
                + timeInMillis + "," + id);
    }
}
