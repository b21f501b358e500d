/*
 * Pairs an order GUID with a session key; the constructor takes them in that order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyGetOrderDriverRoute {

    public String UserOrderGuID;
    public String LoginSessionKey;

    public BodyGetOrderDriverRoute(String userOrderGuID, String loginSessionKey) {
        this.UserOrderGuID = userOrderGuID;
        this.LoginSessionKey = loginSessionKey;
    }
}
