// Stand-in for Google Play services' Scope: the name of an access scope a client asks for.
package com.google.android.gms.common.api;

public class Scope {

	public final String mName;

	public Scope(String name) {
		mName = name;
	}
}
