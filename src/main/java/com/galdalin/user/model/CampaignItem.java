/*
 * Describes one campaign item with its title, image, description, price in both int and text form,
 * and payment URL.
 */
package com.galdalin.user.model;

public class CampaignItem {

	public String itemID;
	public String itemTitle;
	public String imageURL;
	public String itemDesc;
	public int price;
	public String textPrice;
	public String paymentURL;
	
	/**
	 * Leaves every String null and price at 0.
	 */
	public CampaignItem(){}
	public CampaignItem(String itemID, String itemTitle, String imageURL,
			String itemDesc, int price, String textPrice, String paymentURL) {
		super();
		this.itemID = itemID;
		this.itemTitle = itemTitle;
		this.imageURL = imageURL;
		this.itemDesc = itemDesc;
		this.price = price;
		this.textPrice = textPrice;
		this.paymentURL = paymentURL;
	}
	
}
