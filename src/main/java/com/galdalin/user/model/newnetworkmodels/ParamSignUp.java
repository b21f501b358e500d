/*
 * Nests a BodySignUp under a single SignUp field, set by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamSignUp {
    /*SignUp*/
    public BodySignUp SignUp;

    public ParamSignUp(BodySignUp signUp) {
        this.SignUp = signUp;
    }
}
