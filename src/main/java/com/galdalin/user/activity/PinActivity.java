/*
 * Keeps all of LaunchActivity's sign-in handling, then shows PinFragment on a fresh start.
 */
package com.galdalin.user.activity;

import android.os.Bundle;

import com.galdalin.user.fragment.PinFragment;

public class PinActivity extends LaunchActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			showFragment(new PinFragment(), false);
	}
}
