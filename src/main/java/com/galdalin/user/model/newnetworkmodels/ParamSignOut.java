/*
 * Wraps a DefaultBody, which holds just a session key, under SignOut.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamSignOut {
    /*SignOut*/
    public DefaultBody SignOut;

    public ParamSignOut(DefaultBody signOut) {
        this.SignOut = signOut;
    }
}
