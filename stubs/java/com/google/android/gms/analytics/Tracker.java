// Stand-in for Google Play services' analytics Tracker: keeps the hits it is sent, each with the screen name set at the time; nothing uploads them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public final String mTrackingId;
	public final List<Map<String, String>> mHits = new ArrayList<>();
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(params);
		hit.put("screenName", mScreenName);
		mHits.add(hit);
	}
}
