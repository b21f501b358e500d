// Stand-in for Google Play services' BitmapDescriptor: the image a marker is drawn with.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

	public final int mResourceId;

	BitmapDescriptor(int resourceId) {
		mResourceId = resourceId;
	}
}
