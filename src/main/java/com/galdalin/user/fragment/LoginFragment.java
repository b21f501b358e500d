/*
 * Shows a phone-and-password sign-in screen and sends the credentials to the SignIn API.
 * onCreateView wires the buttons, the country code label and the phone suggestions, and
 * onActivityCreated records a density bucket that login later sends as Resolution. login validates
 * the fields, prefixes the country code and starts a configuration fetch and the sign-in request.
 * On a valid answer it stores the push registration id, reports tracking events and passes the
 * response to LaunchActivity.processResponse, while a country code pick returns through
 * onActivityResult.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFragment extends DefaultFragment implements View.OnClickListener{
    private AutoCompleteTextView mTxtMobile;
    private EditText mTxtPassword;
    /**
     * Density bucket set by getScreenSize to "Low", "Medium" or "High"; it stays empty until
     * onActivityCreated runs.
     */
    private String mDeviceDensity="";
    /**
     * Shows the dialing prefix that login prepends to the typed number; it starts from
     * Util.mCountryCode and is replaced by a CountryCodeListFragment result.
     */
    TextView mTxtCountryCode;

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("SIGN IN");
        return true;
    }

    @Override
    public void onClick(View v) {
        // Every navigation case casts the host to LaunchActivity, so these clicks need that
        // activity as host; btn_fb and btn_facebook share the Facebook branch.
        switch (v.getId()){
            case R.id.txt_countrycode:
                CountryCodeListFragment f= new CountryCodeListFragment();
                ((LaunchActivity)getActivity()).showFragment(f, true);
                break;
            case R.id.btn_forgot:
                ((LaunchActivity)getActivity()).showFragment(new ForgotPasswordFragment(), true);
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.btn_fb:
            case R.id.btn_facebook:
                ((LaunchActivity)getActivity()).connectFacebook(this, false);
                break;
            case R.id.btn_gplus:
                ((LaunchActivity)getActivity()).connectGPlus();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case CountryCodeListFragment.REQ_CODE_COUNTRYID:
                // Only an OK result replaces the code; a cancelled pick keeps the previous prefix.
                if (resultCode== Activity.RESULT_OK){
                    mTxtCountryCode.setText(data.getStringExtra("countryCode"));
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_forgot).setOnClickListener(this);

        view.findViewById(R.id.btn_facebook).setOnClickListener(this);

        mTxtMobile=(AutoCompleteTextView)view.findViewById(R.id.txt_mobile);
        mTxtPassword=(EditText)view.findViewById(R.id.txt_password);

        mTxtCountryCode=(TextView)view.findViewById(R.id.txt_countrycode);

        // The hint and starting country code come from shared state in Util, not from this
        // fragment's arguments.
        mTxtMobile.setHint(Util.mTxtMobileHint);
        mTxtCountryCode.setText(Util.mCountryCode);
        mTxtCountryCode.setOnClickListener(this);

        // The keyboard's Go action on the password field submits like btn_login; returning false
        // leaves the action unconsumed.
        mTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId){
                    case EditorInfo.IME_ACTION_GO:
                        login();
                        break;
                }
                return false;
            }
        });

        // Must run after mTxtMobile is assigned above, since it attaches the adapter and listeners
        // to it.
        prepareAutocomplete();
        return view;
    }

    /**
     * Suggestions come from Util.getListPhone, and both a click and gaining focus open the
     * dropdown, so it appears before the user types anything. The whole setup is skipped when the
     * fragment has no activity, because the adapter needs a Context.
     */
    private void prepareAutocomplete(){
        if (getActivity()!=null) {
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.list_autocomplete,
                    Util.getListPhone(getActivity()));
            mTxtMobile.setAdapter(adapter);
            mTxtMobile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTxtMobile.showDropDown();
                }
            });
            mTxtMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        mTxtMobile.showDropDown();
                    }

                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mDeviceDensity is filled before a user can trigger login.
        getScreenSize();
    }

    private void getScreenSize(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int densityDpi = displaymetrics.densityDpi;

        // Up to 120 dpi is Low, 121 to 160 is Medium and anything higher is High; a 240 dpi
        // screen, for example, reports High.
        if (densityDpi <= 120){
            mDeviceDensity = "Low";
        } else if (densityDpi > 120 && densityDpi <=160){
            mDeviceDensity = "Medium";
        } else{
            mDeviceDensity = "High";
        }
    }

    /**
     * Shows the first failing check as an alert, otherwise sends the sign-in request; the wait
     * indicator shown here is hidden by the listener on success and on failure.
     */
    private void login(){
        String mobile=mTxtMobile.getText().toString();
        final String password=mTxtPassword.getText().toString();

        try {
            // Checks run in order and stop at the first failure: Util.isPhoneNumberValid, then
            // empty, then fewer than 9 characters (an 8-digit entry is rejected), then an empty
            // password.
            if (!Util.isPhoneNumberValid(mTxtMobile.getText().toString())){
                showAlert("Please put a valid phone number");
            }
            else if (mobile.length()==0){
                showAlert("Please input your phone number");
            }else if (mobile.length()<9) {
                showAlert("Please input valid phone number");
            } else if (password.length()==0) {
                showAlert("Please input your password");
            } else{

                String regId = GCMRegistrar.getRegistrationId(getActivity());
                // A null registration id is sent as an empty DeviceID and later stored as an empty
                // "push_reg" value.
                if (regId == null) {
                    regId = "";
                }

                final String pushRegId = regId;
                // The prefix is added only after validation, so the length check applies to the
                // typed digits alone; prefix "+65" with "912345678" becomes "+65912345678".
                mobile = mTxtCountryCode.getText().toString() + mobile;
                // Final copies let the anonymous listener below capture the full number and the
                // registration id.
                final String mobileFinal = mobile;
                JSONObject param = new JSONObject();
                param.put("Username", mobile);
                // Only the Util.md5 form of the password goes into the request.
                param.put("Password", Util.md5(password));
                param.put("DeviceType", "Android");
                param.put("DeviceID", regId);
                param.put("Resolution", mDeviceDensity);
                param.put("IPAddress", Util.getIPAddress(true));
                param.put("Latitude", "0");
                param.put("Longitude", "0");
                param.put("TimeZone", Util.getTimeZone());
                param.put("Username", mobile);
                param.put("AppName", "User");
                showWait();

                Log.d("login", mTxtCountryCode.getText().toString());
                // The locale is set from the chosen country code before either request starts,
                // whatever the sign-in outcome.
                Util.initLocale(getActivity(), mTxtCountryCode.getText().toString());
                // The sign-in call below is issued right after this one without waiting for it and
                // does not use the configuration result.
                Util.getConfigData(new Callback<ConfigurationData>() {
                    @Override
                    public void success(ConfigurationData configurationData, Response response) {
                        Util.setConfigData(configurationData);
                        Util.setHelperFee(configurationData.helperFee.ID, configurationData.helperFee.PH);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("EmailSignupFragment", "Fail to fetch configuration data");
                        showAlert("Failed to fetch configuration data");
                    }
                });
                Log.d(Util.class.getSimpleName(), "URL ROOT: " + NetworkManager.URL_ROOT + "; network manager url: " + NetworkManager.URL);
                NetworkManager.getApi("SignIn", param, SignInResponse.class, new DefaultListener<SignInResponse>() {
                    @Override
                    public void onSuccess(Response httpResponse, Response rawResponse) {
                        super.onSuccess(httpResponse, rawResponse);
                        try {
                            // The converted body wraps the real result in its SignIn field, so r
                            // is replaced by that inner object before isValid is checked.
                            SignInResponse r = Converter.toSignInResponse(httpResponse);
                            r = r.SignIn;

                            if (r.isValid()) {
                                Log.d(LoginFragment.class.getSimpleName(), "response valid.");
                                // The registration id is saved only after a valid sign-in.
                                DbManager.getInstance().setDbKeyValue("push_reg", pushRegId);

                                AdjustEvent adjEvent = new AdjustEvent("frmc8p");
                                adjEvent.addPartnerParameter("PhoneNumber", mobileFinal);
                                adjEvent.addPartnerParameter("DeviceType", "Android");
                                Adjust.trackEvent(adjEvent);

                                // Profile fields default to empty strings when Data is absent, so
                                // the tracked name is then a single space.
                                String email = (r.Data == null) ? "" : r.Data.Email;
                                String firstName = (r.Data == null) ? "" : r.Data.FirstName;
                                String lastName = (r.Data == null) ? "" : r.Data.LastName;
                                String country = (r.Data == null) ? "" : r.Data.Country;

                                AppBoyUtil.trackUserLogin(getActivity(), AppBoyUtil.METHOD_EMAIL, mobileFinal, email, firstName + " " + lastName, country);

                                ((LaunchActivity) getActivity()).processResponse(r, true);
                            } else {
                                Log.d(LoginFragment.class.getSimpleName(), "response not valid. message: " + r.Message);
                                showAlert(r.Message);
                            }
                        } catch (Exception e) {
                            // Any exception from parsing, tracking or processResponse shows the
                            // generic request error; hideWait after this block then runs on every
                            // success path.
                            showAlert(getResourceString(R.string.default_request_error));
                        }
                        hideWait();
                    }

                    @Override
                    public void onFailure(RetrofitError error) {
                        super.onFailure(error);
                        // Transport failures show the alert built from the RetrofitError and clear
                        // the wait indicator.
                        showErrorAlert(error);
                        hideWait();
                    }
                });
            }
        }catch (Exception e){}
    }
}
