/*
 * Turns an incoming push message into a local notification request: handlePushNotificationMessage
 * builds a parameter map (icon, app-name title, message text, notification id, and an optional
 * sound and large icon taken from the message's JSON user data) and passes it to
 * NotificationCenter.queueNotification. The message type serves both as the notification id and as
 * an event type written into the user data. Any exception is logged and swallowed, so no failure
 * leaves this callback.
 */
package com.meldelix.wordtilt.push;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.notifications.NotificationCenter;
import com.meldelix.sdk.push.PushNotificationMessage;
import com.meldelix.sdk.push.c2dm.C2DMService;
import com.meldelix.wordsontour.R;
import com.meldelix.wordtilt.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends C2DMService {
    
    /**
     * Key under which the notification id is written into the user-data JSON before it is attached
     * to the notification.
     */
    public static final String PUSH_NOTIF_DATA_EVENT_TYPE_KEY = "et";
    private static final String TAG = PushService.class.getSimpleName();

    @Override
    protected void handlePushNotificationMessage(Context context, PushNotificationMessage message) {
        try {
            if (context != null && message != null) {
                String msg = message.getMessage();
    
                Map<String, Object> notifParams = new HashMap<String, Object>();
                notifParams.put("iconClassName", "com.meldelix.wordsontour.R$drawable");
                notifParams.put("iconName", "notification_icon");
                notifParams.put("titleText", context.getResources().getString(R.string.app_name));
                notifParams.put("contentText", msg);
                notifParams.put("tickerText", msg);
                int notifId = message.getMessageType();
                // Type 0 is mapped to id 1, so types 0 and 1 share a notification id and event
                // type; for example getMessageType() returning 0 gives notifId 1 and "et":1 in the
                // user data.
                if (notifId == 0) {
                    notifId = 1;
                }
                notifParams.put("notifId", notifId);
                String userData = message.getUserData();
                if (!TextUtils.isEmpty(userData)) {
                    try {
                        JSONObject jsonObj = new JSONObject(userData);
                        // Any "et" value already in the payload is overwritten by the notification
                        // id.
                        jsonObj.put(PUSH_NOTIF_DATA_EVENT_TYPE_KEY, notifId);
                        userData = jsonObj.toString();
                        if (jsonObj.has("soundUri")) {
                            notifParams.put("soundUri", jsonObj.getString("soundUri"));
                        }
                        if (jsonObj.has("largeIconUri")) {
                            notifParams.put("largeIconUri", jsonObj.getString("largeIconUri"));
                        }
                    } catch (JSONException exp) {
                        Log.e(TAG, "Could not parse userData=" + userData, exp);
                    }
                    
                    notifParams.put("userData", userData);
                }
                
                notifParams.put("clearAll", true);
                
                Log.d(TAG, "about to surface local notif message="+msg+", notifId="+notifId+", userData="+userData);
                NotificationCenter.queueNotification(context, notifParams);
            }
        } catch (Exception exp) {
            Log.e(TAG, "Could not post local notif", exp);
        }
    }

}
