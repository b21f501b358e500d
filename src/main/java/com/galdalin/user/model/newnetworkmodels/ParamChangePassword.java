/*
 * Nests a BodyChangePassword under a single ChangePassword field, which holds the reference it was
 * given.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamChangePassword {

    /*ChangePassword*/
    public BodyChangePassword ChangePassword;

    public ParamChangePassword(BodyChangePassword changePassword) {
        this.ChangePassword = changePassword;
    }

}
