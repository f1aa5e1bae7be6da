/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

/** A dialog or login the user closed without going through with it. */
public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
