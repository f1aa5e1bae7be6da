/*
 * Exercises the ad bridge on a set-up game activity. The banner is created hidden inside a
 * visible, attached parent and then toggled. The interstitial shows as a dialog and sets the
 * activity's ad-displayed flag until its Close view is clicked. The prestitial and the more-games
 * list display themselves once loaded. Ad requests are read back from the MeldelixAds log, each as
 * "ad request <slot> ..." with its targeting parameters. Facebook targeting depends on Auth values
 * supplied as system properties that exist only during setTargeting.
 */
package com.meldelix.wordtilt.jni.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.wordtilt.Logs;
import com.meldelix.wordtilt.WordTiltActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MeldelixAdManagerTest {
    private WordTiltActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(WordTiltActivity.class).setup().get();
        MeldelixAdManager.setEnvironment();
    }

    /** The last ad request the ad service stand-in logged for the slot. */
    private static String lastRequest(String slotName) {
        // Scans every message and keeps overwriting, so the latest match wins and null means the
        // slot was never requested. The trailing space keeps MOB_WOT_I12 from matching a
        // MOB_WOT_I12_MGL request.
        String request = null;
        for (String message : Logs.messages("MeldelixAds")) {
            if (message.startsWith("ad request " + slotName + " ")) {
                request = message;
            }
        }
        return request;
    }

    private boolean isAdDisplayed() {
        // Private activity flag, true while a full-screen ad covers the game.
        return ReflectionHelpers.<Boolean>getField(mActivity, "mIsAdDisplayed");
    }

    @Test
    public void bannerIsShownAndHiddenAndFullScreenAdsShowOverTheGame() {
        assertTrue(MeldelixAdsManager.wasStarted());

        MeldelixAdManager.initializeAds();
        // Banner creation is posted to the main looper, so the looper is idled before the view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        View banner = MeldelixAdManager.mBannerView;
        assertEquals(View.GONE, banner.getVisibility());
        // The banner starts GONE inside a VISIBLE, attached container, so showing and hiding only
        // change the banner's own visibility.
        assertEquals(View.VISIBLE, ((View) banner.getParent()).getVisibility());
        assertTrue(banner.isAttachedToWindow());
        MeldelixAdManager.showBannerAd();
        assertEquals(View.VISIBLE, banner.getVisibility());
        MeldelixAdManager.hideBannerAd();
        assertEquals(View.GONE, banner.getVisibility());
        assertNotNull(lastRequest("MOB_WOT_BAN"));

        MeldelixAdManager.showInterstitialAd();
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        assertTrue(isAdDisplayed());
        ArrayList<View> close = new ArrayList<View>();
        // The Close control is found by its text anywhere in the dialog's view tree; the first
        // match is clicked.
        interstitial.getWindow().getDecorView().findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        // Dismissal completes on the main looper, so the looper is idled before the dialog and the
        // flag are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(interstitial.isShowing());
        assertFalse(isAdDisplayed());

        // the prestitial shows itself once the game's precache has loaded it
        MeldelixAdManager.precachePrestitialAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(lastRequest("MOB_WOT_PRE"));
        assertTrue(Logs.messages("MeldelixAds").contains("MOB_WOT_PRE displayed"));
        assertTrue(isAdDisplayed());

        // The more-games list requests and displays its own slot with no separate precache.
        MeldelixAdManager.showMoreGamesList();
        assertNotNull(lastRequest("MOB_WOT_I12_MGL"));
        assertTrue(Logs.messages("MeldelixAds").contains("MOB_WOT_I12_MGL displayed"));
    }

    @Test
    public void targetingAddsFacebookIdAndTokenOnlyWhenSignedInToFacebook() {
        // Targeting lasts as long as the started ads manager; start each case from none.
        MeldelixAdsManager.removeAllGlobalTargetingParameters();
        // With no Facebook auth, the request carries only the experiment value, as
        // experiment.wot_zade.
        MeldelixAdManager.setTargeting("B");
        MeldelixAdManager.initializeAds();
        // initializeAds has issued a request on this slot, and that request carries the targeting.
        String request = lastRequest("MOB_WOT_I12");
        assertTrue(request, request.contains("experiment.wot_zade=B"));
        assertFalse(request, request.contains("facebook"));
        assertFalse(request, request.contains("playerId"));

        // These are read inside setTargeting, so clearing them afterwards leaves the values it
        // already applied in place.
        System.setProperty("cocos2dcpp.Auth.isFBAuthenticated", "true");
        System.setProperty("cocos2dcpp.Auth.getCurrentUserFBID", "1234");
        System.setProperty("cocos2dcpp.Auth.getFacebookAccessToken", "fbToken");
        System.setProperty("cocos2dcpp.Auth.getCurrentUserPlayerID", "42");
        try {
            MeldelixAdManager.setTargeting("C");
        } finally {
            System.clearProperty("cocos2dcpp.Auth.isFBAuthenticated");
            System.clearProperty("cocos2dcpp.Auth.getCurrentUserFBID");
            System.clearProperty("cocos2dcpp.Auth.getFacebookAccessToken");
            System.clearProperty("cocos2dcpp.Auth.getCurrentUserPlayerID");
        }
        // A new precache request picks up the targeting set above, with C replacing B.
        MeldelixAdManager.precacheInterstitialAd();
        request = lastRequest("MOB_WOT_I12");
        assertTrue(request, request.contains("alternateUserId.facebookId=1234"));
        assertTrue(request, request.contains("alternateUserToken.facebookToken=fbToken"));
        assertTrue(request, request.contains("alternateUserId.playerId=42"));
        assertTrue(request, request.contains("experiment.wot_zade=C"));
    }
}
