// Stand-in for Google Play services' MapView: a plain ground (no tiles; it draws neither markers nor lines, its GoogleMap keeps them) that pans the camera when dragged.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final GoogleMap mMap = new GoogleMap(this);
	private float mLastX, mLastY;
	private boolean mMoved;

	public MapView(Context context) {
		this(context, (AttributeSet) null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(0xFFE8E4DC);
	}

	public MapView(Context context, GoogleMapOptions options) {
		this(context);
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		mMap.mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	// The map keeps no state across a recreation: the screens restore their camera themselves.
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onResume() {
		if (mMap.mMyLocationEnabled)
			mMap.track(true);
	}

	public void onPause() {
		mMap.track(false);
	}

	public void onDestroy() {
		mMap.track(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			mMap.pan(event.getX() - mLastX, event.getY() - mLastY);
			mMoved = true;
			break;
		case MotionEvent.ACTION_UP:
			// Like the map, the camera listener hears of a drag once it ends.
			if (mMoved)
				mMap.cameraChanged();
			break;
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}
}
