package com.galdalin.user.model;

public class TopupRequest {
	/**
	 * {
    "order_id": "string",
    "url": "string"
}
	 */
	public String order_id;
	/**
	 * Both fields are plain strings matching the JSON keys above.
	 */
	public String url;

}
