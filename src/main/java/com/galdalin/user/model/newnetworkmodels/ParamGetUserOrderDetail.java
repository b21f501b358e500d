/*
 * Wraps a BodyGetUserOrderDetail in the GetUserOrderDetail field; the wrapper holds nothing else.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamGetUserOrderDetail {

    /*GetUserOrderDetail*/
    public BodyGetUserOrderDetail GetUserOrderDetail;

    public ParamGetUserOrderDetail(BodyGetUserOrderDetail getUserOrderDetail) {
        this.GetUserOrderDetail = getUserOrderDetail;
    }

}
