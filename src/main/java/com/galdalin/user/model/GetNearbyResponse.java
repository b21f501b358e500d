/*
 * Lists driver positions by UserID under DriverLocation, together with a radius value.
 */
package com.galdalin.user.model;

import java.util.List;

public class GetNearbyResponse extends DefaultResponse {
    public GetNearbyResponse GetNearbyDriver;
    public List<DriverLocation> DriverLocation;
    public int radius;

    public class DriverLocation {
        public long UserID;
        public double Longitude, Latitude;
    }
}
