// Stand-in for Crashlytics: keeps the user details that crash reports would carry; nothing sends reports.
package com.crashlytics.android;

public class Crashlytics {

	public static String mUserIdentifier, mUserName, mUserEmail;

	public static void setUserIdentifier(String identifier) {
		mUserIdentifier = identifier;
	}

	public static void setUserName(String name) {
		mUserName = name;
	}

	public static void setUserEmail(String email) {
		mUserEmail = email;
	}
}
