/*
 * Only the session key is set by the constructor; the twelve account, device and social-login
 * strings stay null until the caller assigns them.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodySignUp {

    public String AppName;
    public String DeviceId;
    public String DeviceType;
    public String Email;
    public String FirstName;
    public String IPAddress;
    public String LastName;
    public String Password;
    public String Resolution;
    public String SocialType;
    public String Socialid;
    public String TimeZone;
    public String LoginSessionKey;

    public BodySignUp(String loginSessionKey) {
        this.LoginSessionKey = loginSessionKey;
    }
}
