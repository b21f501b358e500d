/*
 * Shows the summary of one finished delivery order. onCreate sends two independent requests keyed
 * on the order GUID: GetOrderInvoice fills trip time, distance, amount and driver picture, and
 * GetUserOrderDetail builds a BookingData with pickup time, addresses, package and recipient
 * fields. Either reply may land before or after onCreateView, so results are kept in mInvoice and
 * mBookingData and each updateUI overload runs from its callback and again from onCreateView. The
 * signature and photo buttons open the matching URL in a PictureDialog.
 */
package com.galdalin.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.dialog.PictureDialog;
import com.galdalin.user.model.BookingData;
import com.galdalin.user.model.GetOrderInvoiceResponse;
import com.galdalin.user.model.GetUserOrderDetailResponse;
import com.galdalin.user.model.ManageAddress2;
import com.galdalin.user.model.ui.VehiclePromo;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.galdalin.user.view.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CompletedOrderFragment extends DefaultFragment implements View.OnClickListener {
    /**
     * Order GUID sent as "UserOrderGuID" in both request bodies.
     */
    String mUserOrderGuid;
    /**
     * Shown as-is in txt_status once the view is built.
     */
    String mStatus = null;

    BookingData mBookingData;
    /**
     * Stays null until an invoice reply parses; while null, updateUI(View) shows the distance from
     * the detail reply instead.
     */
    GetOrderInvoiceResponse.OrderInvoice mInvoice = null;

    /**
     * Both formatters use the default locale; the time format is 12-hour, with aa adding the AM/PM
     * marker.
     */
    SimpleDateFormat mDateFormatter = new SimpleDateFormat("EEE, dd/MM/yyyy");
    SimpleDateFormat mTimeFormatter = new SimpleDateFormat("hh:mm aa");

    /**
     * The bundle keys written here must match the ones onCreate reads back.
     */
    public static final CompletedOrderFragment newInstance(String userOrderGuid, String status) {
        CompletedOrderFragment f = new CompletedOrderFragment();
        Bundle b = new Bundle();
        b.putString("userOrderGuid", userOrderGuid);
        b.putString("status", status);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was built through newInstance; otherwise b is null.
        Bundle b = getArguments();
        mUserOrderGuid = b.getString("userOrderGuid");
        mStatus = b.getString("status");

        // A JSONException while building the body is swallowed here, and then no invoice request
        // is sent.
        try {
            final DefaultListener<GetOrderInvoiceResponse> listener = new DefaultListener<GetOrderInvoiceResponse>() {
                @Override
                public void onFailure(RetrofitError error) {
                    super.onFailure(error);

                    showErrorAlert(error);
                }

                @Override
                public void onSuccess(Response reply, Response raw) {
                    super.onSuccess(reply, raw);

                    try {
                        GetOrderInvoiceResponse response = Converter.toGetOrderInvoice(reply);
                        response = response.GetOrderInvoice;

                        // Only the first invoice entry is used; an empty list throws into the
                        // catch below, leaving mInvoice null and showing a zero amount.
                        mInvoice = response.Data.GetOrderInvoice.get(0);
                        // Does nothing if the view is not built yet; onCreateView applies mInvoice
                        // later.
                        updateUI(mInvoice);
                    } catch (Exception e) {
                        // invoice data unusable, show a zero amount instead
                        if (mTxtAmount != null)
                            mTxtAmount.setText(ProfileFragment.formatCurrency(0.0));
                    }
                }
            };

            JSONObject param = new JSONObject();
            param.put("UserOrderGuID", mUserOrderGuid);
            NetworkManager.getApi("GetOrderInvoice", param, GetOrderInvoiceResponse.class, listener);
        } catch (Exception e) {
        }

        try {
            final DefaultListener<GetUserOrderDetailResponse> listener = new DefaultListener<GetUserOrderDetailResponse>() {
                @Override
                public void onSuccess(Response reply, Response raw) {
                    super.onSuccess(reply, raw);

                    try {
                        GetUserOrderDetailResponse response = Converter.toGetUserOrderDetail(reply);
                        response = response.GetUserOrderDetail;

                        // An invalid reply shows the server's Message and builds no BookingData.
                        if(response.isValid()) {
                            // The detail list is read by position: 0 is the order, 1 the driver, 2
                            // the pickup address and 4 the dropoff; entry 3 is not read. A list
                            // shorter than five throws into the outer catch, which skips updateUI
                            // and shows an error, and hideWait still runs.
                            GetUserOrderDetailResponse.UserOrderDetail detail = response.Data.GetUserOrderDetail.get(0);

                            mBookingData = new BookingData();
                            // PickupTime
                            try {
                                // A missing or non-numeric PickupTime leaves mPickupTime as
                                // BookingData set it.
                                mBookingData.mPickupTime = Long.parseLong(detail.PickupTime);
                            } catch (Exception e) {

                            }
                            // Package info
                            mBookingData.mPackageInfo = new BookingData.PackageInfo();
                            mBookingData.mPackageInfo.mQuantity = detail.PackageQuantity;
                            mBookingData.mPackageInfo.mMessage = detail.PackageDetails;
                            // The casts narrow volume and weight to int.
                            mBookingData.mPackageInfo.mVolume = (int) detail.PackageVolume;
                            mBookingData.mPackageInfo.mWeight = (int) detail.PackageWeight;

                            // Notes
                            mBookingData.mUserMessage = detail.RecipientMessage;

                            // Distance/Duration
                            mBookingData.mDistanceValue = (int) detail.Distance;
                            mBookingData.mDurationValue = detail.ETADelivery;

                            // Matches the reply's size text case-insensitively against the vehicle
                            // package entries; there is no break, so the last match wins, and with
                            // no match mSize is left unset.
                            List<VehiclePromo> list = VehiclePackage.getInstance().getData();
                            int len = list.size();
                            for(int i = 0; i < len; i++) {
                                if(detail.PackageSize.equalsIgnoreCase(list.get(i).getText())) {
                                    mBookingData.mPackageInfo.mSize = list.get(i).getPackageSize();
                                }
                            }

                            // Kept in a field rather than in BookingData; updateUI(View) loads it
                            // into the package image.
                            mPackagePhotoUrl = detail.PackagePhoto;

                            // Driver
                            detail = response.Data.GetUserOrderDetail.get(1);
                            // The driver picture is applied only if the view already exists and is
                            // not reapplied by onCreateView; the invoice reply also sets this
                            // image from its own PictureUrl, so whichever reply runs last decides.
                            if (mImgDriver != null)
                                mImgDriver.setImageUrl(detail.PictureUrl, VolleyImageCacheManager.getInstance().getImageLoader());

                            // Pickup Address Book
                            detail = response.Data.GetUserOrderDetail.get(2);
                            mBookingData.mPickupAddress = new ManageAddress2();
                            mBookingData.mPickupAddress.AddressGUId = detail.AddressGUID;
                            mBookingData.mPickupAddress.Address1 = detail.Address1;
                            mBookingData.mPickupAddress.Address2 = detail.Address2;
                            mBookingData.mPickupAddress.Email = detail.Email;
                            mBookingData.mPickupAddress.FirstName = detail.Name;
                            // LastName is blank, so the name lines render as the single name plus
                            // a trailing space.
                            mBookingData.mPickupAddress.LastName = "";

                            // Dropoff Address Book
                            detail = response.Data.GetUserOrderDetail.get(4);
                            mBookingData.mDropoffAddress = new ManageAddress2();
                            mBookingData.mDropoffAddress.AddressGUId = detail.AddressGUID;
                            mBookingData.mDropoffAddress.Address1 = detail.Address1;
                            mBookingData.mDropoffAddress.Address2 = detail.Address2;
                            mBookingData.mDropoffAddress.Email = detail.Email;
                            mBookingData.mDropoffAddress.FirstName = detail.Name;
                            mBookingData.mDropoffAddress.LastName = "";
                            mBookingData.mRecipientName = detail.OtherRecipientName;
                            mBookingData.mRecipientPhone = detail.OtherRecipientPhone;
                            mBookingData.mSignatureUrl = detail.RecipientSignature;
                            mBookingData.mRecipientPhoto = detail.RecipientPhoto;

                            // getView() is null before onCreateView, and then updateUI skips;
                            // onCreateView calls it again once mBookingData is set.
                            updateUI(getView());
                        } else {
                            showAlert(response.Message);
                        }

                    } catch (Exception e) {
                        showAlert(getResourceString(R.string.default_request_error));
                    }

                    // Reached on both the valid and the invalid path, closing the wait shown
                    // before the detail request.
                    hideWait();
                }

                @Override
                public void onFailure(RetrofitError error) {
                    super.onFailure(error);
                    showErrorAlert(error);
                }
            };

            JSONObject param = new JSONObject();
            param.put("UserOrderGuID", mUserOrderGuid);
            // The wait indicator covers only the detail request; the invoice request runs without
            // one.
            showWait();
            NetworkManager.getApi("GetUserOrderDetail", param, GetUserOrderDetailResponse.class, listener);
        } catch (Exception e) {

        }
    }

    /**
     * View fields stay null until onCreateView, which is why the callbacks check them before use.
     */
    TextView mTxtDuration = null;
    TextView mTxtDistance = null;
    TextView mTxtAmount = null;
    RoundedImageView mImgDriver = null;
    TextView mTxtStatus = null;
    NetworkImageView mPackageImageView = null;
    ImageView mPackageImageView2 = null;
    Button mButtonSignature;
    Button mButtonPhoto;
    EditText mTxtMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_completed_order, container, false);

        mTxtDuration = (TextView) view.findViewById(R.id.txt_duration);
        mTxtDistance = (TextView) view.findViewById(R.id.txt_distance);
        mTxtAmount = (TextView) view.findViewById(R.id.txt_amount);
        mImgDriver = (RoundedImageView) view.findViewById(R.id.img_driver);
        mTxtStatus = (TextView) view.findViewById(R.id.txt_status);
        mPackageImageView = (NetworkImageView) view.findViewById(R.id.img_package);
        mTxtMessage = (EditText) view.findViewById(R.id.txt_message);

        mButtonSignature = (Button) view.findViewById(R.id.btn_signature);
        mButtonSignature.setOnClickListener(this);
        mButtonPhoto = (Button) view.findViewById(R.id.btn_picture);
        mButtonPhoto.setOnClickListener(this);

        // Re-applies replies that arrived before the view existed.
        if(mInvoice != null) {
            updateUI(mInvoice);
        }
        if(mBookingData != null) {
            updateUI(view);
        }

        mTxtStatus.setText(mStatus);

        return view;
    }

    /**
     * Only mTxtDuration is checked, so it relies on the other invoice views being bound in the
     * same onCreateView pass.
     */
    private void updateUI(GetOrderInvoiceResponse.OrderInvoice invoice) {
        if(invoice != null && mTxtDuration != null) {
            mTxtDuration.setText(invoice.TripTime + " min");
            double d = invoice.Distance;
            // Values under 1000 show as whole metres, and the cast truncates: 999.9 gives "999 M".
            // Larger values show kilometres to one decimal, so 12500 gives "12.5 KM".
            if(d < 1000) {
                mTxtDistance.setText(String.format("%d M", (int)d));
            } else {
                mTxtDistance.setText(String.format("%.1f KM", d / 1000));
            }
            // BilledToCard goes through ProfileFragment's currency formatter.
            mTxtAmount.setText(ProfileFragment.formatCurrency(invoice.BilledToCard));

            mImgDriver.setImageUrl(invoice.PictureUrl, VolleyImageCacheManager.getInstance().getImageLoader());
        }
    }

    /**
     * Fills the address, time, package and recipient views from mBookingData; the pickup and
     * dropoff addresses and the package info are all set in the same detail callback, so they are
     * non-null together.
     */
    private void updateUI(View view) {
        if (mBookingData != null && view != null) {
            TextView tv = (TextView) view.findViewById(R.id.txt_pickup_name);
            tv.setText(mBookingData.mPickupAddress.FirstName + " " + mBookingData.mPickupAddress.LastName);
            tv = (TextView) view.findViewById(R.id.txt_pickup_address);
            tv.setText(mBookingData.mPickupAddress.Address1 + ", " + mBookingData.mPickupAddress.Address2);

            tv = (TextView) view.findViewById(R.id.txt_dropoff_name);
            tv.setText(mBookingData.mDropoffAddress.FirstName + " " + mBookingData.mDropoffAddress.LastName);
            tv = (TextView) view.findViewById(R.id.txt_dropoff_address);
            tv.setText(mBookingData.mDropoffAddress.Address1 + ", " + mBookingData.mDropoffAddress.Address2);

            // mPickupTime is read as epoch milliseconds.
            final Date d = new Date(mBookingData.mPickupTime);
            tv = (TextView) view.findViewById(R.id.txt_time);
            tv.setText(mTimeFormatter.format(d));
            // For a pickup today, the relative slot shows the "today" string and the info slot
            // shows the full date; otherwise the date moves to the relative slot and the info slot
            // is cleared.
            if (isToday(mBookingData.mPickupTime)) {
                tv = (TextView) view.findViewById(R.id.txt_time_relative);
                tv.setText(getResources().getString(R.string.today));
                tv = (TextView) view.findViewById(R.id.txt_time_info);
                tv.setText(mDateFormatter.format(d));
            } else {
                tv = (TextView) view.findViewById(R.id.txt_time_relative);
                tv.setText(mDateFormatter.format(d));
                tv = (TextView) view.findViewById(R.id.txt_time_info);
                tv.setText("");
            }

            tv = (TextView) view.findViewById(R.id.txt_package_info);
            tv.setText(mBookingData.mPackageInfo.mMessage);
            tv = (TextView) view.findViewById(R.id.txt_package_quantity);
            // With quantity 2, this renders as the size text followed by ", @2X".
            tv.setText(VehiclePackage.getInstance().getTextFromIndex(mBookingData.mPackageInfo.mSize) + ", @" + mBookingData.mPackageInfo.mQuantity + "X");

            tv = (TextView) view.findViewById(R.id.txt_receiver_name);
            tv.setText(mBookingData.mRecipientName);
            tv = (TextView) view.findViewById(R.id.txt_receiver_number);
            tv.setText(mBookingData.mRecipientPhone);

            mPackageImageView.setImageUrl(mPackagePhotoUrl, VolleyImageCacheManager.getInstance().getImageLoader());

            try {
                if (mBookingData.mUserMessage != null && mBookingData.mUserMessage.length() > 0) {
                    mTxtMessage.setText(mBookingData.mUserMessage);
                }
            } catch (Exception e) {

            }

            // The detail distance is only a fallback; an invoice parsed later overwrites
            // txt_distance.
            if (mInvoice == null) {
                try {
                    double distance = mBookingData.mDistanceValue;
                    if (distance < 1000) {
                        mTxtDistance.setText(String.format("%d M", (int) distance));
                    } else {
                        mTxtDistance.setText(String.format("%.1f KM", distance / 1000));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The buttons are only ever hidden here, when there is no signature or recipient photo
            // URL to open.
            if(mBookingData.mSignatureUrl == null || mBookingData.mSignatureUrl.isEmpty()) {
                mButtonSignature.setVisibility(View.GONE);
            }
            if(mBookingData.mRecipientPhoto == null || mBookingData.mRecipientPhoto.isEmpty()) {
                mButtonPhoto.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The title is fixed text, and returning true keeps the action bar shown.
     */
    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("DELIVERY SUMMARY");

        return true;
    }

    /**
     * Compares calendar year and day of year in the default time zone, so 23:59 yesterday counts
     * as not today even if it is only minutes ago.
     */
    private boolean isToday(long timeInMillis) {
        boolean isToday = false;
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeInMillis);
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
            isToday = true;
        }

        return isToday;
    }

    /**
     * Set by the detail callback and read by updateUI(View).
     */
    String mPackagePhotoUrl;

    /**
     * Reads mBookingData, which is set only by the detail reply. The dialogs are not cancelable,
     * and their tags differ per button.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_signature: {
                PictureDialog dialog = PictureDialog.newInstance(mBookingData.mSignatureUrl);
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "Signature");

                break;
            }
            case R.id.btn_picture: {
                PictureDialog dialog = PictureDialog.newInstance(mBookingData.mRecipientPhoto);
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "Photo");

                break;
            }
            default: {
                break;
            }
        }

    }
}
