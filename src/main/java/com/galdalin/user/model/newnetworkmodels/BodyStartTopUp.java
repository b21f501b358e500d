/*
 * Holds an order ID string and a session key, both set by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyStartTopUp {

    public String Order_id;
    public String LoginSessionKey;

    public BodyStartTopUp(String order_id, String loginSessionKey) {
        Order_id = order_id;
        LoginSessionKey = loginSessionKey;
    }
}
