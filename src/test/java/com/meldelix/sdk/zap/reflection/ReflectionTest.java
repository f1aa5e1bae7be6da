/*
 * Checks that when the ad SDK class is missing from the test classpath, ReflectionClass.load gives
 * null and each proxy handle returns a default instead of throwing: init gives false, the version
 * is "none", the ad id is 0 and there is no view.
 */
package com.meldelix.sdk.zap.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.meldelix.sdk.mobileads.MillennialProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {
    @Test
    public void absentClassGivesHandlesThatAnswerDefaults() {
        // A class name that fails to load yields null rather than an exception. The proxy defaults
        // below build on this.
        assertNull(ReflectionClass.load("com.millennialmedia.android.MMSDK"));
        assertFalse(MillennialProxy.MillennialSdkProxy.init(RuntimeEnvironment.getApplication()));
        assertEquals("none", MillennialProxy.MillennialSdkProxy.getSdkVersion());
        assertEquals(0, MillennialProxy.MillennialSdkProxy.getDefaultAdId());
        assertNull(new MillennialProxy.MillennialAdViewProxy(RuntimeEnvironment.getApplication()).getView());
    }
}
