/*
 * Sends the install-referrer broadcast addressed to the app's own package and checks that the
 * referrer text reaches the install tracker, read back as the last MobileAppTracker log message.
 */
package com.meldelix.wordtilt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordTiltInstallReferrerReceiverTest {
    @Test
    public void referrerBroadcastReachesTheTracker() {
        Context application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(application.getPackageName()).putExtra("referrer", "utm_source=friend"));
        // The broadcast is delivered through the main looper, so its queued work must run before
        // the log is read, or the receiver has not fired yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("referrer utm_source=friend", Logs.last("MobileAppTracker"));
    }
}
