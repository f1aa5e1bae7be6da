/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

public final class FacebookRequestError {
    /**
     * Only three categories here; the SDK's enum also has others, such as PERMISSION and
     * THROTTLING.
     */
    public enum Category {
        AUTHENTICATION_RETRY,
        AUTHENTICATION_REOPEN_SESSION,
        BAD_REQUEST
    }

    private final int mErrorCode;
    private final String mErrorMessage;
    private final Category mCategory;

    FacebookRequestError(int errorCode, String errorMessage, Category category) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
        mCategory = category;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public Category getCategory() {
        return mCategory;
    }

    @Override
    public String toString() {
        return "{errorCode: " + mErrorCode + ", errorMessage: " + mErrorMessage + "}";
    }
}
