/*
 * Wraps a BodyRecoverPassword in a RecoverPassword field; the wrapper carries no other state.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamRecoverPassword {
    /*RecoverPassword*/
    public BodyRecoverPassword RecoverPassword;

    public ParamRecoverPassword(BodyRecoverPassword recoverPassword) {
        this.RecoverPassword = recoverPassword;
    }

}
