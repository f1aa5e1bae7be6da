package com.meldelix.sdk.mobileads.util;

public class ZMobileAdsConstants {

    public static final String MAD_DATABASE_NAME = "mobileads.sqlite";
    public static final int DATABASE_VERSION_1   = 1;//inception db version

    public static final int DATABASE_VERSION_110 = 110;
    public static final int DATABASE_VERSION_111 = 111;
    public static final int DATABASE_VERSION_112 = 112;
    public static final int DATABASE_VERSION_113 = 113;
    public static final int DATABASE_VERSION_114 = 114;


    /**
     * Always points at the newest DATABASE_VERSION_ constant. A schema change needs a new constant
     * and this alias moved to it.
     */
    public static final int MAD_DATABASE_VERSION = DATABASE_VERSION_114;

    /**
     * Timeouts for tracking URL requests, in seconds
     */
    public static final int DEFAULT_TRACKING_URL_CONNECT_TIMEOUT_SECONDS = 10;
    public static final int DEFAULT_TRACKING_URL_READ_TIMEOUT_SECONDS = 5;

    public static final String CLIENT_SUPPORTED_MRAID_VERSION = "1.0";

    /**
     * Static and shared across the process. It stays "none" until setMillennialSdkVersion is
     * called.
     */
    private static String MOBILE_ADS_MILLENNIAL_VERSION = "none";

    /**
     * Returns the Millennial SDK version
     *
     * @return the Millennial SDK version
     */
    public static String getMillennialSdkVersion () {
        return MOBILE_ADS_MILLENNIAL_VERSION;
    }

    /**
     * Sets the Millennial version
     *
     * @param millennialVersion the Millennial version
     */
    public static void setMillennialSdkVersion (String millennialVersion) {
        MOBILE_ADS_MILLENNIAL_VERSION = millennialVersion;
    }

}
