package com.meldelix.sdk.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.meldelix.api.PushNotification;
import com.meldelix.api.PushNotification.FilterType;
import com.meldelix.api.PushNotification.GroupType;
import com.meldelix.api.PushNotification.PushNotificationResponseListener;
import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.UuidManager;
import com.meldelix.sdk.push.c2dm.C2DMConstants;
import com.meldelix.sdk.push.c2dm.C2DMRegistration;
import com.meldelix.sdk.push.c2dm.C2DMService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single shared instance. The app and the did... callbacks both reach it through INSTANCE, so its
 * fields hold push state for the whole process.
 */
public enum PushNotificationManager
{
    INSTANCE;

    public static final String TAG = PushNotificationManager.class.getSimpleName();

    /**
     * Changing the file name or the key loses the saved token, so the next registerToken sends it
     * again.
     */
    private final String PREFERENCE = "com.meldelix.sdk.push";
    private final String PREF_KEY_SAVED_TOKEN = "smac_c2dm_reg_id";

    private Context mContext;
    private SNID mSnid;
    private String mUniqueId;
    private String mSenderId;
    private PushResponseListener<String> mRegisterResponseListener;
    private PushNotificationListener mNotificationListener;
    private PushSelectedListener mSelectedListener;
    private PushNotification mClient = null;
    private boolean mIsInitialized = false;

    /**
     * Holds messages received while no notification listener is set. It is guarded by its own lock
     * and has no size limit.
     */
    private final List<PushNotificationMessage> mQueuedNotifications = new ArrayList<PushNotificationMessage>();

    PushNotificationManager()
    {
    }

