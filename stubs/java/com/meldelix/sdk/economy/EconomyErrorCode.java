/*
 * Stand-in for the maker's economy SDK: its error codes.
 */
package com.meldelix.sdk.economy;

public enum EconomyErrorCode {
    UnknownError(0),
    FailedToRestore(1),
    InvalidItemSKU(2),
    BillingNotSupported(3);

    private final int mErrorCode;

    EconomyErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
