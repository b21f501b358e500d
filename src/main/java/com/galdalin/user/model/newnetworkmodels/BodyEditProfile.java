/*
 * Only the session key comes from the constructor; the five profile strings start null until the
 * caller assigns them.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyEditProfile {

    public String CountryCode;
    public String Email;
    public String FirstName;
    public String LastName;
    public String PhoneNumber;
    public String LoginSessionKey;

    public BodyEditProfile(String loginSessionKey) {
        this.LoginSessionKey = loginSessionKey;
    }
}
