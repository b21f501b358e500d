/*
 * Runs the forgot-password screen, where the user enters a mobile number and picks a country code.
 * onCreateView fills the hint and code from Util, offers saved numbers as suggestions and enables
 * the header button only once more than five characters are typed, and showActionBar places that
 * same button in the action bar. Tapping it sends the number and code as a RecoverPassword
 * request; on a valid reply its message is shown and the back stack is popped when the alert is
 * dismissed. Tapping the country code opens CountryCodeListFragment, and onActivityResult takes a
 * new code from an OK result with REQ_CODE_COUNTRYID.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.LaunchActivity;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordFragment extends DefaultFragment implements OnClickListener {

	AutoCompleteTextView mTxtMobile; 
	TextView mTxtCountryCode;
	
	View mRightButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_forgotpassword, container, false);
		
		mTxtMobile = (AutoCompleteTextView)rootView.findViewById(R.id.txt_mobile);
		mTxtCountryCode = (TextView)rootView.findViewById(R.id.txt_countrycode);
		
		mTxtMobile.setHint(Util.mTxtMobileHint);
		mTxtCountryCode.setText(Util.mCountryCode);
		mTxtCountryCode.setOnClickListener(this);
		
		// Inflated only while the field is null and then reused, so showActionBar, the IME
		// listener and the identity check in onClick all refer to one button.
		if(mRightButton == null){
			mRightButton = inflater.inflate(R.layout.fragment_forgotpassword_rightheader, container, false);
			mRightButton.setOnClickListener(this);
		}
		
		Util.addImeListener(mTxtMobile, EditorInfo.IME_ACTION_GO, this, mRightButton);
		
		mTxtMobile.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				try {
					// Enabled from six characters on: five digits keep it disabled and six enable
					// it.
					mRightButton.setEnabled(text.length() > 5);
				} catch (Exception e) {
				}
			}
			@Override
			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {			
			}
			@Override
			public void afterTextChanged(Editable text) {
			}
		});
		prepareAutocomplete();
		return rootView;
	}
	
	private void prepareAutocomplete(){
		if(getActivity() == null) return;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.list_autocomplete, Util.getListPhone(getActivity()));		
		mTxtMobile.setAdapter(adapter);
		mTxtMobile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mTxtMobile.showDropDown();
			}
		});
		mTxtMobile.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					mTxtMobile.showDropDown();
			}
		});
	}
	
	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText("FORGOT PASSWORD");
		if(mRightButton == null){
			mRightButton = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_forgotpassword_rightheader, right, false);
			mRightButton.setOnClickListener(this);
		}
		
		right.addView(mRightButton);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if(v == mRightButton){
			
			try {
				final String mobile = mTxtMobile.getText().toString();
				
				// The click check is stricter than the enabling rule, so six to eight characters
				// enable the button but still get this alert, and only nine or more are sent.
				if(mobile.length() < 9) {
					showAlert("Please input valid mobile phone");
				}else{
					JSONObject param = new JSONObject();
					// Type is fixed to Phonenumber, and the country code is read from the label at
					// send time, so the most recently selected code is the one sent.
					param.put("Type", "Phonenumber");
					param.put("Value", mobile);
					param.put("CountryCode", mTxtCountryCode.getText().toString());
					showWait();
					NetworkManager.getApi("RecoverPassword", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {
						@Override
						public void onSuccess(Response response, Response raw) {
							super.onSuccess(response, raw);
							try {
								DefaultResponse data = Converter.toDefaultResponse(response);
								// The result sits under RecoverPassword, which replaces the outer
								// object before validation.
								data = data.RecoverPassword;
								if(data.isValid()){
									// Dismissing the success alert pops the top back-stack entry.
									showAlert(getActivity(), data.Message, new OnClickListener() {
										@Override
										public void onClick(View view) {
											getActivity().getSupportFragmentManager().popBackStack();
										}
									});
								}else{
									showAlert(data.Message);
								}
							} catch (Exception e) {
								showAlert(getResourceString(R.string.default_request_error));
							}
							// Runs after either the server message or the generic error alert, so
							// the wait indicator is cleared on every success path.
							hideWait();
						}
						@Override
						public void onFailure(RetrofitError error) {
							super.onFailure(error);
							showErrorAlert(error);
							hideWait();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			switch (v.getId()) {
			case R.id.txt_countrycode:
				// Shown through LaunchActivity.showFragment, so the host must be a LaunchActivity
				// or the cast throws.
				CountryCodeListFragment f = new CountryCodeListFragment();
				((LaunchActivity)getActivity()).showFragment(f, true);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case CountryCodeListFragment.REQ_CODE_COUNTRYID:
			// Only an OK result changes the code, which is read from the countryCode extra; any
			// other result leaves the current label as it is.
			if(resultCode == Activity.RESULT_OK){
				mTxtCountryCode.setText(data.getStringExtra("countryCode"));
			}
			break;

		default:
			break;
		}
	}
}
