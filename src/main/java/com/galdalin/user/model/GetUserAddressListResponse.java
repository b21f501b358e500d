/*
 * Carries a user's saved addresses through Data.GetUserAddressList along with TotalCount;
 * UserAddress can also be built from a ManageAddress2.
 */
package com.galdalin.user.model;

import java.util.List;

public class GetUserAddressListResponse extends DefaultResponse {
    public GetUserAddressList Data;
    
    public GetUserAddressListResponse GetUserAddressList, UserAddressList;
    public int TotalCount;

    public class GetUserAddressList {
        public List<UserAddress> GetUserAddressList;
    }

    public static class UserAddress {
        public String Name, Address, Address2, Landmark, City, ZipCode, State, Country,EmailId,PhoneNo,Status, Latitude, Longitude;
        public String AddressGuId, CountryCode;
        
        /**
         * Both search links stay null unless set; no constructor fills them.
         */
        public GooglePredictions.Prediction googlePrediction;
    	public GaldalinAddressSearch.Result galdalinSearchResult;
        
        public UserAddress() {
        }
        
        /**
         * Copies fields one by one; AddressType and Status are not copied, and a null address
         * throws NullPointerException.
         */
        public UserAddress(ManageAddress2 address) {
			Latitude = address.Latitude;
        	Longitude = address.Longitude;
        	// String concatenation turns a null part into the text "null", so FirstName "A" with a
        	// null LastName gives "A null".
        	Name = address.FirstName + " " + address.LastName;
        	Address = address.Address1;
        	Address2 = address.Address2;
        	City = address.City;
        	State = address.State;
        	Country = address.Country;
        	EmailId = address.Email;
        	PhoneNo = address.PhoneNumber;
        	AddressGuId = address.AddressGUId;
        	Landmark = address.Landmark;
        	CountryCode = address.CountryCode;
        	ZipCode = address.ZipCode;
        }
    }
}
