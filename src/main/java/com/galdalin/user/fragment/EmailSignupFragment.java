/*
 * Drives the email sign-up screen. onCreateView wires the name, email and password fields and the
 * buttons to this fragment's single onClick handler, and onActivityCreated records a
 * screen-density label that later goes into the request. When sign-up is triggered, onClick checks
 * the fields in a fixed order and stops at the first failure with an alert. Otherwise it builds a
 * JSON body, starts a configuration fetch and posts a SignUp call; a valid reply is stored,
 * tracked and handed to LaunchActivity.processResponse. The other buttons start Facebook sign-up,
 * open the terms page or toggle password masking, and getBitmap is a static helper that decodes a
 * photo path into an upright, downsampled bitmap.
 */
package com.galdalin.user.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.galdalin.user.R;
import com.galdalin.user.activity.LaunchActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.ConfigurationData;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.AppBoyUtil;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EmailSignupFragment extends DefaultFragment implements OnClickListener {

	EditText mTxtFirstName, mTxtLastName, mTxtPassword; 
	AutoCompleteTextView mTxtEmail; 
	View mRightButton;
	private String mDeviceDensity = "";
	private List<String> mListEmail;
	/**
	 * True while the password field masks its text; the show-password button flips it, so each tap
	 * switches between masked and plain text.
	 */
	private boolean mHidePassword = true;
	
	public static final int REQUEST_CODE_SELECT_PHOTO = 0x101;
	
	
	/**
	 * Reads the EXIF orientation tag, decodes through Util.decodeSampledBitmapFromPath with 480 by
	 * 480 arguments, then rotates by 90, 180 or 270 degrees when the tag asks for it. Any other
	 * orientation, including a missing tag that defaults to normal, returns the decoded bitmap
	 * unchanged, and if building the rotated copy throws, the unrotated bitmap is returned
	 * instead. Throws IOException when the EXIF data cannot be read.
	 */
	public static final Bitmap getBitmap(String photo) throws IOException {
		 ExifInterface exif = new ExifInterface(photo);
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	                ExifInterface.ORIENTATION_NORMAL);
	        Bitmap bitmap = Util.decodeSampledBitmapFromPath(photo, 480, 480);
	        // rotate the decoded image upright according to its EXIF orientation
	        Matrix matrix = null;
	        switch (orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_90:
	            matrix = new Matrix();
	            matrix.postRotate(90);
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_270:
	            matrix = new Matrix();
	            matrix.postRotate(270);
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	            matrix = new Matrix();
	            matrix.postRotate(180);
	            break;
	        default:
	            matrix = null;
	            break;
	        }
	        if (matrix != null) {
				try {
					return Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(),
							matrix, true);
				} catch (Exception e) {
				}
	        }
	        return bitmap;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_emailsignup, container, false);
		
		mTxtFirstName = (EditText)rootView.findViewById(R.id.txt_firstname);
		mTxtLastName = (EditText)rootView.findViewById(R.id.txt_lastname);
		mTxtEmail = (AutoCompleteTextView)rootView.findViewById(R.id.txt_email);
		mTxtPassword = (EditText)rootView.findViewById(R.id.txt_password);
		
		rootView.findViewById(R.id.btn_showpassword).setOnClickListener(this);
		rootView.findViewById(R.id.btn_signup).setOnClickListener(this);
		rootView.findViewById(R.id.btn_facebook).setOnClickListener(this);
		rootView.findViewById(R.id.btn_tos).setOnClickListener(this);
		
		// The header button is inflated only while the field is null and is then kept, so the same
		// instance keeps matching the identity check at the top of onClick.
		if(mRightButton == null){
			mRightButton = inflater.inflate(R.layout.fragment_emailsignup_rightheader, container, false);
			mRightButton.setOnClickListener(this);
		}

		// The password field's GO editor action is registered through Util.addImeListener, with
		// this fragment as listener and the header button passed along.
		Util.addImeListener(mTxtPassword, EditorInfo.IME_ACTION_GO, this, mRightButton);
		
		prepareAutocomplete();
		return rootView;
	}
	
	private void prepareAutocomplete(){
		// Returns early when detached, because both the adapter and Util.getListEmail need an
		// Activity context.
		if(getActivity() == null) return;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.list_autocomplete, Util.getListEmail(getActivity()));
		mTxtEmail.setAdapter(adapter);
		// Opening the suggestion list on click as well as on focus gain shows the saved emails
		// before the user types anything.
		mTxtEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mTxtEmail.showDropDown();
			}
		});
		mTxtEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					mTxtEmail.showDropDown();
			}
		});
		
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getScreenSize();
	}
	
	/**
	 * Maps densityDpi to one of three labels, which are sent as Resolution in the sign-up body:
	 * 120 or below gives Low, 121 to 160 gives Medium, and anything higher gives High, so a 240
	 * dpi screen gives High. It runs from onActivityCreated because it needs the Activity's window
	 * manager.
	 */
	private void getScreenSize(){
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		
		if (densityDpi <= 120)
		{
			mDeviceDensity = "Low";
		}
		else if (densityDpi > 120 && densityDpi <= 160)
		{
			mDeviceDensity = "Medium";
		}
		else
		{
			mDeviceDensity = "High";
		}

	}
	
	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText("CREATE AN ACCOUNT");
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// The header button and the in-layout sign-up button both take this branch.
		if(v == mRightButton || v.getId() == R.id.btn_signup){
			// First and last names are trimmed, while the email and password are used exactly as
			// typed.
			String firstname = mTxtFirstName.getText().toString().trim();
			String lastname = mTxtLastName.getText().toString().trim();
			String useremail = mTxtEmail.getText().toString();
			String password = mTxtPassword.getText().toString();
			try {
				// Checks run in order and only the first failing one is shown. An empty last name
				// is left to Util.isValidName, because only the first name has an explicit
				// emptiness check, and a five-character password such as abcde stops at the length
				// check.
				if(firstname.length() == 0){
					showAlert("Please input your first name");
				}else if(!Util.isValidName(firstname)){
					showAlert("Please input a valid first name (only alphabet)");
				}else if(!Util.isValidName(lastname)){
					showAlert("Please input a valid last name (only alphabet)");
				}else if(useremail.length() == 0){
					showAlert("Please input your email");
				}else if(!Patterns.EMAIL_ADDRESS.matcher(useremail).matches()){
					showAlert("Please input valid email");
				}else if(password.length() == 0){
					showAlert("Please input your password");
				}else if (password.length() < 6) {
					showAlert("Please enter minimum minimum 6 characters alphanumeric password");
				}
				else{
					// An empty string replaces a null push registration id, so DeviceId is always
					// a string and the same value is later stored on success.
					final String pushRegId = GCMRegistrar.getRegistrationId(getActivity());
					final String pushId = (pushRegId != null) ? pushRegId : "";
					JSONObject param = new JSONObject();
					param.put("FirstName", firstname);
					param.put("LastName", lastname);
					param.put("Email", useremail);
					// The password goes into the body only as Util.md5 of the typed text.
					param.put("Password", Util.md5(password));
					param.put("SocialType", "web");
					param.put("DeviceId", pushId);
					param.put("Resolution", mDeviceDensity);
					param.put("IPAddress", Util.getIPAddress(true));
					param.put("DeviceType", "Android");
					param.put("Socialid", "");
					param.put("TimeZone", Util.getTimeZone());
					param.put("AppName", "User");
					
					// The wait indicator shown here is hidden in both SignUp callbacks, after the
					// success handling or after the failure alert.
					showWait();
					
					Util.initLocale(getActivity(), null);
					// The configuration fetch runs alongside SignUp and is not awaited; on success
					// it stores the configuration and helper fee in Util.
					Util.getConfigData(new Callback<ConfigurationData>() {
						@Override
						public void success(ConfigurationData model, Response response) {
							Util.setConfigData(model);
							Util.setHelperFee(model.helperFee.ID ,model.helperFee.PH);
						}
						@Override
						public void failure(RetrofitError error) {
							Log.d("EmailSignupFragment", "Fail to fetch configuration data");
							showAlert("Failed to fetch configuration data");
						}
					});
					
					AppBoyUtil.trackRegistrationStart(getActivity(), AppBoyUtil.METHOD_EMAIL);
					NetworkManager.getApi("SignUp", param, SignInResponse.class, new DefaultListener<SignInResponse>() {
						@Override
						public void onSuccess(Response response, Response raw) {
							super.onSuccess(response, raw);
							try {
								SignInResponse data = Converter.toSignInResponse(response);
								// The reply nests its result under SignUp, so the outer object is
								// replaced by that inner one before isValid is checked.
								data = data.SignUp;
								if(data.isValid()){
									// The push id that was sent is stored under push_reg only
									// after a valid sign-up, before tracking and handing off to
									// LaunchActivity.
									DbManager.getInstance().setDbKeyValue("push_reg", pushId);
									
									AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
								    event.addPartnerParameter("Email", useremail);
								    event.addPartnerParameter("Name", firstname+" "+lastname);
								    event.addPartnerParameter("DeviceType", "Android");
								    Adjust.trackEvent(event);
								    
								    AppBoyUtil.trackRegistrationFinish(getActivity(), AppBoyUtil.METHOD_EMAIL, "", useremail, firstname+" "+lastname, "");
									
									((LaunchActivity)getActivity()).processResponse(data, false);
								}else{
									showAlert(data.Message);
								}
								
							} catch (Exception e) {
								// Any exception while parsing or handling the reply becomes the
								// generic request error, and hideWait below still runs.
								showAlert(getResourceString(R.string.default_request_error));
							}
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
			}
		}else{
			switch (v.getId()) {
			case R.id.btn_facebook:
				AppBoyUtil.trackRegistrationStart(getActivity(), AppBoyUtil.METHOD_FACEBOOK);
				((LaunchActivity)getActivity()).connectFacebook(this, true);
				break;
			case R.id.btn_tos:
				// Opens the terms page in whichever app handles ACTION_VIEW for that address.
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(Uri.parse("http://company.example/tos/"));
			    startActivity(intent);
				break;
			case R.id.btn_showpassword:
				if(mHidePassword){
					// A null transformation method shows the password as plain text, and a new
					// PasswordTransformationMethod masks it again.
					mTxtPassword.setTransformationMethod(null);
					mHidePassword = false;
				}else{
					mTxtPassword.setTransformationMethod(new PasswordTransformationMethod());
					mHidePassword = true;
				}
				break;
			default:
				break;
			}
		}
	}
}
