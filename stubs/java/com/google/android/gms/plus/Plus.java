// Stand-in for Google Play services' Plus: the signed-in person and account, read from the first Google account in the device's AccountManager.
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

import java.util.UUID;

public class Plus {

	public static final Api API = new Api() {
		@Override
		public boolean isAvailable(Context context) {
			return account(context) != null;
		}
	};

	public static final Scope SCOPE_PLUS_LOGIN = new Scope("plus.login");

	public static final People PeopleApi = new People();

	public static final Accounts AccountApi = new Accounts();

	public static class People {
		/**
		 * The account's user data "displayName" and "imageUrl" give the name and the image; without
		 * them the name is the account name before '@' and there is no image.
		 */
		public Person getCurrentPerson(GoogleApiClient client) {
			Account account = account(client.getContext());
			if (account == null)
				return null;
			AccountManager am = AccountManager.get(client.getContext());
			String name = am.getUserData(account, "displayName");
			if (name == null)
				name = account.name.split("@")[0];
			return new Person(UUID.nameUUIDFromBytes(account.name.getBytes()).toString(), name, am.getUserData(account, "imageUrl"));
		}
	}

	public static class Accounts {
		public String getAccountName(GoogleApiClient client) {
			Account account = account(client.getContext());
			return account == null ? null : account.name;
		}
	}

	static Account account(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0] : null;
	}
}
