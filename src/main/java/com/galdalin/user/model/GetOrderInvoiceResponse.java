/*
 * Returns invoice lines for orders through Data.GetOrderInvoice, each holding driver, pickup and
 * dropoff address parts, charges, trip time and favorite status.
 */
package com.galdalin.user.model;

import java.util.List;

public class GetOrderInvoiceResponse extends DefaultResponse {
    public GetOrderInvoiceResponse GetOrderInvoice;
    public GetOrderInvoice Data;

    public class GetOrderInvoice {
        public List<OrderInvoice> GetOrderInvoice;
    }

    public class OrderInvoice {
        public int Rating;
        public double DistancePrice, WaitingCharge, Distance, BaseFare, BilledToCard;
        public String PictureUrl, DriverName, PickupAddress1, PickupAddress2, DropoffAddress2, DropoffAddress1, TripRequestDate, CreditCard, Notes, BilledToName, DriverGUID;
        public String PickupCity, PickupCountry, PickupState, PickupZipcode, DropoffCity, DropoffCountry, DropoffState, DropoffZipcode;
        public int TripTime;
        public boolean IsFavorite;
        public String ReceiverName;

        public int getRating() {
            // Maps a Rating of 0 to 4 and passes other values through; Rating is public here, so
            // callers reading the field directly see 0 rather than 4.
            return Rating == 0 ? 4 : Rating;
        }
    }
}
