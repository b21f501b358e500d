/*
 * Holds a latitude and longitude pair as doubles, an int radius and a session key, all set by the
 * constructor in declared order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyGetNearbyDriver {

    public double Latitude;
    public double Longitude;
    public int radius;
    public String LoginSessionKey;

    public BodyGetNearbyDriver(double latitude, double longitude, int radius, String loginSessionKey) {
        this.Latitude = latitude;
        this.Longitude = longitude;
        this.radius = radius;
        this.LoginSessionKey = loginSessionKey;
    }
}
