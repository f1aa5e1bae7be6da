/*
 * Checks whether any installed activity can handle an intent by asking the package manager with no
 * flags. Both a null list and an empty list count as not resolvable.
 */
package com.meldelix.wordtilt.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class IntentUtils {

    private IntentUtils() {

    }

    public static final boolean isIntentResolvable(final Context pContext, final Intent pIntent) {
        final PackageManager packageManager = pContext.getPackageManager();
        final List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(pIntent, 0);
        return (resolveInfo == null) ? false : (!resolveInfo.isEmpty());
    }

}
