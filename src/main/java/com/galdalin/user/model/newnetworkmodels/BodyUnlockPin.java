/*
 * Holds a PIN string and a session key, both set by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyUnlockPin {

    public String pin;

    public String LoginSessionKey;

    public BodyUnlockPin(String pin, String loginSessionKey) {
        this.pin = pin;
        this.LoginSessionKey = loginSessionKey;
    }
}
