/*
 * MapView subclass that passes every touch event to an optional listener before the map's normal
 * touch handling.
 */
package com.galdalin.user.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class MyMap extends MapView {

	private TouchMapListener onTouchListener;
	
	public MyMap(Context context) 
	{
		super(context);
	}

	public MyMap(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public MyMap(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
	}
	
	public MyMap(Context context, GoogleMapOptions option) 
	{
		super(context, option);
	}

	/**
	 * The listener sees the event first, and super still runs afterwards, so map gestures keep
	 * working; the return value comes only from super.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
	    if (onTouchListener != null)
	    	onTouchListener.onTouchMap(ev);
	    
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setOnMovedListener(TouchMapListener listener) {
	    this.onTouchListener = listener;
	}
}
