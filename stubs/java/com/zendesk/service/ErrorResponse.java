// Stand-in for the Zendesk SDK's ErrorResponse: why a Zendesk call failed.
package com.zendesk.service;

public class ErrorResponse {

	private final String mReason;

	public ErrorResponse(String reason) {
		mReason = reason;
	}

	public String getReason() {
		return mReason;
	}

	@Override
	public String toString() {
		return mReason;
	}
}
