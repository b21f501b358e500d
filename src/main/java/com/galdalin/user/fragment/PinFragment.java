/*
 * Collects a six-character PIN through a hidden EditText and six dot images, then sends it to the
 * server to unlock the app. Each typed character is appended to mInputPass and fills the next dot,
 * a deletion clears the last dot, and reaching six characters calls checkPass. A valid reply
 * stores the PIN in the local database and starts MainActivity; a rejection or failure shows an
 * alert and calls reset. onResume posts a delayed message whose handler forces the soft keyboard
 * open, and unhandled taps do the same.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdalin.user.MainActivity;
import com.galdalin.user.R;
import com.galdalin.user.activity.LaunchActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.UnlockPinResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PinFragment extends DefaultFragment implements View.OnClickListener, Handler.Callback {

	TextView mTxtCountryCode;
	EditText mTxtPin, mTxtPhone;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pin, container, false);

		view.findViewById(R.id.btn_submit).setOnClickListener(this);

		DefaultFragment.initView(getResources().getAssets(), view);

		mEdit = (EditText) view.findViewById(R.id.txt_pin);
		mEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		mEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only single-character edits are tracked: one character removed (before 1, count
				// 0) or one added (before 0, count 1). Multi-character pastes or replacements are
				// ignored, so pos and mInputPass follow the field only one key at a time.
				if (before == 1 && count == 0) {
					if (pos > 0) {
						mTxt[--pos].setImageDrawable(null);
						mInputPass.setLength(pos);
					}
				} else if (before == 0 && count == 1) {
					try {
						char ch = s.charAt(s.length() - 1);
						mInputPass.append(ch);
						mTxt[pos++].setImageResource(R.drawable.pass_char);
						
						// At six characters the PIN is submitted at once. A seventh key would
						// index past mTxt and is caught below.
						if (pos == 6) {
							checkPass();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		mTxt = new ImageView[6];
		mTxt[0] = (ImageView) view.findViewById(R.id.img1);
		mTxt[1] = (ImageView) view.findViewById(R.id.img2);
		mTxt[2] = (ImageView) view.findViewById(R.id.img3);
		mTxt[3] = (ImageView) view.findViewById(R.id.img4);
		mTxt[4] = (ImageView) view.findViewById(R.id.img5);
		mTxt[5] = (ImageView) view.findViewById(R.id.img6);
		
		view.setOnClickListener(this);

		return view;
	}

	EditText mEdit;
	ImageView[] mTxt;
	int pos = 0;
	
	/**
	 * Holds the characters typed so far; the watcher and reset keep its length equal to pos.
	 */
	StringBuffer mInputPass = new StringBuffer(6);
	
	private void checkPass() {
		try {
			showWait();
			JSONObject param = new JSONObject();
			// Captured as final so the success callback stores exactly the PIN that was sent.
			final String pin = mInputPass.toString();
			param.put("pin", pin);
			
			NetworkManager.getApi("UnlockPin", param, UnlockPinResponse.class, new DefaultListener<UnlockPinResponse>() {
				public void onSuccess(Response response, Response cachedResponse) {
					super.onSuccess(response, cachedResponse);
					try {
						UnlockPinResponse loginresponse = Converter.toUnlockPin(response);
						loginresponse = loginresponse.UnlockPin;
						
						hideWait();
						if (loginresponse.isValid()) {
							// Marks the PIN as active and stores it before leaving. finish drops
							// this screen so it does not stay behind MainActivity.
							DbManager.getInstance().setDbKeyValue("pinActivated", "1");
							DbManager.getInstance().setDbKeyValue("pinActive", pin);
		
							Intent i = new Intent(getActivity(),
									MainActivity.class);
							startActivity(i);
							getActivity().finish();	
						} else {
							showAlert(loginresponse.Message);
							reset();
							hideWait();
						}
						
					} catch (Exception ex) {
						hideWait();
					}
				}

				@Override
				public void onFailure(RetrofitError error) {
					super.onFailure(error);
					showErrorAlert(error);
					reset();
					hideWait();
				}
			});
		} catch (Exception ex) {

		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText("PIN");

		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fb:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse("https://www.facebook.com/samplecourier.page");
			intent.setData(data);
			startActivity(intent);
			
			return;
		case R.id.btn_tw:
			Intent twitter = new Intent(Intent.ACTION_VIEW);
			data = Uri.parse("https://twitter.com/samplecourier");
			twitter.setData(data);
			startActivity(twitter);
			
			return;
		case R.id.txt_countrycode:
			CountryCodeListFragment f = new CountryCodeListFragment();
			((LaunchActivity) getActivity()).showFragment(f, true);
			return;
		case R.id.btn_submit:
			try {
				
				intent = new Intent(Intent.ACTION_VIEW);
				data = Uri.parse("http://join.samplecourier.example");
				intent.setData(data);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		// The submit case has no break, so after opening the link it also reaches the keyboard
		// code below, while the other cases return early.
		default:
			break;
		}

		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any tap not handled above reopens the keyboard on the hidden PIN field.
			inputManager.showSoftInput(mEdit, InputMethodManager.SHOW_FORCED);
			
		} catch (Exception e2) {}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1001:
			if (resultCode == Activity.RESULT_OK) {

				mTxtCountryCode.setText(data.getStringExtra("countryCode"));
			}
			break;
		}

	}
	
	Handler mHandler = new Handler(this);
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Requests the keyboard 200 ms after resuming. onPause removes the message if the user
		// leaves first.
		mHandler.sendEmptyMessageDelayed(1, 200);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		mHandler.removeMessages(1);
	}

	@Override
	public boolean handleMessage(Message msg) {

		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(mEdit, InputMethodManager.SHOW_FORCED);
			
		} catch (Exception e2) {}
		
		return false;
	}

	/**
	 * Clearing a field of several characters reports a multi-character removal, which the watcher
	 * ignores, so pos and the stored characters are reset here explicitly.
	 */
	public void reset() {
		mInputPass.delete(0, mInputPass.length());
		for (int i = 0; i < 6; i++) {
			mTxt[i].setImageDrawable(null);
		}
		mEdit.setText(null);
		pos = 0;
	}
}
