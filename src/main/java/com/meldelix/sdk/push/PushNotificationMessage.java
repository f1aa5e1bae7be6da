/*
 * Holds a push message and converts it to and from a JSON payload. parse reads only the text, the
 * type and the user data, while format writes those plus the sandbox flag. The sender id and the
 * collapse key are only set, never written to JSON. parse does not read the sandbox flag, so
 * formatting and then parsing a message resets it to false.
 */
package com.meldelix.sdk.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message: its text, its type and the app's user data, read from and written to the JSON
 * payload that the push service carries.
 */
public class PushNotificationMessage
{
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_MESSAGE_TYPE = "messageType";
    private static final String KEY_USER_DATA = "userData";
    private static final String KEY_USE_SANDBOX = "useSandbox";

    private String mMessage;
    private int mMessageType;
    private String mUserData;
    private String mFromSenderId;
    private String mCollapseKey;
    private boolean mUseSandbox;

    /**
     * Missing keys give a null message or user data and type 0. User data given as a JSON object
     * is kept as its text.
     */
    public static PushNotificationMessage parse(JSONObject payload)
    {
        PushNotificationMessage message = new PushNotificationMessage();
        message.mMessage = payload.optString(KEY_MESSAGE, null);
        // optInt gives 0 for a missing or non-numeric type.
        message.mMessageType = payload.optInt(KEY_MESSAGE_TYPE);
        message.mUserData = payload.optString(KEY_USER_DATA, null);
        return message;
    }

    public static JSONObject format(PushNotificationMessage message)
    {
        try
        {
            JSONObject payload = new JSONObject();
            // put with a null value removes the key, so a null message or user data is left out of
            // the payload.
            payload.put(KEY_MESSAGE, message.mMessage);
            payload.put(KEY_MESSAGE_TYPE, message.mMessageType);
            payload.put(KEY_USER_DATA, message.mUserData);
            payload.put(KEY_USE_SANDBOX, message.mUseSandbox);
            return payload;
        }
        catch (JSONException e)
        {
            // The exception is rethrown unchecked, so callers of format need not catch
            // JSONException.
            throw new IllegalArgumentException(e);
        }
    }

    public String getMessage()
    {
        return mMessage;
    }

    public int getMessageType()
    {
        return mMessageType;
    }

    public String getUserData()
    {
        return mUserData;
    }

    public void setFromSenderId(String fromSenderId)
    {
        mFromSenderId = fromSenderId;
    }

    public void setCollapseKey(String collapseKey)
    {
        mCollapseKey = collapseKey;
    }

    public void setUseSandbox(boolean useSandbox)
    {
        mUseSandbox = useSandbox;
    }
}
