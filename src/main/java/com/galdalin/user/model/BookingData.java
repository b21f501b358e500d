/*
 * Gathers everything one booking needs in mutable public fields: pickup and dropoff addresses,
 * recipient, package, insurance, helper, route figures and payment.
 */
package com.galdalin.user.model;

public class BookingData {
	
	
    /**
     * Static, so it can be created without a BookingData; its ints start at 0 and mMessage at
     * null.
     */
    public static class PackageInfo {
        public int mQuantity, mSize, mVolume, mWeight;
        public String mMessage;
    }
    public String mSignatureUrl, mPackagePhoto, mRecipientPhoto, mUserMessage;

    public ManageAddress2 mPickupAddress;
    public boolean mPickupNow = false;
    public long mPickupTime;

    public ManageAddress2 mDropoffAddress;
    public String mRecipientName, mRecipientPhone;

    public PackageInfo mPackageInfo;
    public boolean mInsurance = false;
    public long mInsuranceValue = 0;
    
    public boolean mUseHelper = false;
    public int mDistanceValue, mDurationValue;

    public String mPaymentType, mPaymentToken;
    public double mPromoCodeAmount;
}
