/*
 * Resets shared state and sets the installer before the app's real startup runs, so each test
 * begins from the same state.
 */
package com.meldelix.wordtilt;

import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.misocial.MiSocial;

import org.robolectric.util.ReflectionHelpers;

import twitter4j.TwitterFactory;
import twitter4j.auth.NullAuthorization;

/**
 * Robolectric starts this in place of WordTiltApplication for each test (its "Test" name prefix).
 * Each test is a fresh start of the app, so the process-wide singletons a real start finds empty
 * are emptied first, and the installer is the store a test names in the system property
 * "installerPackageName" (unset: none, as for Google Play); then the real onCreate runs.
 */
public class TestWordTiltApplication extends WordTiltApplication {
    @Override
    public void onCreate() {
        // The shared Twitter factory is given NullAuthorization, so no credentials set in an
        // earlier test remain.
        ReflectionHelpers.setField(TwitterFactory.getSingleton(), "auth", NullAuthorization.getInstance());
        ReflectionHelpers.setStaticField(MiSocial.class, "sMiSocialInstance", null);
        ReflectionHelpers.setStaticField(UserSessionManager.class, "mUserSessionManager", null);
        ReflectionHelpers.setStaticField(InstallTracker.class, "sInstance", null);
        // An unset property passes null, leaving the app with no installer.
        getPackageManager().setInstallerPackageName(getPackageName(), System.getProperty("installerPackageName"));
        // The real startup runs last, so it sees the reset singletons and the installer set above.
        super.onCreate();
    }
}
