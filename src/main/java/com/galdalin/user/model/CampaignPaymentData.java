/*
 * Bundles sender, recipient, item, payment, position and timing details for one campaign payment,
 * all as Strings set once through the constructor.
 */
package com.galdalin.user.model;

public class CampaignPaymentData {

	public String senderName;
	public String senderEmail;
	public String senderPhoneNumber;
	public String recipientName;
	public String recipientPhoneNumber;
	public String recipientAddress;

	public String itemId;
	public String transactionDate;
	
	public String message;
	
	public String paymentId;
	
	public String latitude;
	public String longitude;

	public String requestSentTime;

	/**
	 * Argument order differs from field order: recipientPhoneNumber precedes recipientAddress, and
	 * longitude comes before latitude; since every parameter is a String, a swapped pair still
	 * compiles, so callers must match this order.
	 */
	public CampaignPaymentData(String senderName,
			String senderEmail, String senderPhoneNumber,
			String recipientName, String recipientPhoneNumber,String recipientAddress, String itemId, String paymentId,
			String transactionDate, String longitude, String latitude,
			String message, String requestSentTime) {
		super();
		this.senderName = senderName;
		this.senderEmail = senderEmail;
		this.senderPhoneNumber = senderPhoneNumber;
		this.recipientName = recipientName;
		this.recipientAddress = recipientAddress;
		this.recipientPhoneNumber = recipientPhoneNumber;
		this.itemId = itemId;
		this.paymentId = paymentId;
		this.transactionDate = transactionDate;
		this.latitude = latitude;
		this.longitude = longitude;
		this.message = message;
		this.requestSentTime = requestSentTime;
	}

}
