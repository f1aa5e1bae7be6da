/*
 * Callback pair for a finished request: success gets the code and headers, error gets a code and a
 * message.
 */
package com.meldelix.core.net.request;

import org.apache.http.Header;

/**
 * Receives the outcome of a request, parameterized on the response type.
 */
public interface ResponseListener<T> {

    void onSuccess(int code, Header[] headers, T response);

    void onError(int code, String message, T response);
}
