/*
 * Wraps the nearby-driver query body in one GetNearbyDriver field, set by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamGetNearbyDriver {
    /*GetNearbyDriver*/
    public BodyGetNearbyDriver GetNearbyDriver;

    public ParamGetNearbyDriver(BodyGetNearbyDriver getNearbyDriver) {
        this.GetNearbyDriver = getNearbyDriver;
    }
}
