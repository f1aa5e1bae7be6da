/*
 * Callback for a push request: a typed result or an error text.
 */
package com.meldelix.sdk.push;

/**
 * Answers a push request with its result or an error description.
 */
public interface PushResponseListener<T>
{
    void onSuccess(T object);

    void onError(String error);
}
