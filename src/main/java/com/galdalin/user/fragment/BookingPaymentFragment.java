/*
 * Shows the driver's photo and price for a booked order, loads the order's details to fill in the
 * distance and payment type, and confirms payment through the ConfirmDelivery API. ConfirmDelivery
 * is reached two ways: the pay button sends a fixed transaction id and also logs revenue from the
 * stored profile, while a result from BookingPaymentBrowserFragment sends that page's order_id. On
 * a valid response an alert shows the server message, and tapping it sets
 * REQUEST_CODE_BOOKING_DONE and pops this fragment. Each network call shows the wait indicator and
 * hides it on success or failure.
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
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.GetDriverForPreOrderResponse;
import com.galdalin.user.model.GetUserOrderDetailResponse;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.AppBoyUtil;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.galdalin.user.view.RoundedImageView;
import com.google.gson.Gson;

import java.util.Iterator;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BookingPaymentFragment extends DefaultFragment implements
        View.OnClickListener {
    /**
     * Set, with no data, when the user dismisses the success alert, so the opening screen can tell
     * the booking was paid.
     */
    public static final int REQUEST_CODE_BOOKING_DONE = 4097;
    RoundedImageView mImgDriver;
    TextView mTxtDistance, mTxtAmount;
    /**
     * mType is filled from the order details and only used for revenue logging; it stays null if
     * those details never arrive.
     */
    String mUserOrderGuid, mType;
    /**
     * Rebuilt from JSON in onCreate; supplies the amount, the picture and the DriverID sent to
     * ConfirmDelivery.
     */
    GetDriverForPreOrderResponse.Driver mDriver;

    public static final BookingPaymentFragment newInstance(String userOrderGuid,
            GetDriverForPreOrderResponse.Driver driver) {
        BookingPaymentFragment f = new BookingPaymentFragment();
        Bundle b = new Bundle();
        b.putString("userOrderGuid", userOrderGuid);
        // The driver goes into the arguments as JSON so onCreate can rebuild it.
        b.putString("driver", new Gson().toJson(driver));
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();

        mUserOrderGuid = b.getString("userOrderGuid");
        mDriver = new Gson().fromJson(b.getString("driver"), GetDriverForPreOrderResponse.Driver.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater
                .inflate(R.layout.fragment_bookingpayment, container, false);

        mImgDriver = (RoundedImageView) v.findViewById(R.id.img_driver);
        mTxtDistance = (TextView) v.findViewById(R.id.txt_distance);
        mTxtAmount = (TextView) v.findViewById(R.id.txt_amount);
        // The amount comes from the driver object, so it shows before the order details load.
        mTxtAmount.setText(ProfileFragment.formatCurrency(mDriver.Amount));

        mImgDriver.setDefaultImageResId(R.drawable.com_facebook_profile_picture_blank_square);
        mImgDriver.setImageUrl(mDriver.ProfilePicture, VolleyImageCacheManager
                .getInstance().getImageLoader());
        v.findViewById(R.id.btn_pay).setOnClickListener(this);

        try {
            JSONObject jo = new JSONObject();
            jo.put("UserOrderGuID", mUserOrderGuid);

            // Paired with hideWait in both callbacks below.
            showWait();

            NetworkManager.getApi("GetUserOrderDetail", jo, GetUserOrderDetailResponse.class,
                    new DefaultListener<GetUserOrderDetailResponse>() {
                        @Override
                        public void onSuccess(Response response, Response raw) {
                            super.onSuccess(response, raw);

                            try {
                                GetUserOrderDetailResponse rep = Converter
                                        .toGetUserOrderDetail(response);
                                // Only the first detail entry is used; an empty list or missing
                                // data throws and is swallowed below, leaving the distance blank
                                // and mType null.
                                GetUserOrderDetailResponse.UserOrderDetail detail = rep.GetUserOrderDetail.Data.GetUserOrderDetail
                                        .get(0);

                                mType = detail.PaymentType;

                                float distance = detail.Distance;

                                // The distance is treated as metres: 850 shows "850 M", while 2345
                                // becomes 2345/1000 = 2.345 and shows "2.3 KM".
                                if (distance < 1000)
                                    mTxtDistance.setText(String.format("%d M",
                                            (int) distance));
                                else {
                                    mTxtDistance.setText(String.format(
                                            "%.1f KM", distance / 1000));
                                }
                            } catch (Exception e) {

                            }

                            // Runs after the try, so the wait indicator is hidden even when
                            // parsing fails.
                            hideWait();
                        }

                        @Override
                        public void onFailure(RetrofitError error) {
                            super.onFailure(error);
                            showErrorAlert(error);
                            hideWait();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("BOOKING PAYMENT");
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code goes to the superclass; the extras here are the query parameters
        // of the payment page's return URL.
        if (requestCode == BookingPaymentBrowserFragment.REQUEST_CODE_PAYMENT_DONE) {
            Bundle b = data.getExtras();

            Iterator<String> iter = b.keySet().iterator();
            StringBuffer buffer = new StringBuffer("Success: ");
            while (iter.hasNext()) {
                String key = iter.next();

                // Every extra is logged with its value.
                Log.d("xxx", "finish " + key + " = " + b.get(key));

                buffer.append(key).append("=").append(b.get(key)).append(' ');
            }

            try {
                final JSONObject jo = new JSONObject();

                jo.put("DriverID", mDriver.DriverId);
                jo.put("UserOrderGuID", mUserOrderGuid);
                // Bundle.getString returns null when order_id is missing, and JSONObject.put with
                // a null value removes the key, so the request then goes without TransactionId.
                jo.put("TransactionId", b.getString("order_id"));

                showWait();

                NetworkManager.getApi("ConfirmDelivery", jo, DefaultResponse.class,
                        new DefaultListener<DefaultResponse>() {
                            @Override
                            public void onSuccess(Response response, Response raw) {
                                super.onSuccess(response, raw);

                                try {
                                    DefaultResponse dr = Converter
                                            .toDefaultResponse(response).ConfirmDelivery;
                                    final String s = dr.Message;

                                    // Only a valid response shows the alert whose tap sets the
                                    // result and pops; otherwise the server message is shown
                                    // prefixed with "Error".
                                    if (dr.isValid()) {
                                        DefaultFragment.showAlert(
                                                getActivity(), s,
                                                new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        // No Intent goes back, so the opener sees only the
                                                        // request and result codes.
                                                        setResult(
                                                                REQUEST_CODE_BOOKING_DONE,
                                                                Activity.RESULT_OK,
                                                                null);
                                                        getActivity()
                                                                .getSupportFragmentManager()
                                                                .popBackStack();
                                                    }
                                                });
                                    } else {
                                        showAlert("Error " + s);
                                    }

                                } catch (Exception e) {

                                }

                                // Reached even when parsing the response throws, so the wait
                                // indicator never stays up after success.
                                hideWait();
                            }

                            @Override
                            public void onFailure(RetrofitError error) {
                                super.onFailure(error);
                                showErrorAlert(error);
                                hideWait();
                            }
                        });
            } catch (Exception e) {

            }
        } else {

            // Leaves every other request code to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Confirms the delivery directly, without going through the payment page.
        case R.id.btn_pay:

            try {
                final JSONObject jo = new JSONObject();

                jo.put("DriverID", mDriver.DriverId);
                jo.put("UserOrderGuID", mUserOrderGuid);
                // A fixed TransactionId is sent on this path, unlike the order_id taken from the
                // payment page in onActivityResult.
                jo.put("TransactionId", "bbbb");

                showWait();

                NetworkManager.getApi("ConfirmDelivery", jo, DefaultResponse.class,
                        new DefaultListener<DefaultResponse>() {
                            @Override
                            public void onSuccess(Response response, Response raw) {
                                super.onSuccess(response, raw);

                                try {
                                    DefaultResponse dr = Converter
                                            .toDefaultResponse(response).ConfirmDelivery;
                                    final String s = dr.Message;

                                    if (dr.isValid()) {

                                        // The profile is read from the JSON stored under
                                        // "profile"; if nothing is stored, Gson gives null,
                                        // profile.Balance throws, and the catch below skips the
                                        // alert and the profile update.
                                        String p = DbManager.getInstance().getDbKeyValue("profile");
                                        ViewProfileResponse.Profile profile = new Gson().fromJson(p, ViewProfileResponse.Profile.class);
                                        // Logs the payment with the current balance, the payment
                                        // type loaded earlier (null if that load failed), the
                                        // order guid, the driver's amount and the user's contact
                                        // details.
                                        AppBoyUtil.logRevenue(getActivity(), "Pay", String.valueOf(profile.Balance), mType, mUserOrderGuid,
                                                mDriver.Amount, profile.PhoneNumber, profile.Email, profile.FirstName + " " + profile.LastName, profile.Country);

                                        DefaultFragment.showAlert(
                                                getActivity(), s,
                                                new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        setResult(
                                                                REQUEST_CODE_BOOKING_DONE,
                                                                Activity.RESULT_OK,
                                                                null);
                                                        getActivity()
                                                                .getSupportFragmentManager()
                                                                .popBackStack();
                                                    }
                                                });

                                        // send broadcast to update new balance
                                        Util.notifyToUpdateProfile(getActivity());
                                    } else {
                                        showAlert("Error " + s);
                                    }

                                } catch (Exception e) {

                                }

                                // Hidden after the try, so a swallowed exception still clears the
                                // wait indicator.
                                hideWait();
                            }

                            @Override
                            public void onFailure(RetrofitError error) {
                                super.onFailure(error);
                                showErrorAlert(error);
                                // Shows the error before hiding the wait, as the other failure
                                // handlers here do.
                                hideWait();
                            }
                        });
            } catch (Exception e) {

            }

            break;

        default:
            break;
        }
    }

}
