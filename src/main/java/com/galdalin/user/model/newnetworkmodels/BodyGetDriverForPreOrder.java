/*
 * Pairs an order GUID with a session key, both set by the constructor in that order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyGetDriverForPreOrder {

    public String UserOrderGuID;
    public String LoginSessionKey;

    public BodyGetDriverForPreOrder(String userOrderGuID, String loginSessionKey) {
        this.UserOrderGuID = userOrderGuID;
        this.LoginSessionKey = loginSessionKey;
    }
}
