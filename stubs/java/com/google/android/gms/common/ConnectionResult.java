// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect; it never has a resolution, as no host app exists to resolve it.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

	public boolean hasResolution() {
		return false;
	}

	public PendingIntent getResolution() {
		return null;
	}
}
