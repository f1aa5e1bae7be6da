package com.meldelix.sdk.zap.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.meldelix.sdk.mobileads.MillennialProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {
    public static class Sdk {
        public static final String VERSION = "4.2";
        public static int LOG_LEVEL = 3;
        public final String mName;

        public Sdk(String name) {
            mName = name;
        }
    }

    public interface Listener {
        void requestFailed(Sdk sdk, Exception e);
    }

    @Test
    public void presentClassIsReadBuiltAndImplemented() {
        Class<?> sdk = ReflectionClass.load(Sdk.class.getName());
        assertSame(Sdk.class, sdk);
        assertEquals("4.2", new ReflectionField(sdk, "VERSION").getString(null, "none"));
        assertEquals(3, new ReflectionField(sdk, "LOG_LEVEL").getInt(null, 0));
        Sdk built = (Sdk) new ReflectionConstructor(sdk, String.class).invoke("banner");
        assertEquals("banner", built.mName);

        final Object[] received = new Object[2];
        ReflectionInterfaceProxy proxy = new ReflectionInterfaceProxy(ReflectionClass.load(Listener.class.getName())) {
            @Override
            public Object invoke(Object object, Method method, Object[] args) {
                received[0] = getArgOfType(args, 0, Sdk.class, null);
                received[1] = getArgOfType(args, 1, Exception.class, null);
                return null;
            }
        };
        Exception failure = new Exception("no fill");
        ((Listener) proxy.getInterfaceImplementation()).requestFailed(built, failure);
        assertSame(built, received[0]);
        assertSame(failure, received[1]);
    }

    @Test
    public void absentClassGivesHandlesThatAnswerDefaults() {
        assertNull(ReflectionClass.load("com.millennialmedia.android.MMSDK"));
        assertFalse(MillennialProxy.MillennialSdkProxy.init(RuntimeEnvironment.getApplication()));
        assertEquals("none", MillennialProxy.MillennialSdkProxy.getSdkVersion());
        assertEquals(0, MillennialProxy.MillennialSdkProxy.getDefaultAdId());
        assertNull(new MillennialProxy.MillennialAdViewProxy(RuntimeEnvironment.getApplication()).getView());
        assertNull(new ReflectionInterfaceProxy(null) {
            @Override
            public Object invoke(Object object, Method method, Object[] args) {
                return null;
            }
        }.getInterfaceImplementation());
    }
}
