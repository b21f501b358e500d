/*
 * Gives the pickup, dropoff and current coordinates of an order's route plus PickUpTime as text,
 * reached through Data.GetOrderDriverRoute.
 */
package com.galdalin.user.model;

public class GetOrderDriverRouteResponse extends DefaultResponse {
    public GetOrderDriverRoute Data;
    public GetOrderDriverRouteResponse GetOrderDriverRoute;

    public class GetOrderDriverRoute {
        public DriverRoute GetOrderDriverRoute;
    }

    public class DriverRoute {
        /**
         * All coordinates are doubles that stay 0.0 until set.
         */
        public double DropoffLatitude;
        public double DropoffLongitude;
        public double CurrentLocationLatitude;
        public double CurrentLocationLongitude;
        public String PickUpTime;

        public double PickupLatitude;
        public double PickupLongitude;
    }

}
