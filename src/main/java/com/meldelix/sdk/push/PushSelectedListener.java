/*
 * Single-method callback fired when the user picks a push notification.
 */
package com.meldelix.sdk.push;

/**
 * Receives the extra app data of a selected push notification.
 */
public interface PushSelectedListener
{
    void onNotificationSelected(String extraAppData);
}
