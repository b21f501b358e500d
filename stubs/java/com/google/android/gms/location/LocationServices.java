// Stand-in for Google Play services' LocationServices: the location API, read from the device's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class LocationServices {

	public static final Api API = new Api() {
		@Override
		public boolean isAvailable(Context context) {
			return context.getSystemService(Context.LOCATION_SERVICE) != null;
		}
	};

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
