/*
 * Settings menu screen in which five rows each open a different screen through the hosting
 * DefaultActivity's showFragment. The action bar shows a fixed "SETTINGS" title, and the fragment
 * keeps no state of its own.
 */
package com.galdalin.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;

public class SettingsFragment extends DefaultFragment  implements View.OnClickListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		
		// Every row shares this fragment as its click listener, and onClick tells the rows apart
		// by view id. A new row therefore needs both a listener here and a case in onClick.
		view.findViewById(R.id.linear_profile).setOnClickListener(this);
		view.findViewById(R.id.linear_change_password).setOnClickListener(this);
		view.findViewById(R.id.linear_manage_address).setOnClickListener(this);
		view.findViewById(R.id.linear_about).setOnClickListener(this);
		view.findViewById(R.id.linear_terms).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right){
		txtTitle.setText("SETTINGS");
		return true;
	}

	@Override
	public void onClick(View v) {
		// Ids not listed fall through to default and do nothing. The cast requires the host
		// activity to be a DefaultActivity.
		switch (v.getId()) {
		case R.id.linear_profile:
			((DefaultActivity) getActivity()).showFragment(new ProfileFragment(), true);
			break;
		case R.id.linear_change_password:
			((DefaultActivity) getActivity()).showFragment(ChangePasswordFragment.newInstance(true), true);
			break;
		case R.id.linear_manage_address:
			((DefaultActivity) getActivity()).showFragment(new ManageAddressFragment(), true);
			break;
		case R.id.linear_terms:
			((DefaultActivity) getActivity()).showFragment(TermsFragment.getInstance(), true);
			break;
		case R.id.linear_about:
			((DefaultActivity) getActivity()).showFragment(new AboutFragment(), true);
			break;

		default:
			break;
		}
		
	}

}
