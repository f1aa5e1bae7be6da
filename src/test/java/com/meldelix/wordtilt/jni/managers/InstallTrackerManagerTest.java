/*
 * Calls the install tracker's static bridges and checks what reaches MobileAppTracker and the
 * Facebook event logger, read from each tag's last log message. The game's current user ids come
 * from system properties named after the native Auth getters. They are set only around the call
 * that reads them and cleared afterwards, so later tests see no user.
 */
package com.meldelix.wordtilt.jni.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.wordtilt.Logs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Install and event tracking: the bridges the game calls, read from what MobileAppTracker and Facebook got. */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackerManagerTest {
    /**
     * Prefix shared by every logged Facebook event; the event name and its parameters follow it.
     */
    private static final String FACEBOOK_APP = "logEvent 100000000000001 1.0 ";

    @Test
    public void installAndLoginsAreMeasuredWithTheUserIdsTheGameHolds() {
        // A new install is measured as a registration action; with no user set, the message
        // carries no userId.
        InstallTrackerManager.bridgelogNewInstall();
        String install = Logs.last("MobileAppTracker");
        assertTrue(install, install.startsWith("measureAction registration "));
        assertFalse(install, install.contains("userId")); // the game has no user yet ("0")

        // The properties are read while the login bridge runs, so they are set just before it and
        // cleared in finally even if it throws.
        System.setProperty("cocos2dcpp.Auth.getCurrentUserAnonZID", "777");
        System.setProperty("cocos2dcpp.Auth.getCurrentUserFBID", "100001");
        System.setProperty("cocos2dcpp.Auth.getCurrentUserFBName", "Ann");
        try {
            InstallTrackerManager.bridgelogLoginToMeldelixAnonymous();
        } finally {
            System.clearProperty("cocos2dcpp.Auth.getCurrentUserAnonZID");
            System.clearProperty("cocos2dcpp.Auth.getCurrentUserFBID");
            System.clearProperty("cocos2dcpp.Auth.getCurrentUserFBName");
        }
        String login = Logs.last("MobileAppTracker");
        assertTrue(login, login.startsWith("measureAction login "));
        assertTrue(login, login.contains("facebookUserId=100001") && login.contains("userId=777")
                && login.contains("userName=Ann"));

        // A Facebook login is logged as a complete-registration event with Facebook as the method.
        InstallTrackerManager.bridgelogLoginToFacebook();
        assertEquals(FACEBOOK_APP + "fb_mobile_complete_registration Bundle[{fb_registration_method=Facebook}]",
                Logs.last("AppEventsLogger"));
    }

    @Test
    public void purchaseCarriesItemPriceCurrencyAndReference() {
        // One item at quantity 1, so the line total and the revenue both equal the 0.99 price; the
        // order reference becomes fb_content_id.
        InstallTrackerManager.bridgelogCompletePurchase("coins_100", 0.99, "order-1", "USD");
        String purchase = Logs.last("MobileAppTracker");
        assertTrue(purchase, purchase.startsWith(
                "measureAction purchase items=[coins_100 x1 @0.99 =0.99] revenue=0.99 currency=USD reference=order-1 "));
        assertEquals(FACEBOOK_APP + "fb_mobile_purchase 0.99 Bundle[{fb_content_type=coins_100, fb_currency=USD, "
                + "fb_num_items=1, fb_content_id=order-1}]", Logs.last("AppEventsLogger"));
    }

    @Test
    public void tutorialAndLevelAreMeasured() {
        // Tutorial completion is measured at level 0 and logged to Facebook with no parameters,
        // which prints as null.
        InstallTrackerManager.bridgeLogCompleteTutorial();
        assertTrue(Logs.last("MobileAppTracker").startsWith("measureAction tutorial_complete level=0 "));
        assertEquals(FACEBOOK_APP + "fb_mobile_tutorial_completion null", Logs.last("AppEventsLogger"));

        // The level passed in becomes both the tracker's level and fb_level.
        InstallTrackerManager.bridgeLogCompletedLevel(7);
        assertTrue(Logs.last("MobileAppTracker").startsWith("measureAction level_achieved level=7 "));
        assertEquals(FACEBOOK_APP + "fb_mobile_level_achieved Bundle[{fb_level=7}]", Logs.last("AppEventsLogger"));
    }
}
