/*
 * Wraps a BodySetDriverRatingAndFavoriteStatus in a field named after the same operation; the
 * constructor stores the passed reference and adds nothing else.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamSetDriverRatingAndFavoriteStatus {

    /*SetDriverRatingAndFavoriteStatus*/
    public BodySetDriverRatingAndFavoriteStatus SetDriverRatingAndFavoriteStatus;

    public ParamSetDriverRatingAndFavoriteStatus(BodySetDriverRatingAndFavoriteStatus setDriverRatingAndFavoriteStatus) {
        this.SetDriverRatingAndFavoriteStatus = setDriverRatingAndFavoriteStatus;
    }
}
