/*
 * Checks the key-value storage the game uses. StorageManager's static setters and getters
 * round-trip strings, longs and booleans. Removing a key makes it read as the default and count as
 * expired. A Storage instance keeps a per-key time-to-live in seconds, with -1 meaning no expiry.
 * Every read takes a flag that turns the TTL check on or off, and values written by one Storage
 * are seen by the next.
 */
package com.meldelix.wordtilt.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.wordtilt.jni.managers.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's storage and its time-to-live rules. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void gameSetsGetsAndRemovesValues() {
        // A TTL of -1 stores the value with no expiry.
        StorageManager.setString("name", -1, "tilt");
        StorageManager.setLong("score", -1, 42);
        StorageManager.setBool("sound", -1, true);
        assertEquals("tilt", StorageManager.getString("name", "none", true));
        assertEquals(42, StorageManager.getLong("score", true));
        assertTrue(StorageManager.getBool("sound", true));

        StorageManager.removeData("score");
        // A removed long reads as 0 even without the TTL check, and its TTL counts as expired.
        assertEquals(0, StorageManager.getLong("score", false));
        assertTrue(StorageManager.isTTLExpired("score"));
    }

    @Test
    public void valuesExpireAfterTheirTimeToLive() throws InterruptedException {
        Storage storage = new Storage();
        storage.setString("forever", -1, "a");
        storage.setString("hour", 3600, "b");
        // With a 1 second TTL and the 1.1 second sleep below, these keys are past expiry while the
        // 3600 second key stays live.
        storage.setString("second", 1, "c");
        storage.setLong("long", 1, 7);
        storage.setBoolean("bool", 1, true);
        // wall-clock time, which Robolectric's clock does not move
        Thread.sleep(1100);

        assertFalse(storage.isTTLExpired("forever"));
        assertFalse(storage.isTTLExpired("hour"));
        assertTrue(storage.isTTLExpired("second"));
        // A key that was never set counts as expired.
        assertTrue(storage.isTTLExpired("missing"));
        assertEquals("none", storage.getStringValue("second", "none", true));
        assertEquals(0, storage.getLongValue("long", true));
        assertFalse(storage.getBooleanValue("bool", true));
        // without the check an expired value is still given
        assertEquals("c", storage.getStringValue("second", "none", false));
        assertEquals(7, storage.getLongValue("long", false));
        assertTrue(storage.getBooleanValue("bool", false));
        assertEquals("none", storage.getStringValue("missing", "none", false));
    }

    @Test
    public void valuesOutliveTheStorageThatSetThem() {
        new Storage().setString("name", 60, "tilt");
        // A fresh instance sees the value and its TTL, so the data is not held in the Storage
        // object that wrote it.
        Storage next = new Storage();
        assertEquals("tilt", next.getStringValue("name", "none", true));
        assertFalse(next.isTTLExpired("name"));
    }
}
