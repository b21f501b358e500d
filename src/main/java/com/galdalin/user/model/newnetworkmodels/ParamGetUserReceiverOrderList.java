/*
 * Reuses BodyGetUserOrderList; only the field name GetUserReceiverOrderList sets this class apart
 * from ParamGetUserOrderList.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamGetUserReceiverOrderList {
    /*GetUserReceiverOrderList*/
    public BodyGetUserOrderList GetUserReceiverOrderList;

    public ParamGetUserReceiverOrderList(BodyGetUserOrderList getUserReceiverOrderList) {
        this.GetUserReceiverOrderList = getUserReceiverOrderList;
    }
}
