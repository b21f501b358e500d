/*
 * Wires the buttons of the first sign-in screen and hands each click to the hosting
 * LaunchActivity. Sign-in, sign-up and terms push a new fragment through showFragment, while
 * Google and Facebook sign-in are started by the activity itself.
 */
package com.galdalin.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdalin.user.R;
import com.galdalin.user.activity.LaunchActivity;

/**
 * First screen of LaunchActivity: sign in, create an account, Google or Facebook sign-in, and the
 * terms.
 */
public class LaunchFragment extends DefaultFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_launch, container, false);
		view.findViewById(R.id.btn_login).setOnClickListener(this);
		view.findViewById(R.id.btn_signup).setOnClickListener(this);
		view.findViewById(R.id.btn_gplus).setOnClickListener(this);
		view.findViewById(R.id.btn_facebook).setOnClickListener(this);
		view.findViewById(R.id.btn_tos).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// The cast needs the fragment to be hosted by LaunchActivity; any other host throws
		// ClassCastException. Clicks from other views match no case and do nothing.
		LaunchActivity activity = (LaunchActivity) getActivity();
		switch (v.getId()) {
		case R.id.btn_login:
			activity.showFragment(new LoginFragment(), true);
			break;
		case R.id.btn_signup:
			activity.showFragment(new EmailSignupFragment(), true);
			break;
		case R.id.btn_gplus:
			activity.connectGPlus();
			break;
		case R.id.btn_facebook:
			activity.connectFacebook(this, false);
			break;
		case R.id.btn_tos:
			activity.showFragment(new TermsFragment(), true);
			break;
		}
	}
}
