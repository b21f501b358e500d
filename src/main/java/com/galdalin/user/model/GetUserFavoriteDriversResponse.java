/*
 * Lists favorite drivers via Data.UserFavoriteDrivers, each with ids, picture, name and two
 * ratings read through getters.
 */
package com.galdalin.user.model;

import java.util.List;

public class GetUserFavoriteDriversResponse extends DefaultResponse {
    public int TotalCount, UserId;
    public GetUserFavoriteDriversResponse GetUserFavoriteDrivers;
    public GetUserFavoriteDrivers Data;

    public class GetUserFavoriteDrivers {
        public List<UserFavoriteDrivers> UserFavoriteDrivers;
    }

    public class UserFavoriteDrivers {
        protected int UserRating;
        public int UserId, OverAllRating;
        public String PictureUrl, DriverGuId, Name;
        
        /**
         * Both getters turn 0 into 4; UserRating is protected, so callers must use its getter,
         * while OverAllRating stays public and raw.
         */
        public int getUserRating() {
            return UserRating == 0 ? 4 : UserRating;
        }

        public int getOverAllRating() {
            return OverAllRating == 0 ? 4 : OverAllRating;
        }
    }
}
