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
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordTiltInstallReferrerReceiverTest {
    @Test
    public void referrerBroadcastReachesTheTracker() {
        Context application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(application.getPackageName()).putExtra("referrer", "utm_source=friend"));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> tracked = ShadowLog.getLogsForTag("MobileAppTracker");
        assertEquals("referrer utm_source=friend", tracked.get(tracked.size() - 1).msg);
    }
}
