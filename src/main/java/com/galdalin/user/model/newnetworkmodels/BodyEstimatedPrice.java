/*
 * Only the session key is set by the constructor; the distance, package and value numbers start at
 * 0 and the two flag strings at null until assigned.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyEstimatedPrice {

    public int Distance;
    public String IncludeInsurance;
    public int PackageQuantity;
    public int PackageSize;
    public int PackageVolume;
    public int PackageWeight;
    public long TotalValue;
    public String UseExtraHelper;
    public String LoginSessionKey;

    public BodyEstimatedPrice(String loginSessionKey) {
        this.LoginSessionKey = loginSessionKey;
    }

}
