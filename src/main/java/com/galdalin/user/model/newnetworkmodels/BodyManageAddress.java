/*
 * Only the session key comes from the constructor; every address, contact and coordinate field is
 * assigned afterwards and otherwise keeps its default: null strings, 0.0 coordinates and Status
 * false.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyManageAddress {

    public String Address1;
    public String Address2;
    public String AddressGUId;
    public String AddressType;
    public String City;
    public String Country;
    public String CountryCode;
    public String Email;
    public String FirstName;
    public String Landmark;
    public String LastName;
    public double Latitude;
    public double Longitude;
    public String PhoneNumber;
    public String State;
    public boolean Status;
    public String ZipCode;
    public String LoginSessionKey;

    public BodyManageAddress(String loginSessionKey) {
        this.LoginSessionKey = loginSessionKey;
    }
}
