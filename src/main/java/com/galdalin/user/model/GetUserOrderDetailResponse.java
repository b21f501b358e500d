/*
 * Gives full order details through Data.GetUserOrderDetail plus CurrentOrderStatus; each entry
 * covers package, recipient, address, payment, insurance and helper fields, mostly as Strings.
 */
package com.galdalin.user.model;

import java.util.List;

public class GetUserOrderDetailResponse extends DefaultResponse {
	public String CurrentOrderStatus;
	public GetUserOrderDetailResponse GetUserOrderDetail;
	public GetUserOrderDetail Data;

	public class GetUserOrderDetail {
		public List<UserOrderDetail> GetUserOrderDetail;
	}

	public class UserOrderDetail {
		/**
		 * Protected, so read it with getDriverRating.
		 */
		protected int DriverRating;
		public int PackageQuantity, ETADelivery;
		public long TotalValue;
		public double PackageWeight, PackageVolume, OrderCost;
		public float Distance;
		public String Landmark, PickupTime, PackageSize, PhoneNo, Name, Email, CountryCode, City, Country, OrderSection;
		public String PackagePhoto, RecipientPhoto, RecipientProfilePicture, RecipientMessage, RecipientSignature, IncludeInsurance, PickupType, UseExtraHelper, PaymentType, PictureUrl, StatusTime;
		public String PackageDetails, Address1, Address2, UserOrderNumber, ZipCode, State, Latitude, Longitude, UserGuID, AddressGUID, OtherRecipientName, OtherRecipientPhone;

		public int getDriverRating() {
			// Returns the raw value, so 0 stays 0 here, unlike the rating getters elsewhere that
			// map 0 to 4.
			return DriverRating;
		}
	}
}
