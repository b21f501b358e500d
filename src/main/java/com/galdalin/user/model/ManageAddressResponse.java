/*
 * Carries an AddressGUId alongside the inherited response code and message.
 */
package com.galdalin.user.model;

public class ManageAddressResponse extends DefaultResponse {
    public ManageAddressResponse ManageAddress;
    public String AddressGUId;
}
