/*
 * Holds SignIn and SignUp results; getData prefers SignIn and falls back to SignUp, which may be
 * null.
 */
package com.galdalin.user.model;

public class SocialLoginResponse {
    public SignInResponse SignIn;
    public SignInResponse SignUp;
    public SocialLoginResponse SocialLogin;

    public SignInResponse getData() {
        return SignIn != null ? SignIn : SignUp;
    }

}
