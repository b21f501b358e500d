// Stand-in for the Appboy SDK's AppboyProperties: the properties of a logged event.
package com.appboy.models.outgoing;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppboyProperties {

	public final Map<String, String> mProperties = new LinkedHashMap<>();

	public AppboyProperties addProperty(String key, String value) {
		mProperties.put(key, value);
		return this;
	}
}
