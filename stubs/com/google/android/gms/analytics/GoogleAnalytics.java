/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves.
 * It has only the members that Global calls, sends nothing anywhere, and keeps in memory what the
 * app reports: the activities between reportActivityStart and reportActivityStop.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private final Context mContext;
	boolean mDryRun;
	public final List<Activity> mStartedActivities = new ArrayList<Activity>();

	private GoogleAnalytics(Context context) {
		mContext = context;
	}

	/** One instance for each application context. */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new GoogleAnalytics(app);
		}
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setDryRun(boolean dryRun) {
		mDryRun = dryRun;
	}

	public void reportActivityStart(Activity activity) {
		mStartedActivities.add(activity);
	}

	public void reportActivityStop(Activity activity) {
		mStartedActivities.remove(activity);
	}
}
