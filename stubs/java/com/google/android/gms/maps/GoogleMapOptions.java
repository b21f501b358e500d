// Stand-in for Google Play services' GoogleMapOptions: options for a MapView made in code; the app sets none.
package com.google.android.gms.maps;

public class GoogleMapOptions {
}
