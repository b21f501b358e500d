/*
 * Shows the user's wallet balance and promo code. It first uses the profile cached in DbManager
 * under "profile", then a fresh ViewProfile request started in onCreate, which writes its result
 * back to that cache and refreshes the labels. Buttons open the terms, sharing and promo code
 * screens. An OK result for REQUEST_APPLY_PROMO_CODE repeats the profile request so a changed
 * balance shows up.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class WalletFragment extends DefaultFragment implements View.OnClickListener {

    private TextView mTxtBalance, mTxtCode;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started before the view exists. A reply that arrives first is cached, and updateUI skips
        // it because mTxtBalance is still null; onCreateView then reads the cached copy.
        updateProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wallet, container, false);
        v.findViewById(R.id.btn_share_wallet).setOnClickListener(this);
        v.findViewById(R.id.btn_code).setOnClickListener(this);
        v.findViewById(R.id.btn_terms_condition).setOnClickListener(this);
        mTxtBalance = (TextView) v.findViewById(R.id.txt_balance);
        mTxtCode = (TextView) v.findViewById(R.id.txt_code);
        // A missing or unreadable cached profile is ignored, leaving the layout's default text
        // until the request returns.
        try {
            ViewProfileResponse.Profile p = DbManager.getInstance().getDbKeyObject("profile", ViewProfileResponse.Profile.class);
            updateUI(p);
        }catch (Exception e){}
        TextView tv = (TextView) v.findViewById(R.id.txt_share);
        // Util.KBonus fills the single %s placeholder in the referral text.
        tv.setText(String.format("Send friends a free delivery and you'll get one too, worth %s share your referral code*", Util.KBonus));
        return v;
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("PROMO");
        return true;
    }

    /**
     * Does nothing without a profile or before the view exists. Only mTxtBalance is checked
     * because both labels are assigned together in onCreateView. The balance is formatted through
     * ProfileFragment.formatCurrency.
     */
    private void updateUI(ViewProfileResponse.Profile profile){
        if(profile==null || mTxtBalance == null) return;
        mTxtBalance.setText(ProfileFragment.formatCurrency(profile.Balance));
        mTxtCode.setText(profile.PromoCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_terms_condition:
                ((DefaultActivity)getActivity()).showFragment(new TermsFragment(), true);
                break;
            case R.id.btn_share_wallet:
                ((DefaultActivity)getActivity()).showFragment(new ShareFragment(), true);
                break;
            case R.id.btn_code:
                ((DefaultActivity)getActivity()).showFragment(new PromoCodeFragment(),true);
                break;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("yyy", "on activity result ");
        switch (requestCode) {
            case PromoCodeFragment.REQUEST_APPLY_PROMO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    updateProfile();
                }
                break;
        }
    }

    /**
     * Sends an empty JSON body. On a valid reply it caches Data under "profile" before updating
     * the labels, and a failed cache write does not stop the update. An invalid reply is ignored
     * without an alert; conversion errors show the generic request error, and transport failures
     * go to showErrorAlert.
     */
    private void updateProfile() {
        NetworkManager.getApi("ViewProfile", new JSONObject(), ViewProfileResponse.class, new DefaultListener<ViewProfileResponse>() {
            @Override
            public void onSuccess(Response response, Response raw) {
                super.onSuccess(response, raw);
                try {
                    ViewProfileResponse resp = Converter.toViewProfile(response);
                    resp = resp.ViewProfile;
                    if (resp.isValid()) {
                        try {
                            DbManager.getInstance().setDbKeyValue("profile", resp.Data);
                        } catch (Exception e) {}
                        updateUI(resp.Data);
                    }
                } catch (Exception e) {
                    showAlert(getResourceString(R.string.default_request_error));
                }

            }

            @Override
            public void onFailure(RetrofitError retrofitError) {
                super.onFailure(retrofitError);
                showErrorAlert(retrofitError);
            }
        });
    }
}
