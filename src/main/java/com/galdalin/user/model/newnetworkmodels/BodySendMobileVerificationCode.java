/*
 * Holds a phone number and its country code as separate strings, plus a session key, all taken
 * from the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodySendMobileVerificationCode {

    public String PhoneNumber;
    public String CountryCode;
    public String LoginSessionKey;

    public BodySendMobileVerificationCode(String phoneNumber, String countryCode, String loginSessionKey) {
        this.PhoneNumber = phoneNumber;
        this.CountryCode = countryCode;
        this.LoginSessionKey = loginSessionKey;
    }
}
