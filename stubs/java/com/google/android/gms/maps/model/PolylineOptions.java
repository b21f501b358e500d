// Stand-in for Google Play services' PolylineOptions: the points, colour and width (pixels) of a line to draw on a map.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {

	public final List<LatLng> mPoints = new ArrayList<>();
	public int mColor = Color.BLACK;
	public float mWidth = 10;

	public PolylineOptions add(LatLng point) {
		mPoints.add(point);
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions width(float width) {
		mWidth = width;
		return this;
	}
}
