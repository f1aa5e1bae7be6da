/*
 * Compile-time flags for debug and profile modes, plus the preference key and the IDs used to set
 * up crash reporting and tracking.
 */
package com.meldelix.wordtilt.util.constants;

public interface BuildConstants {
    boolean DEBUG_MODE = false;
    boolean PROFILE_MODE = false;

    boolean CRITTERCISM_IS_ENABLED = true;
    String CRITTERCISM_APP_ID = "YOUR_CRITTERCISM_APP_ID";

    String ALLOW_TRACKING = "allowTracking";

    String TRACKING_ID = "YOUR_TRACKING_ID";

    String MOBILEAPPTRACKER_ADVERTISERID = "YOUR_MOBILEAPPTRACKER_ADVERTISER_ID";
    String MOBILEAPPTRACKER_CONVERSIONID = "YOUR_MOBILEAPPTRACKER_CONVERSION_ID";
}
