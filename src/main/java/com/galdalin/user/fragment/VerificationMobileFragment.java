/*
 * Collects a mobile number and country code from a user who has just signed in. It sends them,
 * with the session key, to the SendMobileVerificationCode endpoint. On a valid reply it stores the
 * session key and the sign-in record under "token" and "user", then replaces itself with a
 * PromoCodeFragment flagged "needSkip". The sign-in record reaches the fragment as JSON in its
 * arguments and is parsed back in onCreate for the Next handler to read. Typing keeps Next enabled
 * only for numbers of nine or more characters, and tapping the country code opens a country list
 * whose choice returns through onActivityResult.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.activity.LaunchActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.ConfigurationData;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VerificationMobileFragment extends DefaultFragment implements View.OnClickListener {

    /**
     * Parsed in onCreate from the "signIn" argument; its LoginSessionKey goes into the
     * verification request and is saved as the token after success.
     */
    SignInResponse.SignIn mSignIn;

    /**
     * Serializes the sign-in record with Gson under the "signIn" key, which onCreate reads back,
     * so the record is rebuilt from the fragment's arguments whenever onCreate runs.
     */
    public static VerificationMobileFragment newInstance(SignInResponse.SignIn signIn){
        VerificationMobileFragment f = new VerificationMobileFragment();
        Bundle args = new Bundle();
        args.putString("signIn", new Gson().toJson(signIn));
        f.setArguments(args);
        return f;
    }

    private View mBtnNext;
    private AutoCompleteTextView mTxtMobile;
    private TextView mTxtCountryCode;
    /**
     * Nothing in this class sets it to true, so onActivityCreated always asks the host activity to
     * recheck the fragment.
     */
    boolean mIsNavBarUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Relies on the fragment having been built through newInstance, which is what puts the
        // "signIn" key into the arguments.
        mSignIn = new Gson().fromJson(args.getString("signIn"), SignInResponse.SignIn.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_verification_mobile, container, false);
        mBtnNext = v.findViewById(R.id.btn_next);
        mTxtMobile = (AutoCompleteTextView) v.findViewById(R.id.txt_mobile);
        mTxtCountryCode = (TextView) v.findViewById(R.id.txt_countrycode);
        // The hint and the starting country code are read from static fields in Util at inflation
        // time.
        mTxtMobile.setHint(Util.mTxtMobileHint);
        mTxtCountryCode.setText(Util.mCountryCode);
        mTxtCountryCode.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mTxtMobile.addTextChangedListener(watcher);
        // Hooks the keyboard Done action of the mobile field to this listener and the Next button.
        Util.addImeListener(mTxtMobile, EditorInfo.IME_ACTION_DONE, this, mBtnNext);
        prepareAutocomplete();

        return v;
    }
    /**
     * Fills the dropdown with Util.getListPhone and opens it on tap or when the field gains focus,
     * so known numbers are offered without typing. Returns early when detached, because the
     * adapter needs the activity as its Context.
     */
    private void prepareAutocomplete(){
        if(getActivity() == null ) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.list_autocomplete, Util.getListPhone(getActivity()));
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
                if(hasFocus)
                    mTxtMobile.showDropDown();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast and call sit in a try so that a host that is not a DefaultActivity, or a
        // failure inside forceCheckFragment, does not interrupt creation.
        if (!mIsNavBarUpdated) {
            try {
                ((DefaultActivity) getActivity()).forceCheckFragment();
            } catch (Exception e) { }
        }
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        // Sets an empty navigation icon and removes its click handler, so the toolbar gives no
        // back navigation on this screen.
        txtTitle.setText("VERIFICATION");
        ((DefaultActivity) getActivity()).mActionBar
                .setNavigationIcon(R.drawable.icon_40_empty);
        ((DefaultActivity) getActivity()).mActionBar.setNavigationOnClickListener(null);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_logout:
                ((DefaultActivity)getActivity()).showFragment(new LaunchFragment(), false);
                break;
            case R.id.btn_next:
                // Checks run in this order: Util.isPhoneNumberValid, then locale setup and the
                // configuration fetch, then the empty and length checks below. A number that
                // passes the first check but has only 7 characters still starts the configuration
                // fetch before it is rejected.
                boolean validPhone = Util.isPhoneNumberValid(mTxtMobile.getText().toString());
                if(!validPhone){
                    showAlert("Please put a valid phone number");
                    break;
                }
                JSONObject param = new JSONObject();
                String mobile = mTxtMobile.getText().toString();
                String countryCode = mTxtCountryCode.getText().toString();
                Util.initLocale(getActivity(),countryCode);
                // Asynchronous and not awaited: the verification request below is sent without
                // waiting for it. On success it stores the configuration and sets the helper fee
                // from its ID and PH values.
                Util.getConfigData(new Callback<ConfigurationData>() {
                    @Override
                    public void success(ConfigurationData configurationData, Response response) {
                        Util.setConfigData(configurationData);

                        //init Helper Fee value
                        Util.setHelperFee(configurationData.helperFee.ID, configurationData.helperFee.PH);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("EmailSignupFragment", "Fail to fetch configuration data");
                        showAlert("Failed to fetch configuration data");
                    }
                });
                // Each break inside this try leaves the whole switch, so an empty or short number
                // sends no request and shows no wait indicator. A JSONException from put is
                // swallowed, and the request then goes out with only the keys already added.
                try {
                    if (mobile.length() == 0) {
                        showAlert("Please input your mobile number");
                        break;
                    }
                    // For example, "81234567" has 8 characters and is rejected here, while
                    // "812345678" passes.
                    if(mobile.length() <9){
                        showAlert("Please input valid mobile number");
                        break;
                    }
                    param.put("PhoneNumber", mobile);
                    param.put("CountryCode",countryCode);
                    param.put("SendSMS","false");
                    param.put("LoginSessionKey", mSignIn.LoginSessionKey);
                } catch (Exception e) {
                }
                // Both callbacks below call hideWait, so the indicator closes on success, on a
                // rejected reply and on a transport failure.
                showWait();
                NetworkManager.getApi("SendMobileVerificationCode", param, DefaultResponse.class,new DefaultListener<DefaultResponse>() {
                    @Override
                    public void onSuccess(Response response, Response raw) {
                        super.onSuccess(response, raw);
                        try {
                            DefaultResponse result = Converter.toDefaultResponse(response);
                            // The converted response wraps the real result in its
                            // SendMobileVerificationCode field, which is where isValid and Message
                            // are read.
                            result  = result.SendMobileVerificationCode;
                            if(result.isValid()){
                                // success
                                DbManager.getInstance().setDbKeyValue("token", mSignIn.LoginSessionKey);
                                DbManager.getInstance().setDbKeyValue("user",new Gson().toJson(mSignIn));
                                Bundle args = new Bundle();
                                args.putBoolean("needSkip",true);
                                PromoCodeFragment p = new PromoCodeFragment();
                                p.setArguments(args);
                                ((DefaultActivity)getActivity()).showFragment(p, false);
                            }else{
                                showAlert(getActivity(), result.Message, null);
                            }
                        }catch (Exception e){
                            showAlert(getResourceString(R.string.default_request_error));
                        }
                        hideWait();
                    }

                    @Override
                    public void onFailure(RetrofitError retrofitError) {
                        super.onFailure(retrofitError);
                        showErrorAlert(retrofitError);
                        hideWait();
                    }
                });

                break;
            case R.id.txt_countrycode:
                // Opens the country list with back-stack navigation; the selected code comes back
                // through onActivityResult under REQ_CODE_COUNTRYID.
                CountryCodeListFragment f = new CountryCodeListFragment();
                ((LaunchActivity)getActivity()).showFragment(f, true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case CountryCodeListFragment.REQ_CODE_COUNTRYID:
                // Only an OK result replaces the code, so backing out of the list keeps the
                // current code.
                if( resultCode == Activity.RESULT_OK){
                    mTxtCountryCode.setText(data.getStringExtra("countryCode"));
                }
                break;
        }
    }

    /**
     * Only afterTextChanged acts: it re-runs isValidate after every edit, so Next follows the
     * current length.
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
            isValidate(mTxtMobile.getText().toString());
        }
    };
    /**
     * Enables Next only at nine or more characters and disables it for null. For example,
     * "81234567" (8) disables it and "812345678" (9) enables it. The watcher ignores the returned
     * value.
     */
    private Boolean isValidate(String mobile) {
        if(mobile==null || mobile.length() < 9){
            mBtnNext.setEnabled(false);
            return false;
        }
        mBtnNext.setEnabled(true);
        return  true;
    }
}
