/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): it records, in memory, the
 * screen name that each sent hit carries, and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	final String mTrackingId;
	String mScreenName;
	public final List<String> mSentScreenNames = new ArrayList<String>();

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		mSentScreenNames.add(mScreenName);
	}
}
