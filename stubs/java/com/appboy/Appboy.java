// Stand-in for the Appboy SDK's Appboy: sessions, the current user and the custom events and purchases logged, kept in memory; nothing uploads them.
package com.appboy;

import android.app.Activity;
import android.content.Context;

import com.appboy.models.outgoing.AppboyProperties;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Appboy {

	private static Appboy mInstance;

	public final List<String> mEvents = new ArrayList<>();
	private AppboyUser mUser = new AppboyUser(null);
	private int mOpenActivities;

	public static synchronized Appboy getInstance(Context context) {
		if (mInstance == null)
			mInstance = new Appboy();
		return mInstance;
	}

	/** True when this starts a new session, i.e. no activity of the app was started. */
	public boolean openSession(Activity activity) {
		return mOpenActivities++ == 0;
	}

	/** True when this ends the session: the last started activity stopped. */
	public boolean closeSession(Activity activity) {
		if (mOpenActivities > 0)
			mOpenActivities--;
		return mOpenActivities == 0;
	}

	// In-app messages come from the Appboy servers, which are not reached, so none arrive.
	public void requestInAppMessageRefresh() {
	}

	public void changeUser(String userId) {
		if (userId != null && !userId.equals(mUser.mUserId))
			mUser = new AppboyUser(userId);
	}

	public AppboyUser getCurrentUser() {
		return mUser;
	}

	public void logCustomEvent(String eventName, AppboyProperties properties) {
		mEvents.add(eventName + " " + properties.mProperties);
	}

	public void logPurchase(String productId, String currencyCode, BigDecimal price, int quantity, AppboyProperties properties) {
		mEvents.add("purchase " + productId + " " + currencyCode + " " + price + " x" + quantity + " " + properties.mProperties);
	}
}
