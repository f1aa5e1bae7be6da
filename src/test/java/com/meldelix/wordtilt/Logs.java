/*
 * Reads Robolectric's ShadowLog for one tag back as plain strings, for tests that check what the
 * code under test logged. messages copies the items in log order, and last and find are built on
 * it. await polls find while running the main looper, for messages written from other threads.
 */
package com.meldelix.wordtilt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the stand-ins logged under a tag (the engine's calls under "cocos2dcpp"), for the tests. */
public final class Logs {
    private Logs() {
    }

    /** The messages logged under the tag, oldest first. */
    public static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        // This holds everything logged under the tag since ShadowLog was last cleared, including
        // messages from earlier steps in the same test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The last message logged under the tag. */
    public static String last(String tag) {
        List<String> messages = messages(tag);
        // An empty list makes this index -1 and throws, so callers must know something was logged.
        return messages.get(messages.size() - 1);
    }

    /** The first message logged under the tag that starts so, or null. */
    public static String find(String tag, String start) {
        for (String message : messages(tag)) {
            if (message.startsWith(start)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Waits up to 10 seconds, running the main looper between looks, for a message under the tag that
     * starts so (other threads, such as the engine's, log it), and returns it.
     */
    public static String await(String tag, String start) throws InterruptedException {
        // The deadline is wall-clock time, because the main looper's fake clock does not advance
        // while idling.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String message = find(tag, start);
            if (message != null) {
                return message;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop never runs past the deadline. Its message lists
                // everything under the tag, to show what did arrive.
                fail("nothing under " + tag + " started with " + start + ", only " + messages(tag));
            }
            // The real sleep lets the logging threads make progress between looks.
            Thread.sleep(10);
        }
    }
}
