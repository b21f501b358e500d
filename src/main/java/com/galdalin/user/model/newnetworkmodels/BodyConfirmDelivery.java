/*
 * Groups a long driver ID with order GUID, transaction ID and session key strings; the constructor
 * sets all four, taking arguments in field order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyConfirmDelivery {

    public long DriverID;
    public String UserOrderGuID;
    public String TransactionId;
    public String LoginSessionKey;

    public BodyConfirmDelivery(long driverID, String userOrderGuID, String transactionId, String loginSessionKey) {
        this.DriverID = driverID;
        this.UserOrderGuID = userOrderGuID;
        this.TransactionId = transactionId;
        this.LoginSessionKey = loginSessionKey;
    }
}
