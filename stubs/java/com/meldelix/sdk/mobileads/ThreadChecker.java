/*
 * Stand-in for the ad service's thread check (see DefaultAdFactory): the main thread, recorded at
 * start.
 */
package com.meldelix.sdk.mobileads;

public class ThreadChecker {
    public static Thread MAIN_THREAD;
}
