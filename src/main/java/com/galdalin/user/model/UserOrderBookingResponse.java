/*
 * Carries a UserOrderGuid and an int contactid with the inherited status.
 */
package com.galdalin.user.model;

public class UserOrderBookingResponse extends DefaultResponse {
    public UserOrderBookingResponse UserOrderBooking;

    public int contactid;
    public String UserOrderGuid;
}
