/*
 * Wraps a BodyVerifyMobileCode in a VerifyMobileCode field, which is the wrapper's only state.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamVerifyMobileCode {
    /*VerifyMobileCode*/
    public BodyVerifyMobileCode VerifyMobileCode;

    public ParamVerifyMobileCode(BodyVerifyMobileCode verifyMobileCode) {
        this.VerifyMobileCode = verifyMobileCode;
    }
}
