/*
 * Runs the activity-result routing check with the installer property set before any test's
 * application starts. The app then reports Market.AMAZON and has no Google API client, so every
 * request code here reaches MiSocial except the one Twitter takes.
 */
package com.meldelix.wordtilt;

import static com.meldelix.wordtilt.WordTiltActivityGooglePlayTest.receivers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Activity results on the Amazon market, where there is no Play Games helper. */
@RunWith(RobolectricTestRunner.class)
public class WordTiltActivityAmazonTest {
    @BeforeClass
    public static void installedFromAmazon() {
        // Runs before Robolectric creates the application for a test, so
        // TestWordTiltApplication.onCreate reads this value.
        System.setProperty("installerPackageName", "com.amazon.venezia");
    }

    @AfterClass
    public static void forgetInstaller() {
        // A system property lasts for the whole JVM. Clearing it keeps later test classes on the
        // default of no installer.
        System.clearProperty("installerPackageName");
    }

    @Test
    public void resultsOtherThanTwitterGoOnToMiSocial() {
        WordTiltActivity game = Robolectric.buildActivity(WordTiltActivity.class).setup().get();
        assertEquals(WordTiltApplication.Market.AMAZON, WordTiltApplication.getInstance().getMarket());
        assertNull(game.getGoogleApiClient());
        // Compared with the Play-market test, the request codes the game helper takes there fall
        // through to MiSocial here.
        assertEquals(Arrays.asList("Twitter"), receivers(game, 63635));
        assertEquals(Arrays.asList("MiSocial"), receivers(game, 9001));
        assertEquals(Arrays.asList("MiSocial"), receivers(game, 99899));
        assertEquals(Arrays.asList("MiSocial"), receivers(game, 1002));
    }
}
