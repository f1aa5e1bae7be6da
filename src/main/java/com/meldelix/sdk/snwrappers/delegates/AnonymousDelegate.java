/*
 * Connects the user anonymously. Any stored anonymous session is deleted first. Then an
 * AnonymousAuth built from the context and app id connects, and its success zid or its error is
 * passed straight to the caller's listener.
 */
package com.meldelix.sdk.snwrappers.delegates;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.Cache;

public class AnonymousDelegate extends SocialNetworkDelegate
{

	public AnonymousDelegate(Activity activity, Context ctx, UserSessionManager sessionManager, Cache cache) {
		super(activity, ctx, sessionManager, cache);
	}

	@Override
	public void connectToSN(String appId, Bundle args, final SocialUtil.SocialResponseListener<String> listener){
		// When the session manager is null, the delete is skipped and the connect still runs.
		if(m_sessionManager != null){
			m_sessionManager.deleteSession(SocialUtil.SNID.Anonymous);
		}
		AnonymousAuth anonymousAuth = new AnonymousAuth(m_context,appId);
		anonymousAuth.connect(new AnonymousAuth.AnonymousAuthListener() {
			@Override
			public void onSuccess(String zid) {
				listener.onRequestComplete(zid);

			}
			@Override
			public void onError(int errID, String error) {
				listener.onError(errID, error);
			}
		});
	}
}
