/*
 * Wraps a BodyEstimatedPrice in an EstimatedPrice field; fields set on that body later still show
 * through.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamEstimatedPrice {

    /*EstimatedPrice*/
    public BodyEstimatedPrice EstimatedPrice;

    public ParamEstimatedPrice(BodyEstimatedPrice estimatedPrice) {
        this.EstimatedPrice = estimatedPrice;
    }

}
