/*
 * Delivers a single TokenKey string, read through Data.TokenKey.
 */
package com.galdalin.user.model;

public class GetTokenResponse extends DefaultResponse {
    public GetTokenResponse GetToken;
    public GetToken Data;

    public class GetToken {
        public String TokenKey;
    }
}
