/*
 * Gives profile data through Data: names, contact, location, promo code, order counts as Strings
 * and Balance as a double.
 */
package com.galdalin.user.model;

public class ViewProfileResponse extends DefaultResponse {
    public ViewProfileResponse ViewProfile;
    public Profile Data;
    public class Profile {
        public String FirstName, LastName, Email, PromoCode, PhoneNumber, PictureUrl, City, State, Country,CountryCode, OrderPendingCount, OrderCompletedCount, OrderCount;
        public double Balance;
    }
}
