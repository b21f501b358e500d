/*
 * Holds a verification code string and a session key, both set by the constructor in that order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyVerifyMobileCode {

    public String VerificationCode;
    public String LoginSessionKey;

    public BodyVerifyMobileCode(String verificationCode, String loginSessionKey) {
        this.VerificationCode = verificationCode;
        this.LoginSessionKey = loginSessionKey;
    }
}
