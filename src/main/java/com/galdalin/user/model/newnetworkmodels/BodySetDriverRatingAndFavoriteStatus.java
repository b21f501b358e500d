/*
 * Carries a favorite flag, an int rating, order and driver GUIDs, free-text notes and a session
 * key; the constructor sets all six in declared order and stores each value as passed.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodySetDriverRatingAndFavoriteStatus {

    public boolean IsFavorite;
    public int Rating;
    public String UserOrderGuID;
    public String DriverGUID;
    public String Notes;
    public String LoginSessionKey;

    public BodySetDriverRatingAndFavoriteStatus(boolean isFavorite, int rating, String userOrderGuID, String driverGUID, String notes, String loginSessionKey) {
        this.IsFavorite = isFavorite;
        this.Rating = rating;
        this.UserOrderGuID = userOrderGuID;
        this.DriverGUID = driverGUID;
        this.Notes = notes;
        this.LoginSessionKey = loginSessionKey;
    }
}
