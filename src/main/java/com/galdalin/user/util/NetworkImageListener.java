/*
 * Callback interface whose single method receives a View.
 */
package com.galdalin.user.util;

import android.view.View;

public interface NetworkImageListener 
{
	public void onImageLoadSuccessfully(View view);
}
