/*
 * Changes the user's password from an old password, a new one and a confirmation, sending Util.md5
 * values of both passwords to the ChangePassword API. One shared TextWatcher re-runs isValidate on
 * every edit, so the save button is enabled only while all three fields are filled. onClick then
 * checks the length and the match before it disables the button and sends the request. The
 * fromSetting argument decides whether a skip button appears. Skipping and a successful change
 * both lead to TrackOrderFragment inside HomeActivity, or otherwise start HomeActivity.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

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

public class ChangePasswordFragment extends DefaultFragment implements View.OnTouchListener, View.OnClickListener{

    private EditText mOldPwdEt;
    private EditText mNewPwdEt;
    private EditText mConfirmPwdEt;
    View mSaveButton;
    /**
     * Read from the arguments in onCreate; when it is false the screen offers a skip button.
     */
    boolean mIsFromSetting = false;  
    boolean mIsNavBarUpdated = false;
    
    
    /**
     * Only a boolean is stored in the arguments, so recreation restores the flag from them.
     */
    public static final ChangePasswordFragment newInstance(boolean fromSetting) {
    	ChangePasswordFragment f = new ChangePasswordFragment();

        Bundle args = new Bundle();
        args.putBoolean("fromSetting", fromSetting);
        f.setArguments(args);

        return f;

    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		mIsFromSetting = getArguments().getBoolean("fromSetting");
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_password, container, false);

        mSaveButton = v.findViewById(R.id.btn_save);
        mOldPwdEt=(EditText) v.findViewById(R.id.txt_old_password);
        mNewPwdEt=(EditText) v.findViewById(R.id.txt_new_password);
        mConfirmPwdEt=(EditText) v.findViewById(R.id.txt_new_password2);

        mOldPwdEt.setOnTouchListener(this);
        mNewPwdEt.setOnTouchListener(this);
        mConfirmPwdEt.setOnTouchListener(this);
        mSaveButton.setOnClickListener(this);

        // Tapping the background hides the soft keyboard for this fragment's window.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm
                        = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });

        // Pressing Done on the confirm field runs the save path: the passed view's id is not
        // btn_skip, so onClick takes the save branch. Returning false lets the default Done
        // handling continue.
        mConfirmPwdEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    onClick(v);
                }
                return false;
            }
        });

        // One watcher can serve all three fields because it re-reads every field rather than only
        // the edited one.
        mOldPwdEt.addTextChangedListener(watcher);
        mNewPwdEt.addTextChangedListener(watcher);
        mConfirmPwdEt.addTextChangedListener(watcher);

        // Opened from settings, the skip button keeps its layout state; otherwise it is made
        // visible and routed to onClick.
        if(!mIsFromSetting){
        	View skip = v.findViewById(R.id.btn_skip);
        	skip.setVisibility(View.VISIBLE);
        	skip.setOnClickListener(this);
        }
        
        return v;
    }
    
    

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Failures, such as an activity that is not a DefaultActivity, are ignored.
    	if(!mIsNavBarUpdated){
    		try{
    			((DefaultActivity)getActivity()).forceCheckFragment();
    		}catch(Exception e){}
    	}
    }
    
    @Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText("Change Password");
		
		return true;
	}
    
    @Override
	public void onClick(View v) {
    	// Skip leaves without a request: inside HomeActivity it swaps in TrackOrderFragment, and
    	// elsewhere it starts HomeActivity and finishes the current activity.
    	if(v.getId() == R.id.btn_skip){
    		Activity activity = getActivity();
	 		if(activity instanceof HomeActivity){
        		((HomeActivity)getActivity()).showFragment(new TrackOrderFragment(), false);
        	}else{
        		Intent i = new Intent(getActivity(), HomeActivity.class);
       		 	startActivity(i);
       		 	getActivity().finish();
        	}
    	}else{
    		String oldPassword = mOldPwdEt.getText().toString();
            String newPassword = mNewPwdEt.getText().toString();
            String confirmPassword = mConfirmPwdEt.getText().toString();
    		// An empty field returns quietly, with the button already disabled by isValidate.
    		// Length is checked before the match, so "abc" twice gives the length message, while
    		// "abcdef" and "abcdeg" give the mismatch message.
    		if(isValidate(oldPassword, newPassword, confirmPassword)){
       	         if(newPassword.length()<6)
       	             showAlert("Please enter minimum minimum 6 characters alphanumeric password");
                else
       	         if(newPassword.equals(confirmPassword)){
       		         // Disabled for the duration of the request; the failure path and the
       		         // parse-error path enable it again.
       		         mSaveButton.setEnabled(false);
       		         ChangePassword(oldPassword, newPassword);
                }
                else
                {
                    showAlert("Password does not match the confirm password");
                }


    		}
    	}
    }
    
    /**
     * Stops at the first empty field and also sets mSaveButton's enabled state to match the
     * result, so calling it changes the button as well as validating.
     */
    private Boolean isValidate(String oldPassword, String newPassword, String confirmPassword) {
	   	boolean isValidate = true;
	   	if (TextUtils.isEmpty(oldPassword)) {
	   		mSaveButton.setEnabled(false);
	   	    isValidate = false;
	   	} else if (TextUtils.isEmpty(newPassword)) {
	   		mSaveButton.setEnabled(false);
	   	    isValidate = false;
	   	} else if (TextUtils.isEmpty(confirmPassword)) {
	   		mSaveButton.setEnabled(false);
	   	    isValidate = false;
	   	} else {
	   		mSaveButton.setEnabled(true);
	   	}
     	
	    return isValidate;
    }
    
    /**
     * Puts the Util.md5 values under OldPassword and NewPassword; the wait indicator shown here is
     * hidden in both callbacks.
     */
    private void ChangePassword(String oldPassword, String newPassword)
    {
        JSONObject param=new JSONObject();
    	try {
    		param.put("OldPassword", Util.md5(oldPassword));
    	    param.put("NewPassword", Util.md5(newPassword));
    	} catch (Exception e) {
    	}
    	showWait();
    	NetworkManager.getApi("ChangePassword", param, DefaultResponse.class, new DefaultListener<DefaultResponse>(){
    		@Override
        	public void onSuccess(Response body, Response rawResponse){
        		super.onSuccess(body, rawResponse);
        		try {

        			// The status is in the nested ChangePassword object of the converted response;
        			// if that object is absent, the resulting exception lands in the catch and the
        			// generic error is shown.
        			DefaultResponse response = Converter.toDefaultResponse(body);
                    response=response.ChangePassword;
        			// On success the alert's handler navigates the same way skip does; on an
        			// invalid response the server Message is shown, and the button stays disabled
        			// until an edit runs isValidate again.
        			if (response.isValid()) { 
        				showAlert(getActivity(), "Password has been updated", new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {    
                            	Activity activity = getActivity();
                            	 if(activity instanceof HomeActivity){
                            		((HomeActivity)getActivity()).showFragment(new TrackOrderFragment(), false);
                            	}else{
                            		Intent i = new Intent(getActivity(), HomeActivity.class);
	                           		 startActivity(i);
	                           		 getActivity().finish();
                            	} 
                            }
                        });
                    }

                    else
                    {
                        showAlert(getActivity(), response.Message, null);
                    }
        		}
        		catch(Exception e){
        			showAlert(getResourceString(R.string.default_request_error));
        			mSaveButton.setEnabled(true);
        		}
        		
        		// Runs after either branch, including after the catch.
        		hideWait();
        	}
        	
        	@Override
        	public void onFailure(RetrofitError error){
        		super.onFailure(error);
        		
        		showErrorAlert(error);
        		mSaveButton.setEnabled(true);
        		
        		hideWait();
        	}
        	
        	
        	
        });
    }
        
    
    /**
     * Only afterTextChanged acts; the other two callbacks are required by the interface.
     */
    TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String oldPassword = mOldPwdEt.getText().toString();
       	    String newPassword = mNewPwdEt.getText().toString();
       	    String confirmPassword = mConfirmPwdEt.getText().toString();
       	    isValidate(oldPassword, newPassword, confirmPassword);		
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching any of the three fields makes all three focusable in touch mode; returning
		// false leaves the touch to the field's own handling, so it still takes focus.
		if(v == mOldPwdEt || v == mNewPwdEt || v == mConfirmPwdEt){
			mOldPwdEt.setFocusableInTouchMode(true);
			mNewPwdEt.setFocusableInTouchMode(true);
			mConfirmPwdEt.setFocusableInTouchMode(true);
		}
		return false;
	}
}
