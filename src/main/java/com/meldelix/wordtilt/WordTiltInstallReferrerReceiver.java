/*
 * Forwards every install referrer broadcast, with its context and intent unchanged, to the
 * onReceive of a newly created Tracker.
 */
package com.meldelix.wordtilt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mobileapptracker.Tracker;

public class WordTiltInstallReferrerReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {

        Tracker MATReceiver = new Tracker();

        MATReceiver.onReceive(context, intent);
    }
}
