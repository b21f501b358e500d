/*
 * Callback that receives each raw MotionEvent dispatched to MyMap.
 */
package com.galdalin.user.util;

import android.view.MotionEvent;

public interface TouchMapListener 
{
	public void onTouchMap(MotionEvent ev);
}
