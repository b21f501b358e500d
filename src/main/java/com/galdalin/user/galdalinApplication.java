/*
 * Runs once per process before any activity. It publishes itself for static access, points
 * NetworkManager at the configured server, prepares DbManager and starts the Firebase and Facebook
 * SDKs.
 */
package com.galdalin.user;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.firebase.client.Firebase;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.network.NetworkManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the process-wide start-up: server address, local store and the SDKs used app-wide.
 */
public class galdalinApplication extends Application {

	private static galdalinApplication mInstance;
	private Tracker mTracker;

	public static galdalinApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because static code such as MCCUtil reaches the assets through getInstance.
		mInstance = this;
		NetworkManager.URL_ROOT = NetworkManager.URL = getString(R.string.server_url);
		DbManager.getInstance().init(this);
		Firebase.setAndroidContext(this);
		FacebookSdk.sdkInitialize(getApplicationContext());
	}

	public synchronized Tracker getDefaultTracker() {
		// synchronized, so two threads asking at once share one tracker.
		if (mTracker == null)
			mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
		return mTracker;
	}
}
