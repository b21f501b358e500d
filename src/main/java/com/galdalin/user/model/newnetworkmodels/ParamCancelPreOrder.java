/*
 * Wraps a BodyCancelPreOrder under the CancelPreOrder field, storing the reference passed in.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamCancelPreOrder {

    /*CancelPreOrder*/
    public BodyCancelPreOrder CancelPreOrder;

    public ParamCancelPreOrder(BodyCancelPreOrder cancelPreOrder) {
        this.CancelPreOrder = cancelPreOrder;
    }
}
