/*
 * Service started in two cases. After boot it schedules the next stored notification again;
 * otherwise it shows the notification whose fields arrive as intent extras keyed by the
 * NotificationDatabase.Columns names. Showing happens on the calling thread. A background thread
 * then deletes that row, asks SystemNotificationChannel to schedule the next one, and stops the
 * service.
 */
package com.meldelix.sdk.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.meldelix.core.util.Log;

public class NotificationScheduleService extends Service
{
    private static final String TAG = "NotificationScheduleService";

    /**
     * Start-only service: binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        //Not implementing binder
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // On boot, rescheduling runs on a new thread instead of the thread that called
        // onStartCommand. That thread stops the service once scheduling returns.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            //Set up trigger for next event

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
                    NotificationScheduleService.this.stopSelf();
                }

            });
            thread.start();
        } 

        else 
        {
            postandDeleteNotification(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Posts the notification described by the intent extras, then deletes it from the database
     * and schedules the next one.
     */
    private void postandDeleteNotification(Intent intent)
    {
        
        
        // Every field comes from these extras. The _ID value names both the notification to show
        // and the database row to delete.
        final Bundle bundle = intent.getExtras();

        Log.d(TAG, "bundle = " + bundle); 

        Log.d(TAG, "timeMillis " + bundle.getLong(NotificationDatabase.Columns.TIME_MILLIS));
        Log.d(TAG, "icon "+ bundle.getInt(NotificationDatabase.Columns.ICON_ID));
        Log.d(TAG, "ticker: "+ bundle.getString(NotificationDatabase.Columns.TICKER));
        Log.d(TAG, "title: "+ bundle.getString(NotificationDatabase.Columns.TITLE));
        Log.d(TAG, "content: "+ bundle.getString(NotificationDatabase.Columns.CONTENT));
        Log.d(TAG, "notifID "+bundle.getInt(NotificationDatabase.Columns._ID));
        Log.d(TAG, "userdata "+bundle.getString(NotificationDatabase.Columns.USER_DATA));
        Log.d(TAG, "soundUri "+bundle.getString(NotificationDatabase.Columns.SOUND_URI));
        Log.d(TAG, "largeIconUri "+bundle.getString(NotificationDatabase.Columns.LARGE_ICON_URI));
        Log.d(TAG, "clearAll "+bundle.getBoolean(NotificationDatabase.Columns.CLEAR_ALL));

        // also update bundle definition in NotificationDatabase.Columns
        SystemNotificationChannel.notify(this, bundle.getInt(NotificationDatabase.Columns.ICON_ID), bundle.getString(NotificationDatabase.Columns.TITLE),
                bundle.getString(NotificationDatabase.Columns.CONTENT), bundle.getString(NotificationDatabase.Columns.TICKER), bundle.getInt(NotificationDatabase.Columns._ID), bundle.getString(NotificationDatabase.Columns.USER_DATA),
                bundle.getString(NotificationDatabase.Columns.SOUND_URI), bundle.getString(NotificationDatabase.Columns.LARGE_ICON_URI),bundle.getBoolean(NotificationDatabase.Columns.CLEAR_ALL));

        // Deletion and rescheduling run on a separate thread. Any exception is only logged, and
        // the finally block stops the service either way.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try
                {
                    NotificationDatabase nDB = new NotificationDatabase(NotificationScheduleService.this);
                    nDB.open();
                    // The row is deleted before rescheduling, so the notification just shown is no
                    // longer stored when the next one is scheduled.
                    nDB.deleteNotification(bundle.getInt(NotificationDatabase.Columns._ID));
                    nDB.close();

                    SystemNotificationChannel.scheduleNextNotification(NotificationScheduleService.this);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "Exception trying to postandDeleteNotification", ex);
                }
                finally
                {
                    // stop this service.
                    NotificationScheduleService.this.stopSelf();
                }

            }
        });
        thread.start();
    }
}
