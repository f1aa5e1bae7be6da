/*
 * Stand-in for the zid lookup (com.meldelix.api.Zids), a service of the maker's servers that can't
 * be had here: each network user id gets a zid made from the network and the id, so the same user
 * gets the same zid each time. Answers arrive on the main thread, as a server's would.
 */
package com.meldelix.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;

public class Zids {
    private static Zids sZids;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized Zids getSharedInstance(Context context, String appId) {
        if (sZids == null) {
            sZids = new Zids();
        }
        return sZids;
    }

    /** A friend with its zid for each user id in the array; ids that are null or empty get none. */
    public void map(SNID snid, JSONArray snuids, final SocialResponseListener<ArrayList<Friend>> listener) {
        final ArrayList<Friend> friends = new ArrayList<Friend>();
        for (int i = 0; i < snuids.length(); i++) {
            String snuid = snuids.optString(i, "");
            if (!snuid.isEmpty()) {
                friends.add(new Friend(zid(snid, snuid), snuid));
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestComplete(friends);
            }
        });
    }

    private static String zid(SNID snid, String snuid) {
        return String.valueOf(UUID.nameUUIDFromBytes((snid + ":" + snuid).getBytes()).getMostSignificantBits() >>> 1);
    }
}
