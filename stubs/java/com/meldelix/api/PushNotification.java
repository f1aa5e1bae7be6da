/*
 * Stand-in for the maker's push backend client. No push backend is reachable here: it keeps the
 * registered devices (contacts), the permissions and the sent messages in memory, where a test may
 * read or fill them, and answers each listener at once on the calling thread.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushNotification {
    /** How removeFromContactList picks the contacts; the callers name no value. */
    public enum FilterType {
    }

    /** The app-level permission groups; the callers name no value. */
    public enum GroupType {
    }

    public interface PushNotificationResponseListener<T> {
        void onSuccess(T object);

        void onError(String error);
    }

    /** A registered device token and what was sent with it. */
    public static class Contact {
        public final String registrationId;
        public final String uniqueId;
        public final String senderId;
        public final String transport;
        public final String packageName;
        public final SNID snid;

        Contact(String registrationId, String uniqueId, String senderId, String transport, String packageName,
                SNID snid) {
            this.registrationId = registrationId;
            this.uniqueId = uniqueId;
            this.senderId = senderId;
            this.transport = transport;
            this.packageName = packageName;
            this.snid = snid;
        }
    }

    private static PushNotification sSharedInstance;

    /** The registered devices by token. */
    public final Map<String, Contact> contacts = new HashMap<String, Contact>();
    public final PushNotificationPermissions permissions = new PushNotificationPermissions();
    public final Map<GroupType, Boolean> appLevelPermissions = new HashMap<GroupType, Boolean>();
    /** Each sent payload, with "receiverZid" and "receiverSnid" added. */
    public final List<JSONObject> sent = new ArrayList<JSONObject>();

    private final Context mContext;
    private SNID mSnid;
    private String mPackageName;

    private PushNotification(Context context, SNID snid) {
        mContext = context.getApplicationContext();
        mSnid = snid;
        mPackageName = context.getPackageName();
    }

    /** The first call makes the instance; later calls return it as it is. */
    public static synchronized PushNotification getSharedInstance(Context context, SNID snid) {
        if (sSharedInstance == null) {
            sSharedInstance = new PushNotification(context, snid);
        }
        return sSharedInstance;
    }

    public synchronized void setSocialNetworkId(SNID snid) {
        mSnid = snid;
    }

    public synchronized void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public synchronized void addToContactList(String registrationId, String uniqueId, String senderId,
            String transport, PushNotificationResponseListener<Boolean> listener) {
        contacts.put(registrationId, new Contact(registrationId, uniqueId, senderId, transport, mPackageName, mSnid));
        listener.onSuccess(true);
    }

    /** Answers whether the token was registered. */
    public synchronized void removeFromContactList(String registrationId, FilterType filterType,
            PushNotificationResponseListener<Boolean> listener) {
        listener.onSuccess(contacts.remove(registrationId) != null);
    }

    public void getPermissionList(PushNotificationResponseListener<PushNotificationPermissions> listener) {
        listener.onSuccess(permissions);
    }

    /** Sets the permission for the game of the signed-in session and answers with what it set. */
    public void setMessageLevelPermission(int messageType, boolean isSubscribed,
            PushNotificationResponseListener<JSONObject> listener) {
        UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnid);
        if (session == null) {
            listener.onError("no session for " + mSnid);
            return;
        }
        permissions.setSubscribed(session.mAppId, messageType, isSubscribed);
        try {
            listener.onSuccess(new JSONObject().put("app_id", session.mAppId).put("messageType", messageType)
                    .put("subscribed", isSubscribed));
        } catch (JSONException e) {
            listener.onError(e.getMessage());
        }
    }

    public synchronized void setAppLevelPermission(GroupType groupType, boolean status,
            PushNotificationResponseListener<Boolean> listener) {
        appLevelPermissions.put(groupType, status);
        listener.onSuccess(true);
    }

    /** Keeps the payload and answers with its number among the sent messages. */
    public synchronized void send(int messageType, String receiverZid, SNID receiverSnid, JSONObject payload,
            PushNotificationResponseListener<String> listener) {
        if (payload == null) {
            listener.onError("no payload");
            return;
        }
        try {
            sent.add(new JSONObject(payload.toString()).put("receiverZid", receiverZid)
                    .put("receiverSnid", String.valueOf(receiverSnid)));
            listener.onSuccess(String.valueOf(sent.size()));
        } catch (JSONException e) {
            listener.onError(e.getMessage());
        }
    }
}
