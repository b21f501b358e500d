/*
 * Runs the mobile verification step: the user types a verification code, and Next sends it with
 * the sign-in session key to the VerifyMobileCode API, while Resend asks the
 * SendMobileVerificationCode API for a new one. The sign-in data travels through the arguments as
 * Gson JSON and is rebuilt in onCreate, together with the phone number, the country code and
 * whether the step was opened from an order. After a valid answer, the order path marks the phone
 * verified, saves the user, returns a result and pops back to the order screen; the other path
 * saves the token and user and opens the promo code screen.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.galdalinApplication;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class VerificationCodeFragment extends DefaultFragment implements View.OnClickListener {

    public static final int REQUEST_CODE_VERIFY_CODE = 1041;
    private boolean mFromOrder = false;
    private String mMobileNumber;
    private String mCountryCode;
    /**
     * Signed-in user data rebuilt from the "signIn" argument; its LoginSessionKey goes with both
     * requests, and the whole object is stored under the "user" key after verification.
     */
    SignInResponse.SignIn mSignIn;

    boolean mIsNavBarUpdated = false;
    private TextView mResend;

    private View mBtnNext;
    private EditText mTxtCode;


    public static VerificationCodeFragment newInstance(SignInResponse.SignIn signIn, String mobile, String countryCode, boolean isOrder) {
        VerificationCodeFragment f = new VerificationCodeFragment();
        Bundle args = new Bundle();
        // Serialized as JSON text so the object fits in the Bundle; onCreate parses it back with
        // Gson.
        args.putString("signIn", new Gson().toJson(signIn));
        args.putBoolean("fromOrder", isOrder);
        args.putString("mobile", mobile);
        args.putString("countryCode", countryCode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mFromOrder = args.getBoolean("fromOrder");
        mMobileNumber = args.getString("mobile");
        mCountryCode = args.getString("countryCode");
        mSignIn = new Gson().fromJson(args.getString("signIn"), SignInResponse.SignIn.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_verification_code, container, false);
        mBtnNext = v.findViewById(R.id.btn_next);
        mTxtCode = (EditText) v.findViewById(R.id.txt_code);
        mResend = (TextView) v.findViewById(R.id.btn_resend);
        mResend.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);

        mTxtCode.addTextChangedListener(watcher);

        Util.addImeListener(mTxtCode, EditorInfo.IME_ACTION_DONE, this, mBtnNext);

        // Reads the first-order flag, which defaults to true when it has never been written.
        boolean sendSMS = PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).getBoolean(DeliveryOrderFragment.ORDER_FIRST_TIME_KEY, true);

        // On the first visit opened from an order, the Resend button is hidden and the flag is
        // written false at once, so later visits keep Resend visible.
        if (mFromOrder && sendSMS) {  // hide resend
            PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).edit()
                    .putBoolean(DeliveryOrderFragment.ORDER_FIRST_TIME_KEY, false).commit();
            mResend.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // While mIsNavBarUpdated is false, the host activity is asked to re-check its fragment;
        // any exception, including a cast failure when the host is not a DefaultActivity, is
        // ignored.
        if (!mIsNavBarUpdated)
            try {
                ((DefaultActivity) getActivity()).forceCheckFragment();
            } catch (Exception e) {
            }

    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("VERIFICATION");
        return true;
    }

    TextWatcher watcher = new TextWatcher() {

        public void onTextChanged(CharSequence text, int start, int before, int count) {

        }

        public void beforeTextChanged(CharSequence text, int start, int count, int after) {

        }

        // Re-checks the whole field after every edit so that Next follows the current length; the
        // result of isValidate is not used here.
        public void afterTextChanged(Editable s) {

            String code = mTxtCode.getText().toString();
            isValidate(code);

        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.btn_next: {
                JSONObject param = new JSONObject();
                String code = mTxtCode.getText().toString();
                try {
                    // An empty code stops here with an alert, before any request is made.
                    if (code.length() == 0) {
                        showAlert("Please input your code");
                        return;
                    }

                    param.put("VerificationCode", code);
                    param.put("LoginSessionKey", mSignIn.LoginSessionKey);

                } catch (Exception e) {
                }

                // The wait indicator is shown before the call and hidden in both callbacks;
                // exceptions thrown while building param are ignored, so the request is sent with
                // whatever fields were put.
                showWait();
                NetworkManager.getApi("VerifyMobileCode", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {
                    @Override
                    public void onSuccess(Response httpResponse, Response rawResponse) {
                        super.onSuccess(httpResponse, rawResponse);
                        try {
                            DefaultResponse response = Converter.toDefaultResponse(httpResponse);
                            // The useful result is nested in the field named after the API call.
                            response = response.VerifyMobileCode;
                            if (response.isValid()) {
                                // Order path: the stored user is updated with IsPhoneVerified set,
                                // the result is delivered with request code
                                // REQUEST_CODE_VERIFY_CODE, and the back stack is popped up to and
                                // including the entry named "delivery_oder".
                                if (mFromOrder) {
                                    mSignIn.IsPhoneVerified = "true";
                                    DbManager.getInstance().setDbKeyValue("user", new Gson().toJson(mSignIn));
                                    Intent data = new Intent();
                                    data.putExtra("verified", true);
                                    setResult(REQUEST_CODE_VERIFY_CODE, Activity.RESULT_OK, data);
                                    getActivity().getSupportFragmentManager().popBackStack("delivery_oder", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                } else {
                                    // Sign-in path: the session key becomes the stored token
                                    // before the user is saved, then the promo code screen opens
                                    // with needSkip set.
                                    DbManager.getInstance().setDbKeyValue("token", mSignIn.LoginSessionKey);

                                    DbManager.getInstance().setDbKeyValue("user", new Gson().toJson(mSignIn));

                                    Bundle args = new Bundle();
                                    args.putBoolean("needSkip", true);
                                    PromoCodeFragment p = new PromoCodeFragment();
                                    p.setArguments(args);
                                    ((DefaultActivity) getActivity()).showFragment(p, false);
                                }

                            } else {
                                showAlert(response.Message);
                            }


                        } catch (Exception e) {
                        }
                        // Placed after the try block so the wait indicator is hidden even when
                        // parsing or navigation throws.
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
            break;

            case R.id.btn_resend: {
                JSONObject param = new JSONObject();
                try {
                    param.put("PhoneNumber", mMobileNumber);
                    param.put("LoginSessionKey", mSignIn.LoginSessionKey);
                    param.put("CountryCode", mCountryCode);
                    // SendSMS is sent as the string "true", not as a boolean.
                    param.put("SendSMS", "true");
                } catch (Exception e) {
                }

                showWait();
                NetworkManager.getApi("SendMobileVerificationCode", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {
                    @Override
                    public void onSuccess(Response httpResponse, Response rawResponse) {
                        super.onSuccess(httpResponse, rawResponse);
                        try {
                            DefaultResponse response = Converter.toDefaultResponse(httpResponse);
                            response = response.SendMobileVerificationCode;
                            // Valid and invalid answers both just show the server message.
                            if (response.isValid()) {
                                showAlert(response.Message);

                            } else {
                                showAlert(response.Message);
                            }

                        } catch (Exception e) {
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
            break;

            default:
                break;
        }
    }

    /**
     * Enables Next only for exactly six characters and returns the same decision; null or any
     * other length disables it.
     */
    private Boolean isValidate(String code) {

        Boolean flag = false;
        if (code != null && code.length() == 6) {
            mBtnNext.setEnabled(true);
            flag = true;
        } else {
            mBtnNext.setEnabled(false);
            flag = false;
        }
        return flag;
    }
}
