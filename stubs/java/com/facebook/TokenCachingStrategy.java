/*
 * Stand-in for the Facebook SDK 3.x (com.facebook), which cannot be had here: the members the app
 * calls, over an in-memory graph (Graph) that sessions open against with locally made tokens.
 */
package com.facebook;

import android.os.Bundle;

/** Where a session keeps its token between runs; the app hands one to the session. */
public abstract class TokenCachingStrategy {
    /** The cached values; an empty bundle when nothing is cached. */
    public abstract Bundle load();

    public abstract void save(Bundle bundle);

    public abstract void clear();
}
