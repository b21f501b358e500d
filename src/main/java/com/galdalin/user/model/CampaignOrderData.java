/*
 * Pairs a chosen CampaignItem with the recipient's name, phone number and address.
 */
package com.galdalin.user.model;

public class CampaignOrderData {

	public CampaignItem campaignItem;
	public String recipientName;
	public String recipientPhoneNumber;
	public String recipientAddress;

}
