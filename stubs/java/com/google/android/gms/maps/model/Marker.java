// Stand-in for Google Play services' Marker: a marker on a GoogleMap, whose info window the map draws above it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public class Marker {

	private final GoogleMap mMap;
	public final LatLng mPosition;
	public final BitmapDescriptor mIcon;
	private String mTitle, mSnippet;

	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.mPosition;
		mIcon = options.mIcon;
		mTitle = options.mTitle;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}
}
