/*
 * Value object for one friend; zid, name and data may be null, and the two-argument constructor
 * leaves name and data null.
 */
package com.meldelix.core.util;

import org.json.JSONObject;

/**
 * A friend on a social network: the zid, when known, and the network's user id.
 */
public class Friend {
    public final String mZid;
    public final String mSNUID;
    public final String mName;
    public final JSONObject mData;

    public Friend(String zid, String snuid, String name, JSONObject data) {
        mZid = zid;
        mSNUID = snuid;
        mName = name;
        // data is kept as the same object, so later changes by the caller show through.
        mData = data;
    }

    public Friend(String zid, String snuid) {
        this(zid, snuid, null, null);
    }
}
