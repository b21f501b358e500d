/*
 * Holds a session key and a device ID; note that the constructor takes the session key first.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyUpdatePushReg {

    public String LoginSessionKey;
    public String DeviceID;

    public BodyUpdatePushReg(String loginSessionKey, String deviceID) {
        this.LoginSessionKey = loginSessionKey;
        this.DeviceID = deviceID;
    }
}
