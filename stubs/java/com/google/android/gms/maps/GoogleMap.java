// Stand-in for Google Play services' GoogleMap: the camera, padding, markers, polylines, info window marker, device location and listeners of one MapView, kept so a screen or a test can read them back.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	final MapView mView;
	final Handler mHandler = new Handler(Looper.getMainLooper());
	final Rect mPadding = new Rect();
	CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	public final List<Marker> mMarkers = new ArrayList<>();
	public final List<PolylineOptions> mPolylines = new ArrayList<>();
	public OnCameraChangeListener mOnCameraChangeListener;
	public OnMyLocationChangeListener mOnMyLocationChangeListener;
	public InfoWindowAdapter mInfoWindowAdapter;
	public Marker mInfoWindowMarker;
	public boolean mMyLocationEnabled;
	public Location mMyLocation;

	private final android.location.LocationListener mLocationListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mMyLocation = location;
			mView.invalidate();
			if (mOnMyLocationChangeListener != null)
				mOnMyLocationChangeListener.onMyLocationChange(location);
		}
	};

	GoogleMap(MapView view) {
		mView = view;
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.mTarget;
		float zoom = update.mZoom;
		if (update.mBounds != null) {
			// Centre of the bounds, at the largest zoom that shows them inside padding and margin.
			double[] sw = unit(update.mBounds.southwest), ne = unit(update.mBounds.northeast);
			target = latLng((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2);
			DisplayMetrics dm = mView.getResources().getDisplayMetrics();
			int w = (mView.getWidth() > 0 ? mView.getWidth() : dm.widthPixels) - mPadding.left - mPadding.right - 2 * update.mPadding;
			int h = (mView.getHeight() > 0 ? mView.getHeight() : dm.heightPixels) - mPadding.top - mPadding.bottom - 2 * update.mPadding;
			double perPixel = Math.max((ne[0] - sw[0]) / Math.max(1, w), (sw[1] - ne[1]) / Math.max(1, h));
			zoom = (float) Math.max(2, Math.min(21, -Math.log(perPixel * 256 * dm.density) / Math.log(2)));
		}
		mCameraPosition = new CameraPosition(target, zoom);
		cameraChanged();
	}

	// No animation here: the camera is at the target at once.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		mView.invalidate();
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
		mView.invalidate();
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
		mInfoWindowMarker = null;
		mView.invalidate();
	}

	public void setPadding(int left, int top, int right, int bottom) {
		mPadding.set(left, top, right, bottom);
		mView.invalidate();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
		track(enabled);
	}

	/** Called by Marker.showInfoWindow: the marker whose window shows (the adapter is asked when the
	 * map draws it, which this stand-in does not). */
	public void showInfoWindow(Marker marker) {
		mInfoWindowMarker = marker;
	}

	/**
	 * Follows the device's GPS and network providers while on, starting from their last known
	 * location.
	 */
	void track(boolean on) {
		LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(mLocationListener);
		if (!on)
			return;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			if (lm.getAllProviders().contains(provider))
				lm.requestLocationUpdates(provider, 1000, 0, mLocationListener, Looper.getMainLooper());
		Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		final Location known = last != null ? last : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (known != null)
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mLocationListener.onLocationChanged(known);
				}
			});
	}

	/** Redraws, then tells the camera listener on the main looper, as the map does after a frame. */
	void cameraChanged() {
		mView.invalidate();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null)
					mOnCameraChangeListener.onCameraChange(mCameraPosition);
			}
		});
	}

	/** Moves the camera by a drag of dx, dy pixels, without telling the listener. */
	void pan(float dx, float dy) {
		double scale = scale();
		double[] c = unit(mCameraPosition.target);
		mCameraPosition = new CameraPosition(latLng(c[0] - dx / scale, Math.max(0, Math.min(1, c[1] - dy / scale))), mCameraPosition.zoom);
		mView.invalidate();
	}

	/** Width of the world in pixels: 256 dp at zoom 0, doubled by each zoom level. */
	private double scale() {
		return 256 * mView.getResources().getDisplayMetrics().density * Math.pow(2, mCameraPosition.zoom);
	}

	/** Web Mercator position of a point, both axes from 0 to 1 (x east, y south). */
	private static double[] unit(LatLng point) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
		return new double[] { (point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) };
	}

	private static LatLng latLng(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), ((x % 1) + 1) % 1 * 360 - 180);
	}
}
