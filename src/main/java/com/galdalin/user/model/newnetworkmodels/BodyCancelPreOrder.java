/*
 * Holds an order GUID, an int reason and a session key; the constructor takes the GUID first, then
 * the reason.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyCancelPreOrder {

    public int reasonID;
    public String UserOrderGuID;
    public String LoginSessionKey;

    public BodyCancelPreOrder(String userOrderGuID, int reasonID, String loginSessionKey) {
        this.LoginSessionKey = loginSessionKey;
        this.reasonID = reasonID;
        this.UserOrderGuID = userOrderGuID;
    }
}
