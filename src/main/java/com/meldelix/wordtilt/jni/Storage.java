/*
 * Stores strings, longs and booleans for the native game under string keys, each with a companion
 * expiry entry, and reads them back with an optional expiry check. Every write takes the write
 * lock and every read the read lock of the shared ReadWriteLockSharedPreferences, so a reader
 * never sees a value without its matching expiry. All three setters funnel into set, which picks
 * the typed put from the runtime class of the boxed value. The getters consult isExpired only when
 * asked to.
 */
package com.meldelix.wordtilt.jni;

import android.content.SharedPreferences;

import com.meldelix.wordtilt.WordTiltApplication;
import com.meldelix.wordtilt.util.ReadWriteLockSharedPreferences;

/**
 * The game's key-value store, kept in the application's preferences so that it outlives the
 * process. Each value carries a time to live in seconds, -1 for none; its expiry is stored beside
 * it as wall-clock milliseconds. The preferences' read and write locks keep a value and its expiry
 * together for the UI and engine threads.
 */
public class Storage {
    /**
     * Used both as the ttl input meaning no expiry and as the stored expiry value meaning the
     * same.
     */
    private static final long NEVER = -1;
    /**
     * Appended to a key to name its expiry entry, so "level" has its expiry under "level#expiry".
     */
    private static final String EXPIRY_SUFFIX = "#expiry";

    public void setString(String key, long ttl, String value) {
        set(key, ttl, value);
    }

    public void setLong(String key, long ttl, long value) {
        set(key, ttl, value);
    }

    public void setBoolean(String key, long ttl, boolean value) {
        set(key, ttl, value);
    }

    public void removeData(String key) {
        ReadWriteLockSharedPreferences preferences = preferences();
        preferences.getWriteLock().lock();
        try {
            // Removes the value and its expiry in one edit so that neither outlives the other.
            preferences.edit().remove(key).remove(key + EXPIRY_SUFFIX).apply();
        } finally {
            preferences.getWriteLock().unlock();
        }
    }

    /**
     * True for an expired key and for a missing one.
     */
    public boolean isTTLExpired(String key) {
        ReadWriteLockSharedPreferences preferences = preferences();
        preferences.getReadLock().lock();
        try {
            return isExpired(preferences, key);
        } finally {
            preferences.getReadLock().unlock();
        }
    }

    /**
     * A missing key, or an expired one when checkTTLExpired is set, gives the default. The long and
     * boolean getters default to 0 and false.
     */
    public String getStringValue(String key, String defaultValue, boolean checkTTLExpired) {
        ReadWriteLockSharedPreferences preferences = preferences();
        preferences.getReadLock().lock();
        try {
            // With checkTTLExpired false, an expired value is returned as it was stored.
            return (checkTTLExpired && isExpired(preferences, key)) ? defaultValue
                    : preferences.getString(key, defaultValue);
        } finally {
            preferences.getReadLock().unlock();
        }
    }

    public long getLongValue(String key, boolean checkTTLExpired) {
        ReadWriteLockSharedPreferences preferences = preferences();
        preferences.getReadLock().lock();
        try {
            return (checkTTLExpired && isExpired(preferences, key)) ? 0 : preferences.getLong(key, 0);
        } finally {
            preferences.getReadLock().unlock();
        }
    }

    public boolean getBooleanValue(String key, boolean checkTTLExpired) {
        ReadWriteLockSharedPreferences preferences = preferences();
        preferences.getReadLock().lock();
        try {
            // With the check on, a missing or expired key gives false; otherwise the result is the
            // stored boolean, or false when it is absent.
            return !(checkTTLExpired && isExpired(preferences, key)) && preferences.getBoolean(key, false);
        } finally {
            preferences.getReadLock().unlock();
        }
    }

    private void set(String key, long ttl, Object value) {
        ReadWriteLockSharedPreferences preferences = preferences();
        preferences.getWriteLock().lock();
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // Only set's three callers reach here, so the value is a String, Long or Boolean and
            // the last branch only ever sees a Boolean.
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                editor.putBoolean(key, (Boolean) value);
            }
            // The ttl is given in seconds and the expiry stored in milliseconds: ttl 60 at time
            // 1,000,000 stores 1,060,000. A ttl of 0 stores the current time, which isExpired
            // already treats as expired.
            editor.putLong(key + EXPIRY_SUFFIX, (ttl == NEVER) ? NEVER : System.currentTimeMillis() + ttl * 1000);
            editor.apply();
        } finally {
            preferences.getWriteLock().unlock();
        }
    }

    private static ReadWriteLockSharedPreferences preferences() {
        return WordTiltApplication.getInstance().getSharedPreferences();
    }

    private static boolean isExpired(SharedPreferences preferences, String key) {
        long expiry = preferences.getLong(key + EXPIRY_SUFFIX, NEVER);
        // Expiry is reached when now >= expiry, so at 1,060,000 the example above is expired. A
        // value with no expiry entry reads as NEVER and never expires, but a missing value always
        // counts as expired.
        return !preferences.contains(key) || (expiry != NEVER && System.currentTimeMillis() >= expiry);
    }
}
