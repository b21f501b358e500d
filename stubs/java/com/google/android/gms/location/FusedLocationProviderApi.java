// Stand-in for Google Play services' FusedLocationProviderApi: the last known location and the updates of the device's GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Map<LocationListener, android.location.LocationListener> mForwarders = new HashMap<>();

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = manager(client);
		Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return last != null ? last : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager lm = manager(client);
		removeLocationUpdates(client, listener);
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		mForwarders.put(listener, forwarder);
		// Unlike the fused provider, each platform provider present feeds the listener on its own,
		// so GPS and network fixes may arrive interleaved, and priority and fastest interval play
		// no part.
		for (String provider : PROVIDERS)
			if (lm.getAllProviders().contains(provider))
				lm.requestLocationUpdates(provider, request.mInterval, request.mSmallestDisplacement, forwarder, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		LocationManager lm = manager(client);
		android.location.LocationListener forwarder = mForwarders.remove(listener);
		if (forwarder != null)
			lm.removeUpdates(forwarder);
	}

	private static LocationManager manager(GoogleApiClient client) {
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
