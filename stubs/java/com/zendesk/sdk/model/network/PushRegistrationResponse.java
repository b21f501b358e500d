// Stand-in for the Zendesk SDK's PushRegistrationResponse: the push identifier that was registered.
package com.zendesk.sdk.model.network;

public class PushRegistrationResponse {

	private final String mIdentifier;

	public PushRegistrationResponse(String identifier) {
		mIdentifier = identifier;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	@Override
	public String toString() {
		return "PushRegistrationResponse " + mIdentifier;
	}
}
