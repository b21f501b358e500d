/*
 * Carries old and new password strings plus a session key, each assigned straight from the
 * constructor arguments in declared order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyChangePassword {

    public String OldPassword;
    public String NewPassword;
    public String LoginSessionKey;

    public BodyChangePassword(String oldPassword, String newPassword, String loginSessionKey) {
        this.OldPassword = oldPassword;
        this.NewPassword = newPassword;
        this.LoginSessionKey = loginSessionKey;
    }
}
