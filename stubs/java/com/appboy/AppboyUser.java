// Stand-in for the Appboy SDK's AppboyUser: the current user's id and attributes.
package com.appboy;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {

	public final String mUserId;
	/**
	 * Attributes only stay in this map; the real SDK uploads them.
	 */
	public final Map<String, String> mAttributes = new HashMap<>();

	AppboyUser(String userId) {
		mUserId = userId;
	}

	public void setFirstName(String firstName) {
		mAttributes.put("firstName", firstName);
	}

	public void setLastName(String lastName) {
		mAttributes.put("lastName", lastName);
	}

	public void setEmail(String email) {
		mAttributes.put("email", email);
	}

	public void setCountry(String country) {
		mAttributes.put("country", country);
	}

	public void setCustomUserAttribute(String key, String value) {
		mAttributes.put(key, value);
	}
}
