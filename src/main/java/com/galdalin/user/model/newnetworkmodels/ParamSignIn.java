/*
 * Wraps a BodySignIn under one SignIn field, keeping its reference.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamSignIn {
    /*SignIn*/
    public BodySignIn SignIn;

    public ParamSignIn(BodySignIn signIn) {
        this.SignIn = signIn;
    }
}
