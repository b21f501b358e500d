/*
 * Wraps the delivery-confirmation body in one ConfirmDelivery field; a null argument is stored as
 * null.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamConfirmDelivery {
    /*ConfirmDelivery*/
    public BodyConfirmDelivery ConfirmDelivery;

    public ParamConfirmDelivery(BodyConfirmDelivery confirmDelivery) {
        this.ConfirmDelivery = confirmDelivery;
    }
}
