/*
 * Carries order summaries and TotalCount, with two lists, GetUserOrderList and
 * GetUserReceiverOrderList, under Data.
 */
package com.galdalin.user.model;

import java.util.List;

public class GetUserOrderListResponse extends DefaultResponse {
    public int TotalCount;
    public GetUserOrderListResponse GetUserOrderList, GetUserReceiverOrderList;
    public GetUserOrderList Data;

    public class GetUserOrderList {
        public List<UserOrder> GetUserOrderList, GetUserReceiverOrderList;
    }

    public static class UserOrder {
        /**
         * Defaults to false until code sets it.
         */
        public boolean mIsFromTab;

        public int Rating;
        public String OrderStatus, UserOrderNumber, OrderGuId, Name, ProfilePicture, Address, ModifiedDate, ReasonID, ReasonText;
    }
}
