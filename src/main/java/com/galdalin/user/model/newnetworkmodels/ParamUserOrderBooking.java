/*
 * Holds a BodyUserOrderBooking under the UserOrderBooking field, storing the exact object passed
 * in.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamUserOrderBooking {

    /*UserOrderBooking*/
    public BodyUserOrderBooking UserOrderBooking;

    public ParamUserOrderBooking(BodyUserOrderBooking userOrderBooking) {
        this.UserOrderBooking = userOrderBooking;
    }
}
