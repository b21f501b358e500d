/*
 * Puts a BodyGetUserOrderList under a GetUserOrderList field, storing the passed reference.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamGetUserOrderList {
    /*GetUserOrderList*/
    public BodyGetUserOrderList GetUserOrderList;

    public ParamGetUserOrderList(BodyGetUserOrderList getUserOrderList) {
        this.GetUserOrderList = getUserOrderList;
    }
}
