// Stand-in for Google Play services' Api: one API a GoogleApiClient connects to, available when the device has what it reads.
package com.google.android.gms.common.api;

import android.content.Context;

public abstract class Api {

	public abstract boolean isAvailable(Context context);
}