    /**
     * Initialize the Push Notification Manager.
     *
     * @param context is a reference to the current context (Activity or
     *            Application).
     * @param uniqueId is a string that uniquely identifies the device. A zuuid
     *            is a good choice.
     * @param applicationId is ignored.
     *
     * @deprecated Use {@link #init(Context, SNID, String)}.
     */
    @Deprecated
    public void init(Context context, SNID socialNetworkId, String uniqueId, String applicationId)
    {
        // Only context and uniqueId are checked; a null socialNetworkId is passed on as is.
        if (context == null || uniqueId == null)
        {
            throw new IllegalArgumentException( "context and uniqueId cannot be null");
        }

        // To avoid leaks, always work with the ApplicationContext
        mContext = context.getApplicationContext();

        // Set off our tracker variables
        mSnid = socialNetworkId;
        mUniqueId = uniqueId;
        // Every init drops the registration and selected listeners and clears mSenderId, so
        // register them again after init. The notification listener and queued messages are kept.
        mRegisterResponseListener = null;
        mSelectedListener = null;

        // Check for initialization.
        UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnid);
        mSenderId = null;
        if (session != null)
        {
            // Initialize our push client.
            if (mClient == null)
            {
                // The client is created once and then reused, with its social network id updated
                // on later calls.
                mClient = PushNotification.getSharedInstance(mContext, socialNetworkId);
            }
            else
            {
                mClient.setSocialNetworkId(socialNetworkId);
            }

            // mIsInitialized turns true only when a session exists for mSnid, and nothing here
            // sets it back. A later init without a session keeps the earlier initialized state
            // while still replacing mSnid and mUniqueId.
            mIsInitialized = true;
        }
    }

    /**
     * Initialize the Push Notification Manager.
     *
     * @param context is a reference to the current context (Activity or
     *            Application).
     * @param uniqueId is a string that uniquely identifies the device. A zuuid
     *            is a good choice.
     */
    public void init(Context context, SNID socialNetworkId, String uniqueId)
    {
        this.init(context, socialNetworkId, uniqueId, null);
    }

    /**
     * Initialize the Push Notification Manager.
     *
     * @param context is a reference to the current context (Activity or
     *            Application).
     */
    public void init(Context context, SNID socialNetworkId)
    {
        // The device UUID from UuidManager serves as uniqueId.
        this.init(context, socialNetworkId, UuidManager.getUuid(context), null);
    }

    /**
     * Get the socialnetwork associated with push
     *
     * @return the snid associated with push
     */
    public SNID getSnid()
    {
        // Logs when uninitialized, but still returns the stored value, which may be null.
        if (!mIsInitialized)
        {
            Log.e(TAG, "Cannot return SNID, push manager is uninitialized");
        }
        return mSnid;
    }

    /**
     * Register your application with Google Cloud Messaging or Android Cloud to Device
     * Messaging service. When the registration completes the registered listener is
     * invoked to allow for any additional processing that may be required within the
     * application.
     *
     * @param senderId is the GCM or C2DM sender ID.
     * @param forceRegister is a boolean flag that allows the application to register
     *            for Push even if it is already registered.
     * @param listener is the listener that will be invoked when the registration
     *            process completes.
     */
    public void registerForPushNotifications(String senderId, boolean forceRegister,
            PushResponseListener<String> listener)
    {
        // An empty senderId is only logged, and the call goes on with it. When uninitialized,
        // nothing happens and the listener is never called.
        if (TextUtils.isEmpty(senderId))
        {
            Log.e(TAG, "register: C2DM or GCM sender ID must be specified");
        }

        // Check for initialization.
        if (mIsInitialized)
        {
            // Get the registration ID.
            mSenderId = senderId;
            // The listener stays set after this call, so later results or errors delivered through
            // didRegisterForPushNotifications and didReceiveRegistrationError reach it too.
            mRegisterResponseListener = listener;
            String registrationId = C2DMRegistration.getRegistrationId(mContext);

            // Register a new one, if necessary.
            if (forceRegister || TextUtils.isEmpty(registrationId))
            {
                // A forced or first registration is asynchronous, and its outcome arrives later
                // through the did... callbacks. With a stored ID, the listener is called at once,
                // on this thread.
                C2DMRegistration.resetBackoff(mContext);
                C2DMRegistration.register(mContext, senderId);
            }
            else
            {
                // Call our private registration method with the saved token.
                Log.d(TAG, "Using previously saved C2DM registration ID: " + registrationId);
                didRegisterForPushNotifications(registrationId);
            }
        }
    }

    /**
     * After registering the application for push notifications and receiving a
     * registration ID, register the retrieved token with the push service. Note that this
     * call can be made at a later time, but it must be called for the token to
     * be registered.
     *
     * @param listener is the listener called to continue processing.
     */
    public void registerToken(boolean forceRegister, PushResponseListener<Boolean> listener)
    {
        this.registerToken(null, C2DMRegistration.getRegistrationId(mContext), forceRegister, listener);
    }

    /**
     * After registering the application for push notifications and receiving a
     * registration ID, register the retrieved token with the push service. Note that this
     * call can be made at a later time, but it must be called for the token to
     * be registered.
     *
     * @param registrationId is the registration ID retrieved from GCM/C2DM.
     * @param listener is the listener called to continue processing.
     */
    public void registerToken(String registrationId, boolean forceRegister,
            PushResponseListener<Boolean> listener)
    {
        this.registerToken(null, registrationId, forceRegister, listener);
    }

    /**
     * After registering the application for push notifications and receiving a
     * registration ID, register the retrieved token with the push service. Note that this
     * call can be made at a later time, but it must be called for the token to
     * be registered.
     *
     * @param packageName is a string that the applications backend uses to identify the
     *            application from which the message is coming from.
     * @param registrationId is the registration ID retrieved from GCM/C2DM.
     * @param listener is the listener called to continue processing.
     */
    public void registerToken(String packageName, final String registrationId,
            boolean forceRegister, final PushResponseListener<Boolean> listener)
    {
        // Check our arguments.
        if (TextUtils.isEmpty(registrationId))
        {
            // An empty registrationId is only logged; it is still compared and may be sent. When
            // uninitialized, the listener is never called.
            Log.e(TAG, "registerToken: registrationId must be specified");
        }

        // Check for initialization.
        if (mIsInitialized)
        {
            // Check our locally saved token to see if we even need to
            // send it.
            String savedToken = getSavedToken();

            // Check for same token.
            if (TextUtils.isEmpty(savedToken) || forceRegister
                    || !savedToken.equals(registrationId))
            {
                // A null packageName leaves the client's current package name in place. mSenderId
                // is null unless registerForPushNotifications ran after the last init.
                if (null != packageName)
                {
                    mClient.setPackageName(packageName);
                }
                // Register the token with the push service.
                mClient.addToContactList(
                        registrationId,
                        mUniqueId,
                        mSenderId,
                        C2DMConstants.getActiveTransport().getName(),
                        new PushNotificationResponseListener<Boolean>()
                        {
                            @Override
                            public void onSuccess(Boolean object)
                            {
                                // Remember the token that we just
                                // submitted so that we
                                // don't do it again.
                                if (object)
                                {
                                    // The token is saved only when the service answers true. A
                                    // false answer or an error leaves the old value, so the next
                                    // call sends again.
                                    setSavedToken(registrationId);
                                }

                                // Invoke the listener.
                                if (listener != null)
                                {
                                    listener.onSuccess(object);
                                }
                            }

                            @Override
                            public void onError(String error)
                            {
                                if (listener != null)
                                {
                                    listener.onError(error);
                                }
                            }
                        });
            }
            else
            {
                // Log the token because we are not resending it.
                Log.d(TAG, "Registration ID was previously sent to Example Games");
                // A matching saved token skips the network call and reports success with true.
                if (listener != null)
                {
                    listener.onSuccess(true);
                }
            }
        }
    }

    /**
     * Get the registration ID (also known as a device token) that has been
     * implicitly retrieved from GCM/C2DM during the registration process.
     */
    public String getRegistrationId()
    {
        // Returns an empty string, not null, when uninitialized.
        return (mIsInitialized) ? C2DMRegistration.getRegistrationId(mContext) : "";
    }

    /**
     * Register a notification listener to receive notifications that arrive for
     * Push Notifications. Notifications received while no listener was
     * registered are delivered to the new listener.
     *
     * @param listener is a push notification listener interface.
     */
    public void registerNotificationListener(PushNotificationListener listener)
    {
        // Queued messages go to the new listener in arrival order and are removed as they are
        // delivered; null entries are dropped. Passing null only stops delivery and leaves the
        // queue intact.
        mNotificationListener = listener;

        // Check for any messages that may have been queued while
        // the notification listener was absent.
        if (mNotificationListener != null)
        {
            synchronized (mQueuedNotifications)
            {
                Iterator<PushNotificationMessage> iter = mQueuedNotifications.iterator();
                while (iter.hasNext())
                {
                    PushNotificationMessage message = iter.next();
                    Log.d(TAG, "Notifying new listener of queued messages");
                    if (null != message)
                    {
                        mNotificationListener.onMessage(message);
                    }
                    iter.remove();
                }
            }
        }
    }

    /**
     * Register a notification selected listener that will receive the extraAppData that
     * was passed into getNotificationSelectedPendingIntent
     * @param listener
     */
    public void registerSelectedListener(PushSelectedListener listener)
    {
        // Ignored when uninitialized, so init must come first.
        if (mIsInitialized)
        {
            mSelectedListener = listener;
        }
    }

    /**
     * Send a notification through the push relay service.
     *
     * @param useSandbox is a flag indicating whether the message should be sent
     *            to the production or sandbox servers.
     * @param receiverZid is an optional value used for routing.
     * @param receiverSnid is the social namespace the notification is going to.
     * @param message is the message to be sent to the receiver.
     * @param listener is a response listener to handle the success or failure of
     *            the notify request.
     *
     * @deprecated Use method without the "useSandbox" argument.
     */
    @Deprecated
    public void sendNotification(boolean useSandbox, String receiverZid, SNID receiverSnid,
            PushNotificationMessage message, PushResponseListener<String> listener)
    {
        // message must be non-null; the sandbox flag is stored on it before the normal send.
        message.setUseSandbox(useSandbox);
        sendNotification(receiverZid, receiverSnid, message, listener);
    }

    /**
     * Send a notification through the push relay service.
     *
     * @param receiverZid is an optional value used for routing.
     * @param receiverSnid is the social namespace the notification is going to.
     * @param message is the message to be sent to the receiver.
     * @param listener is a response listener to handle the success or failure of
     *            the notify request.
     */
    public void sendNotification(String receiverZid, SNID receiverSnid, PushNotificationMessage message,
            PushResponseListener<String> listener)
    {
        // Check for initialization.
        if (mIsInitialized)
        {

            // Check our message formatting.
            JSONObject jsonPayload = null;
            try
            {
                jsonPayload = PushNotificationMessage.format(message);
            }
            catch (Exception e)
            {
                // A formatting error is reported to the listener, if any, and nothing is sent.
                Log.e(TAG, e.getMessage());

                if (listener != null)
                {
                    listener.onError(e.getMessage());
                }
                return;
            }

            // Send the push notification to the push service for further
            // processing.
            mClient.send(message.getMessageType(), receiverZid, receiverSnid, jsonPayload,
                    new PushNotificationResponseListener<String>()
                    {
                        @Override
                        public void onSuccess(String object)
                        {
                            if (listener != null)
                            {
                                listener.onSuccess(object);
                            }
                        }

                        @Override
                        public void onError(String error)
                        {
                            if (listener != null)
                            {
                                listener.onError(error);
                            }
                        }
                    });
        }
    }

    /**
     * Get the message types the user is subscribed to.
     *
     * @param listener is a response listener to handle the success or failure
     *            of the request.
     */
    public void getSubscribedMessageTypes(
            final PushResponseListener<PushNotificationPermissions> listener)
    {
        // Check for initialization.
        if (mIsInitialized)
        {
            // Like the other request methods here, this does nothing when uninitialized, and the
            // listener is never called. Results pass through unchanged.
            mClient.getPermissionList(new PushNotificationResponseListener<PushNotificationPermissions>()
            {
                @Override
                public void onSuccess(PushNotificationPermissions object)
                {
                    if (listener != null)
                    {
                        listener.onSuccess(object);
                    }
                }

                @Override
                public void onError(String error)
                {
                    if (listener != null)
                    {
                        listener.onError(error);
                    }
                }
            });
        }
    }

    /**
     * Unlike the plain mIsInitialized checks elsewhere, this logs an error when uninitialized.
     */
    private boolean isInitialized()
    {
        if (!mIsInitialized)
        {
            Log.e(TAG, "Request not possible, push manager is not initialized");
        }
        return mIsInitialized;
    }

    /**
     * Determines if notification of an event is enabled for a game.
     *
     * @param eventId is the number associated with the event.
     * @param listener is a response listener to handle the success or failure of the
     *            request. The payload to the onSuccess method will return a true if the
     *            event is enabled and a false if it is not.
     */
    public void getGamePermission(final int eventId, final PushResponseListener<Boolean> listener)
    {
        if (isInitialized())
        {
            // Get the current list of subscribed events.
            getSubscribedMessageTypes(new PushResponseListener<PushNotificationPermissions>()
            {

                @Override
                public void onSuccess(PushNotificationPermissions object)
                {
                    // Stays false when there is no initialized UserSessionManager or no session
                    // for mSnid. It also stays false when the event is missing or unsubscribed for
                    // the session's app id.
                    boolean isEnabled = false;
                    UserSessionManager usm = UserSessionManager.getInitializedInstance();
                    UserSession userSession = null;
                    if (null != usm)
                    {
                        userSession = usm.getSession(mSnid);
                    }
                    if (userSession != null)
                    {
                        Map<Integer, Boolean> subscriptions = object
                                .getSubscribedMessageTypesForGame(userSession.mAppId);

                        // eventId is boxed to Integer to match the map's keys.
                        if (subscriptions.keySet().contains(eventId)
                                && subscriptions.get(eventId))
                        {
                            isEnabled = true;
                        }
                    }
                    if (listener != null)
                    {
                        listener.onSuccess(isEnabled);
                    }
                }

                @Override
                public void onError(String error)
                {
                    if (listener != null)
                    {
                        listener.onError(error);
                    }
                }
            });
        }
    }

    /**
     * Subscribe or unsubscribe to an event.
     *
     * @param eventId is the number associated with the event.
     * @param isSubscribed is a boolean value indicating whether we should
     *            subscribe the user to this event or not.
     * @param listener is a response listener to handle the success or failure
     *            of the request.
     */
    public void setEventSubscription(int eventId, boolean isSubscribed,
            final PushResponseListener<JSONObject> listener)
    {
        // Check for initialization.
        if (mIsInitialized)
        {
            mClient.setMessageLevelPermission(eventId, isSubscribed,
                    new PushNotificationResponseListener<JSONObject>()
                    {
                        @Override
                        public void onSuccess(JSONObject object)
                        {
                            if (listener != null)
                            {
                                listener.onSuccess(object);
                            }
                        }

                        @Override
                        public void onError(String error)
                        {
                            if (listener != null)
                            {
                                listener.onError(error);
                            }
                        }
                    });
        }
    }

    /**
     * Passes the client's result straight to the listener, which may be null, and does nothing
     * when uninitialized.
     */
    public void setAppLevelPermission(GroupType groupId, boolean status,
            final PushResponseListener<Boolean> listener)
    {
        // initialization.
        if (mIsInitialized)
        {
            mClient.setAppLevelPermission(groupId, status,
                    new PushNotificationResponseListener<Boolean>()
                    {
                        @Override
                        public void onSuccess(Boolean object)
                        {
                            if (listener != null)
                            {
                                listener.onSuccess(object);
                            }
                        }

                        @Override
                        public void onError(String error)
                        {
                            if (listener != null)
                            {
                                listener.onError(error);
                            }
                        }
                    });
        }
    }

    public void removeFromContactList(String registrationId, FilterType filterType,
            final PushResponseListener<Boolean> listener)
    {
        // Check for initialization.
        if (mIsInitialized)
        {
            mClient.removeFromContactList(registrationId, filterType,
                    new PushNotificationResponseListener<Boolean>()
                    {
                        @Override
                        public void onSuccess(Boolean object)
                        {
                            if (listener != null)
                            {
                                listener.onSuccess(object);
                            }
                        }

                        @Override
                        public void onError(String error)
                        {
                            if (listener != null)
                            {
                                listener.onError(error);
                            }
                        }
                    });
        }
    }

    /**
     * Get a new intent that will be fired when a notification is selected.
     *
     * Create a pending intent using getNotificationSelectedPendingIntent
     *
     * @param context the context in which the intent should be started
     * @param extraAppData optional data to deliver when the intent is doled out as a part of the pending intent.
     *
     */
    public Intent getNotificationSelectedIntent(Context context, Object extraAppData)
    {
        return C2DMService.getNotificationSelectedIntent(context, extraAppData);
    }

    /**
     * call getNotificationSelectedIntent first to create the intent.
     *
     * @param context
     * @param intentFromGetNotificationSelectedIntent
     * @return a pending intent to be used in a notification
     */
    public PendingIntent getNotificationSelectedPendingIntent(Context context,
            Intent intentFromGetNotificationSelectedIntent)
    {
        return C2DMService.getNotificationSelectedPendingIntent(context, intentFromGetNotificationSelectedIntent);
    }

    // ***********************************************************
    // Listener methods.
    // ***********************************************************
    public void didRegisterForPushNotifications(String registrationId)
    {
        // Invoke the initial registration response listener.
        if (mRegisterResponseListener != null)
        {
            // Does nothing when no registration listener is set, for example after init cleared
            // it.
            mRegisterResponseListener.onSuccess(registrationId);
        }
    }

    public void didUnregister(Context context)
    {
        // Nothing to do after unregistering.
    }

    public void didReceiveRegistrationError(Context context, String error)
    {
        // Notify the listener that an error has occurred.
        if (mRegisterResponseListener != null)
        {
            mRegisterResponseListener.onError(error);
        }
    }

    /**
     * The message is formatted for the log even when no listener exists, so message must be
     * non-null.
     */
    public void didReceiveMessage(Context context, PushNotificationMessage message)
    {
        Log.d(TAG, "PushNotificationManager received notification message "
                + PushNotificationMessage.format(message));
        if (mNotificationListener != null)
        {
            Log.d(TAG, "PushNotificationManager invoking listener for " + message.getMessage());
            mNotificationListener.onMessage(message);
        }
        else
        {
            // Attempt to queue the notification if it arrives before
            // the app has had a chance to register an Listener to receive
            // these callbacks.
            synchronized (mQueuedNotifications)
            {
                // A listener registered meanwhile gets it here, or finds it queued when it drains.
                if (mNotificationListener != null)
                {
                    mNotificationListener.onMessage(message);
                    return;
                }
                Log.d(TAG, "Queueing received notification for message type "
                        + message.getMessageType());
                // With no listener, messages accumulate without limit until
                // registerNotificationListener drains them.
                mQueuedNotifications.add(message);
            }
        }
    }

    public void didSelectNotification(String extraAppData)
    {
        if (null != mSelectedListener)
        {
            // Does nothing until registerSelectedListener has stored a listener, which in turn
            // needs init first.
            mSelectedListener.onNotificationSelected(extraAppData);
        }
    }

    // ***********************************************************
    // Helper methods.
    // ***********************************************************
    private void setSavedToken(String token)
    {
        if (mIsInitialized)
        {
            SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            Editor editor = settings.edit();
            editor.putString(PREF_KEY_SAVED_TOKEN, token);
            // commit writes synchronously on the calling thread; no token is saved while
            // uninitialized.
            editor.commit();
        }
    }

    private String getSavedToken()
    {
        // A missing key and an uninitialized manager both give "", which registerToken treats as a
        // token never sent.
        return (mIsInitialized) ? mContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(PREF_KEY_SAVED_TOKEN, "")
                : "";
    }
}
