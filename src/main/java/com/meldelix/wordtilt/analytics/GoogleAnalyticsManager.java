/*
 * Implements the analytics contract over a single EasyTracker obtained from the given context. A
 * screen view records the screen name on the tracker and then sends an app-view hit. An event
 * sends its category, action and optional label and value.
 */
package com.meldelix.wordtilt.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import javax.annotation.Nullable;

public class GoogleAnalyticsManager implements IGoogleAnalyticsManager 
{
	private final EasyTracker mTracker;
	
	
	public GoogleAnalyticsManager(Context pContext) 
	{
		mTracker = EasyTracker.getInstance(pContext);
	}
	
	@Override
	public EasyTracker getTracker() 
	{
		return mTracker;
	}

	@Override
	public void trackScreen(String pScreenName) 
	{
		// The screen name stays set on the tracker, so the app-view hit sent next carries it.
		mTracker.set("&cd", pScreenName);
		mTracker.send(MapBuilder.createAppView().build());
	}

	@Override
	public void trackEvent(String pCategory, String pAction, @Nullable String pLabel, @Nullable Long pValue) 
	{
		mTracker.send(MapBuilder.createEvent(pCategory, pAction, pLabel, pValue).build());
	}
}
