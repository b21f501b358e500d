/*
 * Carries candidate drivers for a pre-order, reached through Data.GetDriverForPreOrder.DriverList;
 * each Driver has position, price, distance and duration figures.
 */
package com.galdalin.user.model;

import java.util.List;

public class GetDriverForPreOrderResponse extends DefaultResponse {
    public GetDriverForPreOrderResponse GetDriverForPreOrder;
    public DriverPreOrderData Data;

    public class DriverPreOrderData {
        public DriverPreOrderList GetDriverForPreOrder;
    }

    public class DriverPreOrderList {
        public List<Driver> DriverList;
    }

    public class Driver {
        protected int Rating;
        public int duration, distance;
        public double Amount, Fee;
        public String Name, ProfilePicture;
        public double Latitude, Longitude;
        public long DriverId;

        public int getRating() {
            // An unset Rating of 0 reads as 4, so a genuine 0 cannot be told apart; 3 stays 3.
            return Rating == 0 ? 4 : Rating;
        }
    }
}
