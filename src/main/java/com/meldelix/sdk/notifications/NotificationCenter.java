/*
 * Turns notification requests into rows of NotificationDatabase, then asks
 * SystemNotificationChannel to schedule the next one. queueNotification reads its values from a
 * string-keyed map, fills in defaults, and hands them to storeInDatabase. storeInDatabase updates
 * the row with the same id or inserts a new one. The deprecated entry points take the values as
 * plain arguments, and the clear and cancel methods pass straight through to
 * SystemNotificationChannel.
 */
package com.meldelix.sdk.notifications;

import android.content.Context;
import android.database.Cursor;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.ResourceIdUtil;

import java.util.Map;

/**
 * Stores local notifications and schedules them on the system notification channel.
 */

public class NotificationCenter
{
    /**
     * The log tag.
     */
    private static final String TAG = "NotificationCenter";

    /**
     * The only channel value postNotification acts on; any other value just logs a warning.
     */
    public static final int SYSTEM_NOTIFICATION_CHANNEL = 1;    // Used to indicate this is a notification through the system status bar.

    /**
     * Keys looked up in the map given to queueNotification.
     */
    public static final String TITLE_TEXT           = "titleText";
    public static final String CONTENT_TEXT         = "contentText";
    public static final String NOTIF_ID             = "notifId";
    public static final String ICON_CLASS_NAME      = "iconClassName";
    public static final String ICON_NAME            = "iconName";
    public static final String ICON_ID              = "icon";
    public static final String USER_DATA            = "userData";
    public static final String TICKER_TEXT          = "tickerText";
    public static final String TIME_IN_SECONDS      = "timeInSecs";
    public static final String SOUND_URI            = "soundUri";
    public static final String LARGE_ICON_URI       = "largeIconUri"   ;
    public static final String CLEAR_ALL            = "clearAll";

    @Deprecated
    public static void postNotification(Context context, int resId, String titleText, String contentText, String text, long notificationTime, int[] channels, int notificationID)
    {
        // Walks the channel array from last to first. A repeated channel value stores the same id
        // again, which updates the existing row rather than adding one.
        for (int i = channels.length - 1; i >= 0; i--) {
           switch (channels[i]) {
           case SYSTEM_NOTIFICATION_CHANNEL:
              postSystemNotification(context, resId, titleText, contentText, text, notificationTime, notificationID);
              break;

           default:
              Log.w(TAG, "Channel specified not supported yet!");
              break;
           }
        }
    }

    @Deprecated
    public static void postSystemNotification(Context context,int resId,  String titleText, String contentText, String text, long notificationTime, int notificationID)
    {
        // Stored with no user data, sound or large icon, and with clearAll false.
        storeInDatabase(context, resId, titleText, contentText, text, notificationTime, notificationID, null, null, null, false);

        SystemNotificationChannel.scheduleNextNotification(context);
    }

    /**
     * queue a Notification.
     */
    public static void queueNotification(Context context, Map<String, Object> notificationParams)
    {
        int resId = 0;
        // An explicit icon id wins over the class-name and icon-name lookup. Its value is parsed
        // from its string form, so both an Integer 42 and the string "42" give 42.
        if (notificationParams.containsKey(ICON_ID))
        {
            resId = Integer.valueOf(notificationParams.get(ICON_ID).toString());
        } 
        else {
            String className = (String)notificationParams.get(ICON_CLASS_NAME);
            String iconName = (String)notificationParams.get(ICON_NAME);
            try
            {
                // If the lookup throws, resId stays 0 and the notification is still stored.
                resId = ResourceIdUtil.getResourceId(className, iconName);
            } 
            catch(Exception e)
            {
                Log.d(TAG, "no resource in the classname "
                        + className + "with resource name" + iconName
                        + " found", e);
            }
        }

        String titleText = (String)notificationParams.get(TITLE_TEXT);
        String contentText = (String)notificationParams.get(CONTENT_TEXT);
        String text      = (String)notificationParams.get(TICKER_TEXT);
        long notificationTime = System.currentTimeMillis();
        // The time is given in seconds and stored in milliseconds, so 120 becomes 120000. Without
        // it the current time is used.
        if (notificationParams.containsKey(TIME_IN_SECONDS))
        {
            notificationTime = Long.valueOf(notificationParams.get(TIME_IN_SECONDS).toString()) * 1000;
        }

        // Without NOTIF_ID the id is 0, so every such request updates the same row 0.
        int notifId = 0;

        if (notificationParams.containsKey(NOTIF_ID))
        {
            notifId = Integer.valueOf(notificationParams.get(NOTIF_ID).toString());  
        }

        String userData = (String)notificationParams.get(USER_DATA);
        String soundUri = (String)notificationParams.get(SOUND_URI);
        String largeIconUri = (String)notificationParams.get(LARGE_ICON_URI);
        boolean clearAll = false;
        // Only Boolean or String values are read. "TRUE" parses to true, and a value of any other
        // type leaves clearAll false.
        if (notificationParams.containsKey(CLEAR_ALL))
        {
            Object value = notificationParams.get(CLEAR_ALL);
            if(value instanceof Boolean)
            {
            	clearAll = (Boolean)value;
            }
            else if (value instanceof String)
            {
            	clearAll = Boolean.parseBoolean((String)value);
            }
        }

        storeInDatabase(context, resId, titleText, contentText, text, notificationTime, notifId, userData, soundUri, largeIconUri, clearAll);

        // Runs after the store, so the row just written is in the database when scheduling
        // happens.
        SystemNotificationChannel.scheduleNextNotification(context);
    }

    public static void cancelAllScheduled(Context context)
    {
        SystemNotificationChannel.cancelAllScheduled(context);
    }

    public static void clear(Context context, int notificationId)
    {
        SystemNotificationChannel.clear(context, notificationId);
    }

    public static void clearAll(Context context)
    {
        SystemNotificationChannel.clearAll(context);
    }

    public static void clearScheduled(Context context, int notificationId)
    {
        SystemNotificationChannel.clearScheduled(context, notificationId);
    }

    private static void storeInDatabase(Context context, int resId, String title, String content, String text,
            long notificationTime, int notifId, String userData, String notificationSound, String largeIcon, boolean clearAll)
    {
        NotificationDatabase nDB = new NotificationDatabase(context);
        nDB.open();

        // Upsert keyed on notifId. _id is the table's primary key, so a second insert with the
        // same id would not add a row.
        Cursor c = nDB.getNotification(notifId);
        if ((c != null) && (c.getCount() >= 1))
        {
            // entry already exist so update
            nDB.updateNotification(notifId, title, content, text, notificationTime, resId, userData, notificationSound, largeIcon, clearAll);
        }
        else
        {
            // entry does not exist so insert
            Log.d(TAG, " inserting into database values: " + resId + "," + title + "," + content + "," + text + "," + 
                    notificationTime + "," + notifId + "," + notificationSound +  "," + largeIcon + "," + Boolean.toString(clearAll));
            nDB.insertNotification(notifId, title, content, text, notificationTime, resId, userData, notificationSound, largeIcon, clearAll);
        }

        // The cursor and the database are closed on both the update and the insert path.
        if (c != null)
        {
            c.close();
        }
        nDB.close();
    }

}
