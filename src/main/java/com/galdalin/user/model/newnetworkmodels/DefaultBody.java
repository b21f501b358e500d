/*
 * Holds only a session key, for operations that need no other data.
 */
package com.galdalin.user.model.newnetworkmodels;

public class DefaultBody {
    public String LoginSessionKey;

    public DefaultBody(String loginSessionKey) {
        this.LoginSessionKey = loginSessionKey;
    }
}
