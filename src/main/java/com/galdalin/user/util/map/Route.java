/*
 * Holds the points of a decoded route as given, with a travel time the parser adds up leg by leg.
 */
package com.galdalin.user.util.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Route {
    private final List<LatLng> mPoints;
    /**
     * Seconds.
     */
    public int duration;

    public Route(List<LatLng> points) {
        mPoints = points;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
