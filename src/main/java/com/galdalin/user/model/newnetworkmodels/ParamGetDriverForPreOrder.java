/*
 * Nests a BodyGetDriverForPreOrder under a single GetDriverForPreOrder field, storing the exact
 * object passed to the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamGetDriverForPreOrder {
    /*GetDriverForPreOrder*/
    public BodyGetDriverForPreOrder GetDriverForPreOrder;

    public ParamGetDriverForPreOrder(BodyGetDriverForPreOrder getDriverForPreOrder) {
        this.GetDriverForPreOrder = getDriverForPreOrder;
    }
}
