/*
 * Stores an order GUID and a session key, both assigned by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyGetUserOrderDetail {

    public String UserOrderGuID;
    public String LoginSessionKey;

    public BodyGetUserOrderDetail(String userOrderGuID, String loginSessionKey) {
        this.UserOrderGuID = userOrderGuID;
        this.LoginSessionKey = loginSessionKey;
    }
}
