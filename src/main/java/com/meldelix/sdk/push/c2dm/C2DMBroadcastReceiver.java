/*
 * Does no work itself: each broadcast goes unchanged to C2DMService.runIntentInThisService,
 * together with the receiver's context.
 */
package com.meldelix.sdk.push.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the push transport's REGISTRATION and RECEIVE broadcasts, and the RETRY alarm, to
 * C2DMService.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		C2DMService.runIntentInThisService(context, intent);
	}
}
