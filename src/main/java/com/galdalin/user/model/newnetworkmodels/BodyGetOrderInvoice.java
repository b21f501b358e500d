/*
 * Holds an order GUID and a session key, set once by the constructor in that order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyGetOrderInvoice {

    public String UserOrderGuID;
    public String LoginSessionKey;

    public BodyGetOrderInvoice(String userOrderGuID, String loginSessionKey) {
        this.UserOrderGuID = userOrderGuID;
        this.LoginSessionKey = loginSessionKey;
    }
}
