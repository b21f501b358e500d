/*
 * Holds a BodyGetOrderDriverRoute under the GetOrderDriverRoute field; the wrapper adds no data of
 * its own.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamGetOrderDriverRoute {
    /*GetOrderDriverRoute*/
    public BodyGetOrderDriverRoute GetOrderDriverRoute;

    public ParamGetOrderDriverRoute(BodyGetOrderDriverRoute getOrderDriverRoute) {
        this.GetOrderDriverRoute = getOrderDriverRoute;
    }
}
