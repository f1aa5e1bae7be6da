/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

public enum SessionDefaultAudience {
    NONE,
    ONLY_ME,
    FRIENDS,
    EVERYONE
}
