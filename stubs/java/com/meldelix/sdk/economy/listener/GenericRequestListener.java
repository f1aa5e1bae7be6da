/*
 * Stand-in for the maker's economy SDK: the listener of an economy request.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

public interface GenericRequestListener {
    void onSuccess();

    void onError(EconomyErrorCode errorCode, String message);
}
