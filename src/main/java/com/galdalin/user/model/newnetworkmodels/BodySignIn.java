/*
 * The constructor sets only the session key; credentials, device details, coordinates (kept as
 * strings here) and the time zone remain null until the caller fills them.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodySignIn {

    public String AppName;
    public String DeviceID;
    public String DeviceType;
    public String IPAddress;
    public String Latitude;
    public String Longitude;
    public String Password;
    public String Resolution;
    public String TimeZone;
    public String Username;
    public String LoginSessionKey;

    public BodySignIn(String loginSessionKey) {
        this.LoginSessionKey = loginSessionKey;
    }
}
