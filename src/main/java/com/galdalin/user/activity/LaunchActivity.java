/*
 * Runs the sign-in screen: it shows either a launch fragment or a phone verification fragment,
 * handles Google+ and Facebook logins, and posts the profile from either provider to the "SignUp"
 * API. The reply goes to mLoginListener. For new accounts it may first download the provider photo
 * and upload it. processResponse then either stores the session token and user JSON and opens
 * HomeActivity or a change-password screen, or shows verification for a new account. The login
 * callbacks fill mPhotoUrl, mPushRegId and mIsRegister before the request is sent. showFragment
 * and onBackStackChanged keep the toolbar's navigation icon and Up state in step with the current
 * fragment.
 */
package com.galdalin.user.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.galdalin.user.R;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.fragment.ChangePasswordFragment;
import com.galdalin.user.fragment.DefaultFragment;
import com.galdalin.user.fragment.LaunchFragment;
import com.galdalin.user.fragment.TermsFragment;
import com.galdalin.user.fragment.VerificationMobileFragment;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.model.SocialLoginResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.AppBoyUtil;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LaunchActivity extends DefaultActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, FacebookCallback<LoginResult> {

	/**
	 * Request code for the Google resolution screen; onActivityResult uses it to send the result
	 * to the Google client instead of the Facebook callbackManager.
	 */
	private static final int RC_SIGN_IN = 39169;
	GoogleApiClient mGoogleApiClient;
	/**
	 * True while a Google resolution screen is open, so onConnectionFailed does not start a second
	 * one.
	 */
	private boolean mIntentInProgress = false;
	CallbackManager callbackManager;
	ProgressDialog mWaitDialog;
	/**
	 * Set by getScreenSize and sent as "Resolution".
	 */
	private String mDeviceDensity = "";
	/**
	 * Filled from the GCM registration id before each social request, with null turned into "";
	 * sent as DeviceId and stored as "push_reg" after a valid reply.
	 */
	private String mPushRegId = null;
	/**
	 * Photo URL from the last provider login; a non-empty value makes a new sign-up upload the
	 * photo before going on.
	 */
	private String mPhotoUrl;
	/**
	 * Set by connectFacebook; chooses between the registration and login tracking calls after
	 * Facebook sign-in.
	 */
	private boolean mIsRegister = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		Gson gson = new Gson();
		String info = getIntent().getStringExtra("SignIn");
		// Gson returns null for a null string, so signIn is null when the "SignIn" extra is
		// absent.
		SignInResponse.SignIn signIn = gson.fromJson(info, SignInResponse.SignIn.class);

		mActionBar = (Toolbar) findViewById(R.id.actionBar);
		mActionBar.setNavigationIcon(R.drawable.icon_40_menu);
		mTxtTitle = (TextView) mActionBar.findViewById(R.id.txt_title);
		mRightTitleButton = (FrameLayout) mActionBar.findViewById(R.id.linear_right);
		setSupportActionBar(mActionBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);
		// Starts with the empty icon and Home disabled; onBackStackChanged switches to the arrow
		// once there is something to go back to.
		mActionBar.setNavigationIcon(R.drawable.icon_40_empty);
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// mGoogleApiClient and callbackManager are created either way: Up from verification
		// shows LaunchFragment, whose buttons need them.
		if (signIn != null) {
			// Verification is shown without a back stack entry, so Up cannot pop it;
			// onOptionsItemSelected swaps in LaunchFragment instead.
			showFragment(VerificationMobileFragment.newInstance(signIn), false);
		} else if (savedInstanceState == null) {
			// Only on a fresh start; after recreation the fragment manager restores the fragment
			// that was shown.
			showFragment(new LaunchFragment(), false);
		}

		// Init G+
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.build();

		// Init facebook
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Needs the window, so it runs in onCreate; the level it stores is later sent as
		// "Resolution".
		getScreenSize();

		callbackManager = CallbackManager.Factory.create();
		LoginManager loginManager = LoginManager.getInstance();
		// Facebook results reach this activity's onSuccess, onCancel and onError through
		// callbackManager, which onActivityResult feeds.
		loginManager.registerCallback(callbackManager, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			try {
				// A verification fragment shown at start has no back stack entry, so popping would
				// do nothing; it is replaced by LaunchFragment instead.
				Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.linear_main);
				if (currentFrag instanceof VerificationMobileFragment) {
					
					showFragment(new LaunchFragment(), false);
					return true;
				}

			} catch (Exception e) {
			}

			FragmentManager fm = getSupportFragmentManager();
			// With an empty back stack Up does nothing but still consumes the event.
			if (fm.getBackStackEntryCount() > 0)
				fm.popBackStack();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public Fragment showFragment(Fragment f, boolean addToBackStack) {
		return showFragment(f, addToBackStack, false);
	}

	@Override
	public Fragment showFragment(Fragment f, boolean addToBackStack, boolean forceShow) {

		Fragment shown = super.showFragment(f, addToBackStack, forceShow);

		// Verification enables Up and clears any navigation listener a terms screen may have set.
		if (f instanceof VerificationMobileFragment) {

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			mActionBar.setNavigationIcon(R.drawable.icon_40_empty);
			mActionBar.setNavigationOnClickListener(null);

		} else if (f instanceof TermsFragment) {

			mActionBar.setNavigationIcon(R.drawable.icon_40_empty);
			mActionBar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Goes back only when the clicked view's drawable is the current navigation
					// icon.
					if (mActionBar.getNavigationIcon() == ((ImageView) v).getDrawable()) {
						onBackPressed();
					}
				}
			});
		}

		return shown;
	}

	/**
	 * Handles the reply to the social "SignUp" call. A set SignUp part plus a photo URL uploads
	 * the photo before continuing. A set SignIn part means an existing account. Any exception
	 * hides the wait dialog and shows the default error.
	 */
	DefaultListener<SocialLoginResponse> mLoginListener = new DefaultListener<SocialLoginResponse>() {

		@Override
		public void onSuccess(Response result, Response rawResult) {
			super.onSuccess(result, rawResult);
			try {
				SocialLoginResponse socialLogin = Converter.toSocialLogin(result);
				SignInResponse signInResponse = socialLogin.getData();
				// An invalid reply shows the server's Message and stops the flow.
				if (signInResponse.isValid()) {
					DbManager.getInstance().setDbKeyValue("push_reg", mPushRegId);

					// Upload photo picture
					if (socialLogin.SignUp != null && mPhotoUrl != null && mPhotoUrl.length() > 0) {
						uploadPhotoPicture(mPhotoUrl,
								signInResponse,
								socialLogin.SignIn == null ? false : true);
					} else {
						hideWait();
						processResponse(signInResponse, socialLogin.SignIn == null ? false : true);
					}
				} else {
					showAlert(signInResponse.Message);
					hideWait();
				}
			} catch (Exception e) {
				hideWait();
				showAlert(getResources().getString(R.string.default_request_error));
			}
		}

		@Override
		public void onFailure(RetrofitError error) {
			super.onFailure(error);
			DefaultFragment.showErrorAlert(LaunchActivity.this, error);
			hideWait();
		}
	};

	/**
	 * With isSignIn true it stores "token" and "user" and then shows either the change-password
	 * screen or HomeActivity. With false it shows phone verification for the new account.
	 */
	public void processResponse(SignInResponse response, boolean isSignIn) {

		if (isSignIn) {

			// Case-insensitive, so "True" or "TRUE" both lead to the change-password screen.
			if (response.Data.ChangePassword.toLowerCase().equals("true")) {
				DbManager.getInstance().setDbKeyValue("token", response.Data.LoginSessionKey);
				DbManager.getInstance().setDbKeyValue("user", (new Gson()).toJson(response.Data));

				showFragment(ChangePasswordFragment.newInstance(false), false);

			} else {
				DbManager.getInstance().setDbKeyValue("token", response.Data.LoginSessionKey);
				DbManager.getInstance().setDbKeyValue("user", (new Gson()).toJson(response.Data));
				checkLogin();
			}

		} else {

			// Verification gets "False" when the server sent no IsPhoneVerified value.
			if (response.Data.IsPhoneVerified == null)
				response.Data.IsPhoneVerified = "False";

			// Added to the back stack, so onBackStackChanged shows the arrow and Up returns to the
			// previous fragment.
			showFragment(VerificationMobileFragment.newInstance(response.Data), true);
		}
	}

	/**
	 * Returns false and stays here when no token is stored or it is empty; otherwise opens
	 * HomeActivity and finishes, so Back does not return to this screen.
	 */
	public boolean checkLogin() {
		String token = DbManager.getInstance().getDbKeyValue("token");
		if (token == null || token.length() <= 0)
			return false;

		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();

		return true;
	}

	@Override
	public void onBackStackChanged() {
		try {
			FragmentManager fm = getSupportFragmentManager();
			// The arrow shows whenever the stack is non-empty, or when a verification fragment is
			// shown as the root; otherwise the icon is empty and Home is disabled.
			if (fm.getBackStackEntryCount() > 0) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				mActionBar.setNavigationIcon(R.drawable.icon_40_left_arrow);
			} else {
				Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.linear_main);
				if (currentFrag instanceof VerificationMobileFragment) {
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(true);
					mActionBar.setNavigationIcon(R.drawable.icon_40_left_arrow);
				} else {
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
					getSupportActionBar().setHomeButtonEnabled(false);
					mActionBar.setNavigationIcon(R.drawable.icon_40_empty);
				}
			}

			Fragment f = fm.findFragmentById(R.id.linear_main);
			super.checkFragment(f);

			// Takes the pending result as {requestCode, resultCode, intent} and clears it first,
			// so the newly shown fragment receives it once.
			if (mActivityResult != null) {
				Object[] result = mActivityResult;
				mActivityResult = null;
				f.onActivityResult((Integer) result[0], (Integer) result[1], (Intent) result[2]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts densityDpi into three levels: up to 120 is "Low", up to 160 is "Medium", and anything
	 * above is "High" (for example 240 gives "High").
	 */
	private void getScreenSize() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int density = displaymetrics.densityDpi;

		if (density <= DisplayMetrics.DENSITY_LOW) {
			mDeviceDensity = "Low";
		} else if (density > DisplayMetrics.DENSITY_LOW && density <= DisplayMetrics.DENSITY_MEDIUM) {
			mDeviceDensity = "Medium";
		} else {
			mDeviceDensity = "High";
		}
	}

	@Override
	public void showWait() {
		showWait("Please wait");
	}

	/**
	 * Dismisses the previous dialog first, so at most one wait dialog is open; the new one is
	 * indeterminate and cannot be cancelled.
	 */
	private void showWait(String msg) {
		try {
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
			}
		} catch (Exception e) {
		}

		mWaitDialog = ProgressDialog.show(this, null, msg, true, false);
		// Recolors the dialog's message text with the app's secondary text color.
		TextView textView = (TextView) mWaitDialog
				.findViewById(android.R.id.message);
		textView.setTextColor(getResources()
				.getColor(R.color.textSecondary));
	}

	@Override
	public void hideWait() {
		try {
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	public Dialog showAlert(String msg) {
		return showAlert(this, msg);
	}

	public static Dialog showAlert(Context context, String msg) {
		return DefaultFragment.showAlert(context, msg, null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The Google client is disconnected whenever the activity stops; connectGPlus reconnects
		// it on the next attempt.
		if (mGoogleApiClient != null)
			try {
				mGoogleApiClient.disconnect();
			} catch (Exception e) {
			}
	}

	/**
	 * Disconnects first so each attempt starts a new connection, and onConnected then runs
	 * checkGPlus. Only if the client still reports connected is checkGPlus called directly.
	 */
	public void connectGPlus() {

		try {
			mGoogleApiClient.disconnect();
		} catch (Exception e) {
		}
		try {
			if (mGoogleApiClient.isConnected()) {
				checkGPlus();
			} else {
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void connectFacebook(Fragment f, boolean isRegister) {
		mIsRegister = isRegister;
		// Asks for the email read permission; the result comes back through onActivityResult and
		// callbackManager to onSuccess or onError.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

		// Starts the resolution screen only once at a time. If sending it fails, the flag is reset
		// and the client reconnects. Failures with no resolution are ignored.
		if (!mIntentInProgress) {

			if (result.hasResolution()) {
				try {
					mIntentInProgress = true;
					startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					mIntentInProgress = false;
					mGoogleApiClient.connect();
				}
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		checkGPlus();
	}

	/**
	 * Builds the Google "SignUp" request from the signed-in person. If there is no person or any
	 * read fails, it returns without a request or message.
	 */
	private void checkGPlus() {

		String fullName = "";
		String firstName = "";
		String lastName = "";
		String googleUserId = "";
		String email = "";

		try {
			if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) == null)
				return;

			Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
			fullName = currentPerson.getDisplayName();

			// Splits at the first space: "Ana Maria Lopez" gives first name "Ana" and last name
			// "Maria Lopez"; a name with no space goes entirely into the first name.
			int pos = fullName.indexOf(' ');
			if (pos != -1) {
				firstName = fullName.substring(0, pos);
				lastName = fullName.substring(pos + 1);
			} else {
				firstName = fullName;
				lastName = "";
			}

			mPhotoUrl = currentPerson.getImage().getUrl();
			try {
				// ask for a larger image than the 50px one
				if (mPhotoUrl.endsWith("sz=50")) {
					// Drops the trailing "sz=50" (5 characters) and appends "sz=500", so
					// "...?sz=50" becomes "...?sz=500".
					mPhotoUrl = mPhotoUrl.substring(0, mPhotoUrl.length() - 5) + "sz=500";
				}
			} catch (Exception ex) {
			}

			googleUserId = currentPerson.getId();
			email = Plus.AccountApi.getAccountName(mGoogleApiClient);
			mPushRegId = GCMRegistrar.getRegistrationId(this);
			if (mPushRegId == null)
				mPushRegId = "";

		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		try {
			JSONObject param = new JSONObject();
			param.put("FirstName", firstName);
			param.put("LastName", lastName);
			param.put("Email", email);
			param.put("Password", "");
			param.put("SocialType", "Google");
			param.put("DeviceId", mPushRegId);
			param.put("Resolution", mDeviceDensity);
			param.put("IPAddress", Util.getIPAddress(true));
			param.put("DeviceType", "Android");
			param.put("Socialid", googleUserId);
			param.put("TimeZone", Util.getTimeZone());
			param.put("AppName", "User");

			// The wait dialog opens before the request; mLoginListener hides it on every outcome.
			showWait();
			NetworkManager.getApi("SignUp",
					null, param, SocialLoginResponse.class, this.mLoginListener);

		} catch (Exception ex) {
		}
	}

	/**
	 * Downloads the photo with a GET, then posts its bytes to the image upload endpoint with the
	 * new session key in the headers. Whether the upload succeeds or fails, it hides the wait
	 * dialog and continues with processResponse. If the download fails, it continues with isSignIn
	 * false.
	 */
	private void uploadPhotoPicture(String url, final SignInResponse resp, final boolean isSignIn) {

		DefaultListener<byte[]> listener = new DefaultListener<byte[]>() {

			@Override
			public void onResponse(byte[] response) {
				super.onResponse(response);

				HashMap<String, String> headers = new HashMap<>();
				headers.put("Method", "POST");
				headers.put("LoginSessionKey", resp.Data.LoginSessionKey);
				// The uploaded file is named after the user's first name.
				headers.put("FileName", resp.Data.FirstName);
				headers.put("ModuleName", "profilepic");
				headers.put("Latitude", "0");
				headers.put("Logitude", "0");
				headers.put("Description", "profile_image");

				NetworkManager.httpPost(NetworkManager.URL_ROOT + "ImageUploadForMobile.ashx", headers, response,
										DefaultResponse.class, new DefaultListener<DefaultResponse>() {

											@Override
											public void onErrorResponse(VolleyError error) {
												super.onErrorResponse(error);
												hideWait();
												processResponse(resp, isSignIn);
											}

											@Override
											public void onResponse(DefaultResponse response) {
												super.onResponse(response);
												hideWait();
												processResponse(resp, isSignIn);
											}
				});
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				super.onErrorResponse(error);
				hideWait();
				processResponse(resp, false);
			}
		};
		NetworkManager.httpGet(url, listener);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended Google connection is reopened at once.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {

		if (requestCode == RC_SIGN_IN) {
			
			// RESULT_CANCELED stops without reconnecting. RESULT_OK reconnects to finish sign-in.
			if (responseCode == RESULT_CANCELED) {
				mIntentInProgress = false;
			} else if (responseCode == RESULT_OK) {
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			} else if (!mIntentInProgress && !mGoogleApiClient.isConnecting()) {
				mIntentInProgress = false;
				mGoogleApiClient.connect();
			}
		} else {
			callbackManager.onActivityResult(requestCode, responseCode, intent);
		}

		// Runs for both Google and Facebook results.
		super.onActivityResult(requestCode, responseCode, intent);
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		// Asks Graph for the user's own profile; the callback splits the name the same way as
		// checkGPlus and sends "SignUp" with SocialType "Facebook".
		GraphRequest request = GraphRequest.newMeRequest(
				loginResult.getAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						String fullName = "";
						String firstName = "";
						String lastName = "";
						String facebookId = "";
						String email = "";

						try {
							JSONObject data = response.getJSONObject();
							fullName = data.getString("name");
							int pos = fullName.indexOf(' ');
							if (pos != -1) {
								firstName = fullName.substring(0, pos);
								lastName = fullName.substring(pos + 1);
							} else {
								firstName = fullName;
								lastName = "";
							}
							facebookId = data.getString("id");
							// The photo URL comes from the Facebook id, so a new account's photo
							// can be uploaded after "SignUp".
							mPhotoUrl = "http://graph.facebook.com/" + facebookId + "/picture?type=large";
							
							// getString throws when email is missing, for example when the
							// permission was not granted. The catch below then stops the sign-in
							// with the Facebook error message.
							email = data.getString("email");
							mPushRegId = GCMRegistrar.getRegistrationId(LaunchActivity.this);
							if (mPushRegId == null)
								mPushRegId = "";

						} catch (Exception ex) {
							ex.printStackTrace();
							showAlert(getResources().getString(R.string.error_loggin_facebook));
							return;
						}

						try {
							JSONObject param = new JSONObject();
							param.put("FirstName", firstName);
							param.put("LastName", lastName);
							param.put("Email", email);
							param.put("Password", "");
							param.put("SocialType", "Facebook");
							param.put("DeviceId", mPushRegId);
							param.put("Resolution", mDeviceDensity);
							param.put("IPAddress", Util.getIPAddress(true));
							param.put("DeviceType", "Android");
							param.put("Socialid", facebookId);
							param.put("TimeZone", Util.getTimeZone());
							param.put("AppName", "User");

							// Registration or login is tracked before the request, according to
							// the mode set in connectFacebook.
							if (mIsRegister) { //App boy
								AppBoyUtil.trackRegistrationFinish(getApplicationContext(),
										AppBoyUtil.METHOD_FACEBOOK, "", email,
										firstName + " " + lastName, "");
							} else {
								AppBoyUtil.trackUserLogin(getApplicationContext(),
										AppBoyUtil.METHOD_FACEBOOK, "", email,
										firstName + " " + lastName, "");
							}

							showWait();
							NetworkManager.getApi("SignUp",
									null, param, SocialLoginResponse.class, mLoginListener);
						} catch (Exception ex) {
						}
					}
				});

		Bundle parameters = new Bundle();
		// Asks for exactly the three fields the callback reads.
		parameters.putString("fields", "id,name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onError(FacebookException exception) {
		String msg = getResources().getString(R.string.error_loggin_facebook) + ":\n " + exception.getMessage();
		showAlert(msg);
	}
}
