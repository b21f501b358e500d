/*
 * Carries a LoginSessionKey and profile strings in Data, with SignIn and SignUp members each
 * holding a nested SignInResponse of the same shape.
 */
package com.galdalin.user.model;

public class SignInResponse extends DefaultResponse {
    public SignInResponse SignIn;
    public SignInResponse SignUp;
    public SignIn Data;

    /**
     * Not static, so building one needs an enclosing instance, as in response.new SignIn(...).
     */
    public class SignIn {
        public String LoginSessionKey, ChangePassword, IsPhoneVerified,PictureUrl, FirstName, LastName, Email,City,State,Country, CountryCode,  Latitude, Longitude;

        /**
         * Leaves every field null for filling afterwards.
         */
        public SignIn() {
        }

        /**
         * emailId fills Email.
         */
        public SignIn(String loginSessionKey, String changePassword, String isPhoneVerified,String pictureUrl, String firstName, String lastName, String emailId, String city, String state, String country,String countryCode, String latitude, String longitude) {
            // Assigns each argument to its matching field in the given order with no checks, so
            // null arguments leave null fields.
            LoginSessionKey = loginSessionKey;
            ChangePassword = changePassword;
            IsPhoneVerified = isPhoneVerified;
            PictureUrl = pictureUrl;
            FirstName = firstName;
            LastName = lastName;
            Email = emailId;
            City = city;
            State = state;
            Country = country;
            CountryCode = countryCode;
            Latitude = latitude;
            Longitude = longitude;
        }
    }

    public class SignUp {
        public String LoginSessionKey, ChangePassword, IsPhoneVerified,PictureUrl, FirstName, LastName, Email,City,State,Country, CountryCode,  Latitude, Longitude;
    }
}
