/*
 * Stand-in for the maker's economy SDK (store front, purchases, server time). Nothing in the
 * program starts the economy, so it answers as not started; its server time is this device's clock.
 */
package com.meldelix.sdk.economy;

import android.content.Intent;

import java.util.Date;

public class EconomyManager {
    private static final EconomyManager sSharedManager = new EconomyManager();

    public static EconomyManager getSharedManager() {
        return sSharedManager;
    }

    public boolean hasStarted() {
        return false;
    }

    /** Not started, so no store result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Date getServerTime() {
        return new Date();
    }
}
