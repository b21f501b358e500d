/*
 * Holds a type string, a value string, a country code and a session key, all set by the
 * constructor in declared order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyRecoverPassword {

    public String Type;
    public String Value;
    public String CountryCode;
    public String LoginSessionKey;

    public BodyRecoverPassword(String type, String value, String countryCode, String loginSessionKey) {
        this.Type = type;
        this.Value = value;
        this.CountryCode = countryCode;
        this.LoginSessionKey = loginSessionKey;
    }
}
