// Stand-in for the Appboy SDK's AppboyInAppMessageManager: knows the activity in-app messages would show over.
package com.appboy.ui.inappmessage;

import android.app.Activity;

public class AppboyInAppMessageManager {

	private static final AppboyInAppMessageManager mInstance = new AppboyInAppMessageManager();

	public Activity mActivity;

	public static AppboyInAppMessageManager getInstance() {
		return mInstance;
	}

	public void registerInAppMessageManager(Activity activity) {
		mActivity = activity;
	}

	public void unregisterInAppMessageManager(Activity activity) {
		if (mActivity == activity)
			mActivity = null;
	}
}
