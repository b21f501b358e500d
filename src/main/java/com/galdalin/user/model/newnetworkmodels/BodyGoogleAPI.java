/*
 * Holds a URL string and a session key, both set by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyGoogleAPI {

    public String url;
    public String LoginSessionKey;

    public BodyGoogleAPI(String url, String loginSessionKey) {
        this.url = url;
        this.LoginSessionKey = loginSessionKey;
    }
}
