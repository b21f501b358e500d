/*
 * Puts a BodyEditProfile under one EditProfile field, keeping the passed reference.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamEditProfile {
    /*EditProfile*/
    public BodyEditProfile EditProfile;

    public ParamEditProfile(BodyEditProfile editProfile) {
        this.EditProfile = editProfile;
    }
}
