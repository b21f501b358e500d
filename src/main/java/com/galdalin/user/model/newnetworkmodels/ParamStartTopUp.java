/*
 * Wraps a BodyStartTopUp in one StartTopUp field, storing the passed reference.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamStartTopUp {

    /* StartTopUp*/
    public BodyStartTopUp StartTopUp;

    public ParamStartTopUp(BodyStartTopUp startTopUp) {
        this.StartTopUp = startTopUp;
    }
}
