/*
 * Shows the signed-in user's name, phone, email, picture and balance, with entries to edit the
 * profile, read the terms, share and sign out. The view is first filled from the profile cached in
 * DbManager. After that, onResume fetches ViewProfile every time the screen comes back, stores the
 * fresh profile under "profile" and redraws. As in the edit screen, the edit button is moved into
 * the activity's action bar through showActionBar. Signing out calls SignOut, clears the stored
 * session keys and preferences, and restarts at LaunchActivity.
 */
package com.galdalin.user.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.activity.LaunchActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.galdalinApplication;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.model.ViewProfileResponse.Profile;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.galdalin.user.view.RoundedImageView;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends DefaultFragment implements
        View.OnClickListener {

    /**
     * The edit button lives in the action bar: it is detached in onCreateView and added to the
     * container passed to showActionBar.
     */
    private View mBtnEdit;
    private RoundedImageView mImgUser;
    private TextView mTxtName;
    private TextView mTxtPhone;
    private TextView mTxtEmail;
    private TextView mTxtBalance;
    private TextView mTermsConditions;

    /**
     * Becomes true once showActionBar has placed the edit button; onActivityCreated uses it to
     * decide whether to ask the host to recheck the fragment.
     */
    boolean mIsNavBarUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The fetch runs on every resume, so returning from ProfileEditFragment shows the saved
     * changes. An invalid response or a parse error leaves the cached view as it was.
     */
    @Override
    public void onResume() {
        super.onResume();

        showWait();
        NetworkManager.getApi("ViewProfile", new JSONObject(),
                ViewProfileResponse.class,
                new DefaultListener<ViewProfileResponse>() {
                    @Override
                    public void onSuccess(Response body, Response rawResponse) {
                        super.onSuccess(body, rawResponse);
                        try {
                            ViewProfileResponse resp = Converter
                                    .toViewProfile(body);
                            resp = resp.ViewProfile;
                            if (resp.isValid()) {
                                try {
                                    // The fresh profile is cached so that onCreateView and the
                                    // edit screen can show it before any network reply arrives.
                                    DbManager.getInstance().setDbKeyValue(
                                            "profile", resp.Data);
                                } catch (Exception ex) {
                                }
                                try {
                                    ((HomeActivity) getActivity())
                                            .updateMenuHeader();
                                } catch (Exception ex) {
                                }
                                updateUI(resp.Data);
                            }
                        } catch (Exception ex) {
                        }
                        // This call comes after the try, so the indicator is hidden even when
                        // parsing throws.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        mBtnEdit = v.findViewById(R.id.btn_edit);
        ((ViewManager) mBtnEdit.getParent()).removeView(mBtnEdit);
        mBtnEdit.setOnClickListener(this);
        v.findViewById(R.id.btn_logout).setOnClickListener(this);
        v.findViewById(R.id.btn_share).setOnClickListener(this);

        mImgUser = (RoundedImageView) v.findViewById(R.id.img_user);
        mTxtName = (TextView) v.findViewById(R.id.txt_name);
        mTxtPhone = (TextView) v.findViewById(R.id.txt_phone);
        mTxtEmail = (TextView) v.findViewById(R.id.txt_email);
        mTxtBalance = (TextView) v.findViewById(R.id.txt_balance);
        mTermsConditions = (TextView) v.findViewById(R.id.btn_terms_condition);
        mTermsConditions.setOnClickListener(this);

        // Shows the cached profile right away; a missing or unreadable entry is ignored, and the
        // view is filled once onResume's fetch succeeds.
        try {
            Profile p = DbManager.getInstance()
                    .getDbKeyObject("profile", Profile.class);
            updateUI(p);
        } catch (Exception ex) {
        }

        TextView tv = (TextView) v.findViewById(R.id.txt_share);
        // Util.KBonus is inserted as given in place of %s.
        tv.setText(String.format(
                "For everyone of your friends who signs up. they will and you will receive another %s*",
                Util.KBonus));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mIsNavBarUpdated) {
            try {
                ((DefaultActivity) getActivity()).forceCheckFragment();
            } catch (Exception e) {
            }
        }
    }

    /**
     * On the first call the button has no parent, so removeView on null throws and the catch
     * ignores it. Returns true in every case.
     */
    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        if (mBtnEdit != null) {
            try {
                ((ViewManager) mBtnEdit.getParent()).removeView(mBtnEdit);
            } catch (Exception ex) {
            }
            right.addView(mBtnEdit);
            txtTitle.setText("PROFILE");
            mIsNavBarUpdated = true;
        } else
            mIsNavBarUpdated = false;
        return true;
    }

    /**
     * Joins the first and last names with a space, and the country code and number the same way,
     * so a null part appears as the text "null". The balance goes through formatCurrency.
     */
    private void updateUI(Profile profile) {
        if (profile != null && mTxtName != null) {
            mImgUser.setImageUrl(profile.PictureUrl, VolleyImageCacheManager
                    .getInstance().getImageLoader());
            mTxtName.setText(profile.FirstName + " " + profile.LastName);
            mTxtPhone.setText(profile.CountryCode + " " + profile.PhoneNumber);
            mTxtEmail.setText(profile.Email);
            mTxtBalance.setText(formatCurrency(profile.Balance));
        }
    }

    /**
     * This field is static and public, so changing it changes the format for every later call to
     * formatCurrency, which checks it each time.
     */
    public static String mCurrency = "Rp";

    /**
     * Counts three digits back from the decimal mark and inserts separators. With "Rp" and a
     * default locale that prints "1234567.50", the dot becomes a comma, giving "1234567,50". The
     * comma sits at index 7, so a dot goes in at index 4 and then at index 1, giving "Rp
     * 1.234.567,50". With mCurrency set to "USD", 1234.5 becomes "1234.50", and a comma goes in at
     * index 1, giving "USD 1,234.50".
     */
    public static final String formatCurrency(double nominal) {
        StringBuffer sb = null;
        if (("Rp".equals(mCurrency))) {
            sb = new StringBuffer(String.format("%.2f", nominal).replace(".", ","));
            for (int j = sb.lastIndexOf(","); j > 3; j -= 3)
                sb.insert(j - 3, '.');
        } else {
            sb = new StringBuffer(String.format("%.2f", nominal));
            int j = sb.lastIndexOf(".");
            while (j > 3) {
                sb.insert(j - 3, ',');
                j -= 3;
            }
        }
        // Both parts are inserted at index 0, the space first and then the currency, so the
        // currency ends up in front of the space.
        sb.insert(0, " ");
        sb.insert(0, mCurrency);
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_edit: {
                ((DefaultActivity) getActivity()).showFragment(
                        new ProfileEditFragment(), true);
                break;
            }
            case R.id.btn_terms_condition: {
                ((DefaultActivity) getActivity()).showFragment(
                        new TermsFragment(), true);
                break;
            }
            // The wait indicator is hidden on every path: in the success path before navigating,
            // in its catch, and in onFailure.
            case R.id.btn_logout: {
                showWait();
                NetworkManager.getApi("SignOut", new JSONObject(),
                        DefaultResponse.class,
                        new DefaultListener<DefaultResponse>() {
                            @Override
                            public void onSuccess(Response body,
                                                  Response rawResponse) {
                                super.onSuccess(body, rawResponse);
                                try {
                                    DefaultResponse resp = Converter
                                            .toDefaultResponse(body);
                                    resp = resp.SignOut;

                                    // Clears the PIN flags, the session token, the user and the
                                    // profile, so DbManager no longer holds the signed-in user's
                                    // values under these keys.
                                    DbManager.getInstance().setDbKeyValue(
                                            "pinActivated", null);
                                    DbManager.getInstance().setDbKeyValue(
                                            "pinActive", null);
                                    DbManager.getInstance().setDbKeyValue(
                                            "token", null);
                                    DbManager.getInstance().setDbKeyValue("user",
                                            null);
                                    DbManager.getInstance().setDbKeyValue(
                                            "profile", null);

                                    // Empties the separate preference file used for delivery
                                    // orders.
                                    SharedPreferences preferences = getActivity().getSharedPreferences("com.galdalin.user.deliveryOrder",
                                            Context.MODE_PRIVATE);

                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.clear();
                                    editor.apply();

                                    // Resets the first-order flag in the default preferences only
                                    // when it is set, which skips a needless write.
                                    if(PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).getBoolean(DeliveryOrderFragment.ORDER_FIRST_TIME_KEY, false)) {
                                        PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).edit()
                                                .putBoolean(DeliveryOrderFragment.ORDER_FIRST_TIME_KEY, false).commit();
                                    }

                                    hideWait();
                                    // The host activity is finished after LaunchActivity starts,
                                    // so Back does not return to this signed-out screen.
                                    startActivity(new Intent(getActivity(),
                                            LaunchActivity.class));
                                    getActivity().finish();
                                    // The SignOut response is not checked for validity, so local
                                    // data is cleared whatever the server reports.
                                    super.onResponse(resp);
                                } catch (Exception ex) {
                                    // If any step throws, the screen stays as it is with an error,
                                    // and any keys already cleared stay cleared.
                                    hideWait();
                                    showAlert(getResourceString(R.string.default_request_error));
                                }
                            }

                            @Override
                            public void onFailure(RetrofitError error) {
                                super.onFailure(error);
                                showErrorAlert(error);
                                hideWait();
                            }
                        });
                break;
            }
            case R.id.btn_share: {
                ((DefaultActivity) getActivity()).showFragment(new ShareFragment(), true);
                break;
            }
            default:
                break;
        }
    }
}
