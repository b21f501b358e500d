// Stand-in for Google Play services' MapView: draws its GoogleMap's lines, markers, device location and info window on a plain ground (no map tiles), and pans the camera when dragged.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapView extends FrameLayout {

	private final GoogleMap mMap = new GoogleMap(this);
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
		setWillNotDraw(false);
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
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4DC);
		mPaint.setStyle(Paint.Style.STROKE);
		for (PolylineOptions line : mMap.mPolylines) {
			Path path = new Path();
			for (int i = 0; i < line.mPoints.size(); i++) {
				PointF p = mMap.toScreen(line.mPoints.get(i));
				if (i == 0)
					path.moveTo(p.x, p.y);
				else
					path.lineTo(p.x, p.y);
			}
			mPaint.setColor(line.mColor);
			mPaint.setStrokeWidth(line.mWidth);
			canvas.drawPath(path, mPaint);
		}
		mPaint.setStyle(Paint.Style.FILL);
		float infoBottom = 0;
		for (Marker marker : mMap.mMarkers) {
			PointF p = mMap.toScreen(marker.mPosition);
			float top = p.y;
			if (marker.mIcon != null) {
				// The image stands on the point, centred.
				Drawable d = getContext().getDrawable(marker.mIcon.mResourceId);
				top -= d.getIntrinsicHeight();
				d.setBounds((int) p.x - d.getIntrinsicWidth() / 2, (int) top, (int) p.x + d.getIntrinsicWidth() / 2, (int) p.y);
				d.draw(canvas);
			} else {
				mPaint.setColor(Color.RED);
				canvas.drawCircle(p.x, p.y, 12, mPaint);
			}
			if (marker == mMap.mInfoWindowMarker)
				infoBottom = top;
		}
		if (mMap.mMyLocationEnabled && mMap.mMyLocation != null) {
			PointF p = mMap.toScreen(new LatLng(mMap.mMyLocation.getLatitude(), mMap.mMyLocation.getLongitude()));
			mPaint.setColor(0xFF4285F4);
			canvas.drawCircle(p.x, p.y, 8 * getResources().getDisplayMetrics().density, mPaint);
		}
		if (mMap.mInfoWindow != null) {
			PointF p = mMap.toScreen(mMap.mInfoWindowMarker.mPosition);
			canvas.save();
			canvas.translate(p.x - mMap.mInfoWindow.getWidth() / 2f, infoBottom - mMap.mInfoWindow.getHeight());
			mMap.mInfoWindow.draw(canvas);
			canvas.restore();
		}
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
