// Stand-in for the Zendesk SDK's ZendeskConfig: keeps the identity and the push identifier registered for it; no help desk server is reached.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.network.Identity;
import com.zendesk.sdk.model.network.PushRegistrationResponse;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import retrofit.client.Response;

public enum ZendeskConfig {
	INSTANCE;

	private Identity mIdentity;
	private String mPushIdentifier;

	public void setIdentity(Identity identity) {
		mIdentity = identity;
	}

	public Identity getIdentity() {
		return mIdentity;
	}

	/** Push is registered for the identity set, so it fails without one or without an identifier. */
	public void enablePushWithIdentifier(String identifier, ZendeskCallback<PushRegistrationResponse> callback) {
		if (mIdentity == null || identifier == null || identifier.length() == 0) {
			callback.onError(new ErrorResponse(mIdentity == null ? "No identity set" : "No push identifier"));
			return;
		}
		mPushIdentifier = identifier;
		callback.onSuccess(new PushRegistrationResponse(identifier));
	}

	/** No HTTP exchange happens, so a success carries no Response. */
	public void disablePush(String identifier, ZendeskCallback<Response> callback) {
		if (identifier == null || !identifier.equals(mPushIdentifier)) {
			callback.onError(new ErrorResponse("Push identifier not registered: " + identifier));
			return;
		}
		mPushIdentifier = null;
		callback.onSuccess(null);
	}
}
