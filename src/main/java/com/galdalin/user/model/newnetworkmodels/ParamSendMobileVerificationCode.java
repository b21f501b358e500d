/*
 * Puts a BodySendMobileVerificationCode under one SendMobileVerificationCode field, which holds
 * the same object the constructor was given.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamSendMobileVerificationCode {
    /*SendMobileVerificationCode*/
    public BodySendMobileVerificationCode SendMobileVerificationCode;

    public ParamSendMobileVerificationCode(BodySendMobileVerificationCode sendMobileVerificationCode) {
        this.SendMobileVerificationCode = sendMobileVerificationCode;
    }
}
