// Stand-in for the Zendesk SDK's AnonymousIdentity: an identity given by name and e-mail only.
package com.zendesk.sdk.model.network;

public class AnonymousIdentity implements Identity {

	public static class Builder {
		private final AnonymousIdentity mIdentity = new AnonymousIdentity();

		public Builder withNameIdentifier(String name) {
			mIdentity.mName = name;
			return this;
		}

		public Builder withEmailIdentifier(String email) {
			mIdentity.mEmail = email;
			return this;
		}

		public Identity build() {
			return mIdentity;
		}
	}

	private String mName, mEmail;

	public String getName() {
		return mName;
	}

	public String getEmail() {
		return mEmail;
	}
}
