/*
 * Looks up a menu row's icon and text views once and stores itself as the row's tag for
 * MenuAdapter.
 */
package com.galdalin.user.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdalin.user.R;

class MenuHolder {

	ImageView mImage;
	TextView mText;

	MenuHolder(View v) {

		mImage = (ImageView) v.findViewById(R.id.icon);
		mText = (TextView) v.findViewById(R.id.text);
		v.setTag(this);
	}
}
