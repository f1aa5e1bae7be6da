/*
 * Stand-in for the anonymous sign-in (com.meldelix.core.anon.AnonymousAuth), a service of the
 * maker's servers that can't be had here: connecting makes a new anonymous account here, gets its
 * zid from the zid lookup, and keeps its AnonUserSession in the UserSessionManager.
 */
package com.meldelix.core.anon;

import android.content.Context;

import com.meldelix.api.Zids;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;

public class AnonymousAuth {
    public interface AnonymousAuthListener {
        void onSuccess(String zid);

        void onError(int errorCode, String error);
    }

    private final Context mContext;
    private final String mAppId;

    public AnonymousAuth(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    public void connect(final AnonymousAuthListener listener) {
        final String userId = UUID.randomUUID().toString();
        Zids.getSharedInstance(mContext, mAppId).map(SNID.Anonymous, new JSONArray().put(userId),
                new SocialResponseListener<ArrayList<Friend>>() {
                    @Override
                    public void onRequestComplete(ArrayList<Friend> result) {
                        String zid = result.get(0).mZid;
                        UserSessionManager.getInstance(mContext).addSession(SNID.Anonymous, new AnonUserSession(zid,
                                mAppId, userId, UUID.randomUUID().toString(), UUID.randomUUID().toString(), "0"));
                        listener.onSuccess(zid);
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        listener.onError(errorCode, error);
                    }
                });
    }
}
