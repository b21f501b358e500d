/*
 * Describes one address with contact details, coordinates kept as Strings, and a boolean Status.
 */
package com.galdalin.user.model;

public class ManageAddress2 {
    public String FirstName, LastName, Email, PhoneNumber, Address1, Address2, City, State, Country, Latitude, Longitude;
    public String AddressGUId, AddressType, Landmark, CountryCode, ZipCode;
    public boolean Status;
}
