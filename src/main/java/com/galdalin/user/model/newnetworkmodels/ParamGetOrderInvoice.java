/*
 * Wraps a BodyGetOrderInvoice in a GetOrderInvoice field, keeping the reference it receives.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamGetOrderInvoice {
    /*GetOrderInvoice*/
    public BodyGetOrderInvoice GetOrderInvoice;

    public ParamGetOrderInvoice(BodyGetOrderInvoice getOrderInvoice) {
        this.GetOrderInvoice = getOrderInvoice;
    }
}
