/*
 * Holds an int page index and size, an order status string and a session key, all set by the
 * constructor in that order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyGetUserOrderList {

    public int PageIndex;
    public int PageSize;
    public String OrderStatus;
    public String LoginSessionKey;

    public BodyGetUserOrderList(int pageIndex, int pageSize, String orderStatus, String loginSessionKey) {
        this.PageIndex = pageIndex;
        this.PageSize = pageSize;
        this.OrderStatus = orderStatus;
        this.LoginSessionKey = loginSessionKey;
    }
}
