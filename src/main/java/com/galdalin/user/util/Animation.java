/*
 * Animates a view to the given translation offsets while fading it fully opaque.
 */
package com.galdalin.user.util;

import android.view.View;

public class Animation 
{
	public static void move(View v, float dx, float dy, int durationInMs)
	{
		v.animate()
			.translationX(dx)
			.translationY(dy)
			.alpha(1)
			.setDuration(durationInMs);
	}
}
