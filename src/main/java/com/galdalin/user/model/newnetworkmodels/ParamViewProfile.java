/*
 * Wraps a DefaultBody under ViewProfile; its structure matches ParamSignOut apart from the field
 * name.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamViewProfile {
    /*ViewProfile*/
    public DefaultBody ViewProfile;

    public ParamViewProfile(DefaultBody viewProfile) {
        this.ViewProfile = viewProfile;
    }
}
