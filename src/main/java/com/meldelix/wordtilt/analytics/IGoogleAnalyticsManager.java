/*
 * Analytics contract used by the application: screen views, events with an optional label and
 * value, and the underlying EasyTracker.
 */
package com.meldelix.wordtilt.analytics;

import com.google.analytics.tracking.android.EasyTracker;

import javax.annotation.Nullable;

public interface IGoogleAnalyticsManager 
{
	public EasyTracker getTracker();
	
	public void trackScreen(String pScreenName);
	
	public void trackEvent(String pCategory, String pAction, @Nullable String pLabel, @Nullable Long pValue);
}
