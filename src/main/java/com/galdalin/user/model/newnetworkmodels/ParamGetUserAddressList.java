/*
 * Nests the address-list query body under a GetUserAddressList field, set once by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamGetUserAddressList {
    /*GetUserAddressList*/
    public BodyGetUserAddressList GetUserAddressList;

    public ParamGetUserAddressList(BodyGetUserAddressList getUserAddressList) {
        this.GetUserAddressList = getUserAddressList;
    }
}
