// Stand-in for Google Play services' MarkerOptions: the position, title and image of a marker to add.
package com.google.android.gms.maps.model;

public class MarkerOptions {

	LatLng mPosition;
	String mTitle;
	BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title) {
		mTitle = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}
}
