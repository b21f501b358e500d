/*
 * Nests a BodyManageAddress under the ManageAddress field, keeping the reference given.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamManageAddress {
    /*ManageAddress*/
    public BodyManageAddress ManageAddress;

    public ParamManageAddress(BodyManageAddress manageAddress) {
        this.ManageAddress = manageAddress;
    }
}
