/*
 * Static facade that forwards every read, write and TTL query to one shared Storage instance, so
 * native code can reach storage without holding an object.
 */
package com.meldelix.wordtilt.jni.managers;

import com.meldelix.wordtilt.jni.Storage;

import javax.annotation.Nullable;

public class StorageManager {
    
    @Nullable
    private static Storage sStorage = new Storage();

    /**
     * The ttl and checkTTLExpired arguments are passed through unchanged; how they are used is up
     * to Storage.
     */
    public static void setString(String key, long ttl, String value) {
        sStorage.setString(key, ttl, value);
    }

    public static void setLong(String key, long ttl, long value) {
        sStorage.setLong(key, ttl, value);
    }

    /**
     * Maps to Storage's setBoolean.
     */
    public static void setBool(String key, long ttl, boolean value) {
        sStorage.setBoolean(key, ttl, value);
    }

    public static void removeData(String key) {
        sStorage.removeData(key);
    }

    public static boolean isTTLExpired(String key) {
        return sStorage.isTTLExpired(key);
    }

    public static String getString(String key, String defaultValue, boolean checkTTLExpired) {
        return sStorage.getStringValue(key, defaultValue, checkTTLExpired);
    }

    /**
     * Unlike getString, this takes no default, so the value for a missing key comes from Storage.
     */
    public static long getLong(String key, boolean checkTTLExpired) {
        return sStorage.getLongValue(key, checkTTLExpired);
    }

    public static boolean getBool(String key, boolean checkTTLExpired) {
        return sStorage.getBooleanValue(key, checkTTLExpired);
    }
}
