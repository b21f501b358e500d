/*
 * Has the same two fields as the start-top-up body: an order ID and a session key.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyTopUpWallet {

    public String Order_id;
    public String LoginSessionKey;

    public BodyTopUpWallet(String order_id, String loginSessionKey) {
        Order_id = order_id;
        LoginSessionKey = loginSessionKey;
    }
}
