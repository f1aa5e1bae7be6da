package com.mopub.mobileads;

import android.content.Context;

import com.nexage.android.NexageAdManager;

/**
 * This utility class initializes the Nexage SDK once for any adapter that needs to
 * use Nexage.
 */
public class NexageInitializer {
    private static boolean isInitialized = false;

    /**
     * Thread-safe initialization of Nexage
     */
    public static synchronized void initialize(Context ctx,
                                               String mediationUrl,
                                               String dcn) {
        if (!isInitialized) {
            // Set before the SDK calls, so later calls are ignored even if the mediation URL or
            // DCN differ, or if init throws.
            isInitialized = true;

            NexageAdManager.setMediationURL(mediationUrl);
            NexageAdManager.setDCN(dcn);

            NexageAdManager.init(ctx);
        }
    }
}
