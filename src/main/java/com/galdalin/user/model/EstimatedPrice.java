/*
 * Carries a price range, Minimum to Maximum, plus the help and insurance totals.
 */
package com.galdalin.user.model;

public class EstimatedPrice extends DefaultResponse {
    public EstimatedPrice EstimatedPrice;
    public double Minimum, Maximum, TotalHelp, TotalInsurance;
}
