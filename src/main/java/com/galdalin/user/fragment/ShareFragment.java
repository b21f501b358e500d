/*
 * Referral sharing screen that reads the stored profile for its promo code and builds a long and a
 * short share message around it. Each button routes to a different target: a Facebook link dialog,
 * a Google+ PlusShare intent, SMS, two messaging apps pinned by package, or a tweet intent, while
 * another button copies the code to the clipboard. The messages are built once in onCreateView. If
 * no profile is stored, the code and both messages stay null, and the buttons stay wired but share
 * null text.
 */
package com.galdalin.user.fragment;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.util.Util;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ShareFragment extends DefaultFragment implements View.OnClickListener {

	private TextView mTxtPromo;
    private View mTxtCopy;
	private String mPromoCode;
    private TextView mTermsConditions;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share, container, false);

		// The profile is read from the local store under the key "profile". It may be null, which
		// the check below handles.
		ViewProfileResponse.Profile p = DbManager.getInstance().getDbKeyObject("profile", ViewProfileResponse.Profile.class);


        mTxtCopy = view.findViewById(R.id.copy_code);
        mTxtCopy.setOnClickListener(this);

		mTermsConditions = (TextView) view.findViewById(R.id.btn_terms_condition);
        mTermsConditions.setOnClickListener(this);

        TextView txtBonus = (TextView) view.findViewById(R.id.txt_bonus);
        txtBonus.setText("Share this referral code, both of you will get " + Util.KBonus + "*");


        mTxtPromo = (TextView) view.findViewById(R.id.promo_code);

        if (p != null) {
            mPromoCode = p.PromoCode;
            mTxtPromo.setText(p.PromoCode);

            // Long message used for SMS, Google+ and the two package-pinned apps. It carries the
            // code both in the text and as a URL parameter.
            mTextShare = "I don’t see any reason why we need go to the shop anymore? This super fast delivery service drops your online purchases and " +
                    "any other delivery within minutes at your doorstep. Great prices, great drivers. Use my referral code " + p.PromoCode +
                    " to try it out yourself. http://referral.example/dl/?code=" + p.PromoCode;

            // Short message used only for the tweet, which sends the link as a separate parameter.
            mTextShareShort = "QuickCourier, super fast delivery service. Use my referral code " + p.PromoCode + " to try it out yourself. " + "http://referral.example/dl/?code=" + p.PromoCode;
        }


		view.findViewById(R.id.btn_facebook).setOnClickListener(this);
		view.findViewById(R.id.btn_gplus).setOnClickListener(this);
		view.findViewById(R.id.btn_text).setOnClickListener(this);
		view.findViewById(R.id.btn_line).setOnClickListener(this);
		view.findViewById(R.id.btn_wa).setOnClickListener(this);
		view.findViewById(R.id.btn_twitter).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right){
		txtTitle.setText("SHARE");
		return true;
	}

    /**
     * Assigned only in onCreateView, and only when a profile exists.
     */
    public String mTextShare;
    public String mTextShareShort;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_facebook:
				// The Facebook share carries only the referral link, not the message text.
				ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("http://referral.example/dl/?code=" + mPromoCode))
				.build();
				
				ShareDialog.show(this, content);
			break;

		case R.id.btn_terms_condition:
			((DefaultActivity) getActivity()).showFragment(new TermsFragment(), true);
			break;
		case R.id.copy_code:
			
			// API levels below 11 lack ClipData, so the older android.text.ClipboardManager is
			// used there. Both branches copy the text shown in mTxtPromo rather than mPromoCode.
			if (Build.VERSION.SDK_INT < 11) {
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
				clipboard.setText(mTxtPromo.getText());
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("text label", mTxtPromo.getText());
				clipboard.setPrimaryClip(clip);
			}
			
			Toast.makeText(getActivity(), mTxtPromo.getText() + " copied", Toast.LENGTH_LONG).show();
			break;
		case R.id.btn_line:
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, mTextShare);
			sendIntent.setType("text/plain");
			// setPackage limits the send intent to that one app instead of offering a chooser; the
			// same applies to the next button.
			sendIntent.setPackage("jp.naver.line.android");
			startActivity(sendIntent);

			break;
		case R.id.btn_wa:
			Intent sendIntent2 = new Intent();
			sendIntent2.setAction(Intent.ACTION_SEND);
			sendIntent2.putExtra(Intent.EXTRA_TEXT, mTextShare);
			sendIntent2.setType("text/plain");
			sendIntent2.setPackage("com.whatsapp");
			startActivity(sendIntent2);
			
			break;
		case R.id.btn_text:

			Intent smsIntent = new Intent(Intent.ACTION_VIEW);

			// The bare "sms:" URI opens messaging with no recipient, and the body is prefilled
			// through the sms_body extra.
			smsIntent.setData(Uri.parse("sms:"));
			smsIntent.putExtra("sms_body", mTextShare);
			startActivity(smsIntent);
			break;

		case R.id.btn_twitter:
			// Both parts are form-encoded by urlEncode, so a null message becomes an empty text
			// parameter.
			String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", urlEncode(mTextShareShort), urlEncode("http://referral.example/dl/?code=" + mPromoCode));
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

			// Narrow down to official Twitter app, if available:
			List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
			// Every resolver whose package starts with "com.twitter" is pinned in turn, so if
			// several match the last one wins. If none match, the intent stays open to any
			// handler, such as a browser.
			for (ResolveInfo info : matches) {
				if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
					intent.setPackage(info.activityInfo.packageName);
				}
			}
			startActivity(intent);
			break;
		case R.id.btn_gplus:
			// PlusShare builds the share intent with both the long message and the referral link
			// as content URL.
			Intent shareIntent = new PlusShare.Builder(getActivity())
			.setType("text/plain")
			.setText(mTextShare)
			.setContentUrl(Uri.parse("http://referral.example/dl/?code=" + mPromoCode))
			.getIntent();

			startActivityForResult(shareIntent, 0);
			
			break;

		default:
			break;
		}
	}

	/**
	 * This uses form encoding, so spaces become "+". Java always supports UTF-8, so the
	 * empty-string fallback is not expected to run. A null text (no stored profile) gives "".
	 */
	public static String urlEncode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
