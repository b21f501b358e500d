/*
 * Shows the app's version and three buttons: two open fixed web pages and one composes a feedback
 * email. onCreateView wires the buttons and onActivityCreated fills in the version text. That must
 * run first, because the feedback email body reads the version that it stores.
 */
package com.galdalin.user.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.ViewProfileResponse.Profile;
import com.galdalin.user.network.NetworkManager;

public class AboutFragment extends DefaultFragment implements OnClickListener {

	/**
	 * Holds the raw versionName, without any suffix, set in onActivityCreated and used in the
	 * feedback email body.
	 */
	private String mVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	TextView mTxtVersion;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);
		mTxtVersion = (TextView) view.findViewById(R.id.txt_version);
		view.findViewById(R.id.btn_fb).setOnClickListener(this);
		view.findViewById(R.id.btn_tw).setOnClickListener(this);
		view.findViewById(R.id.btn_feedback).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Used as the version if the package lookup throws, so the label always gets a value.
		String version = "0.0.0";
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
		}
		mVersion = version;
		try {
			// When the network root is exactly this URL, only the displayed label gets an "s"
			// suffix; mVersion was already saved without it.
			if(NetworkManager.URL_ROOT.equals("http://api.courier.example/")){
				version += "s";
			}else{
				version = ""+version;
			}
		}catch(Exception e){
			
		}
		mTxtVersion.setText(getString(R.string.about_version, version));
	}
	
	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText(R.string.about_title);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fb:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://social.example/courier"));
			startActivity(i);
			break;
		case R.id.btn_tw:
			i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("https://microblog.example/courier"));
			startActivity(i);
			break;
		case R.id.btn_feedback:
			Intent intent = new Intent(Intent.ACTION_SEND);
	        String[] recipients={"support@helpdesk.example "};
	        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
	        intent.putExtra(Intent.EXTRA_SUBJECT,"Courier Feedback");
	        // The sender's country code and phone number come from the profile cached under the
	        // "profile" key and go into the body with the platform name and version.
	        Profile p = DbManager.getInstance().getDbKeyObject("profile", Profile.class);
	        intent.putExtra(Intent.EXTRA_TEXT, "Android\n"+mVersion+"\n"+p.CountryCode+p.PhoneNumber+"\n\n");
	        intent.setType("text/html");
	        startActivity(Intent.createChooser(intent, "Send mail"));
			break;
		}
	}
}
