/*
 * Lets the user submit a promo or referral code. When opened with the needSkip argument, it also
 * offers a skip button that goes straight to HomeActivity. The skip button is inflated with the
 * layout but detached at once; showActionBar then places it in the action bar's right slot, and
 * onActivityCreated asks the host to recheck the fragment if that has not happened yet. Apply taps
 * and the keyboard's Done action both run validate, which posts the code to SubmitPromocode. On a
 * valid reply it reports RESULT_OK under REQUEST_APPLY_PROMO_CODE and pops itself off the back
 * stack.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PromoCodeFragment extends DefaultFragment implements OnClickListener, OnEditorActionListener {

	/**
	 * Request code under which a successful apply is reported through setResult, once the user
	 * dismisses the success alert.
	 */
	public final static int REQUEST_APPLY_PROMO_CODE = 2377;
    boolean mNeedSkip = false;
	boolean mIsNavBarUpdated = false;
	
	private View mBtnSkip;
	private EditText mTxtCode;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try
	    {
	    	// Without arguments getArguments() returns null, so this call throws and mNeedSkip
	    	// keeps its default false.
	    	mNeedSkip = getArguments().getBoolean("needSkip");
	    }
	    catch (Exception e)
	    {
	    	
	    }
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_promo_code, container, false);
		mBtnSkip = v.findViewById(R.id.btn_skip);
		mTxtCode = (EditText) v.findViewById(R.id.txt_code);
		
		// The skip button is moved into the action bar later
		((ViewManager) mBtnSkip.getParent()).removeView(mBtnSkip);
	
		mBtnSkip.setOnClickListener(this);
		v.findViewById(R.id.btn_apply).setOnClickListener(this);
		v.findViewById(R.id.btn_terms_condition).setOnClickListener(this);
		mTxtCode.setOnEditorActionListener(this);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try
        {
			// Only asks the host to recheck when showActionBar has not yet moved the skip button
			// into the bar; a host that isn't a DefaultActivity fails the cast inside the try.
			if (!mIsNavBarUpdated) {
				((DefaultActivity)getActivity()).forceCheckFragment();
			}
        } catch (Exception e) { }
	}
	
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		
		if (mNeedSkip) {
			if (mBtnSkip != null) {
				// A view that has a parent cannot be added to another one, so the button is
				// detached first. On the first call its parent is already null from onCreateView,
				// so this call throws and the exception is ignored.
				try {
					((ViewManager) mBtnSkip.getParent()).removeView(mBtnSkip);
				} catch (Exception e) {
				}
				
				right.addView(mBtnSkip);
				mIsNavBarUpdated = true;
			} else {
				mIsNavBarUpdated = false;
			}
		}
		txtTitle.setText("APPLY VOUCHER/REFERRAL");
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_terms_condition:{
				((DefaultActivity)getActivity()).showFragment(new TermsFragment(), true);
				break;
			}
			case R.id.btn_apply:{
				validate();
			}
			break;
			case R.id.btn_skip:{
				getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
				getActivity().finish();
			}
			break;
			
		}
	}
	
	private void validate() {
		JSONObject param = new JSONObject();
		String code = mTxtCode.getText().toString();
		try {
			// An empty field stops here with an alert, and no request is sent.
			if (code.length() == 0) {
				showAlert("Please input your code");
				return;
			}
			param.put("Promocode", code);
		} catch (Exception e) {
		}
		
		showWait();
		NetworkManager.getApi("SubmitPromocode", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {
            @Override
            public void onSuccess(retrofit.client.Response response, Response raw) {
                super.onSuccess(response, raw);
                try {
                	DefaultResponse resp = Converter.toDefaultResponse(response);
                	// The reply wraps the actual result in a SubmitPromocode member, so that inner
                	// object replaces the outer one before isValid and Message are read.
                	resp = resp.SubmitPromocode;
                	if (resp.isValid()) {
                		Util.notifyToUpdateProfile(getActivity()); 
                		showAlert(getActivity(), resp.Message, new OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
			                		// Runs only when the user dismisses the success alert, so the
			                		// caller gets the result after the message has been seen.
			                		setResult(REQUEST_APPLY_PROMO_CODE, Activity.RESULT_OK, new Intent());
									getActivity().getSupportFragmentManager().popBackStack();
								} catch (Exception e) {
								}
							}
						});
                	} else {
                		showAlert(resp.Message);
                	}
                } catch (Exception e) {
                	
                }
                // Placed after the try so the wait indicator goes away even when parsing the reply
                // throws.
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
	
	private void finish() {
		if (mNeedSkip) {
			getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
			getActivity().finish();
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Masking with IME_MASK_ACTION keeps only the action bits of actionId. Returning true
		// consumes the Done press; any other action returns false and gets the default handling.
		if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
			validate();
			return true;
		}
		return false;
	}
}
