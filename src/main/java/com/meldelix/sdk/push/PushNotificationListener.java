/*
 * Callback invoked with each incoming push message.
 */
package com.meldelix.sdk.push;

/**
 * Receives each push message that arrives.
 */
public interface PushNotificationListener
{
    void onMessage(PushNotificationMessage message);
}
