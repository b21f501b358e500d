/*
 * Shows the tracking screen for one order. The order comes in as JSON in the fragment arguments.
 * onCreate sends two requests keyed by the order's GUID: one for the order detail and one for the
 * driver's route. The detail response drives updateUI, which fills a four-step timeline (booking,
 * accepted, pickup, drop-off), stores the contact numbers and decides whether the cancel button
 * shows. updateUI runs both after the views are bound and after the detail arrives, and it draws
 * only once both are present. The route response triggers updateMap, which posts a delayed handler
 * message. The cancel button asks for confirmation, then opens CancelOrderConfirmDialog with this
 * fragment as its target.
 */
package com.galdalin.user.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.dialog.CancelOrderConfirmDialog;
import com.galdalin.user.model.GetOrderDriverRouteResponse;
import com.galdalin.user.model.GetUserOrderDetailResponse;
import com.galdalin.user.model.GetUserOrderListResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderDetailFragment extends DefaultFragment implements View.OnClickListener, Handler.Callback, DialogInterface.OnDismissListener {
    /**
     * This request code is given to setTargetFragment, so results from the cancel dialog come back
     * tagged with 0.
     */
    public static final int REQUEST_CODE_CANCEL_ORDER = 0;
    Button cancel_button;
    TextView mTxtOrder, mTxtUser, mTxtPackageQuantity, mTxtPackageSize,
            mTxtPickupInfo, mTxtDropoffInfo, mTxtBookingInfo,
            mTxtTimeBooking, mTxtTimeAccepted, mTxtTimePickup, mTxtTimeDropoff,
            mTxtPickupName, mTxtPickupAddress, mTxtDropoffName, mTxtDropoffAddress,
            mTxtBookingStatus;
    View mViewBookingStatus, mViewAcceptedStatus, mViewPickupStatus, mViewDropoffStatus;
    NetworkImageView mImgUser, mImgPackage;

    GetUserOrderListResponse.UserOrder mOrder;
    /**
     * This is null until the detail request succeeds, and updateUI returns early while it is null.
     */
    GetUserOrderDetailResponse mOrderDetailResponse;
    GetOrderDriverRouteResponse mGetRouteResponse;

    /**
     * With no looper given, the handler uses the looper of the thread that builds the fragment,
     * and it passes each message to handleMessage.
     */
    private Handler mHandler = new Handler(this);

    private static final int MSG_UPDATE_MAP = 1;

    /**
     * The driver's number is set only when the acceptance step has a status time. The sender and
     * recipient numbers are set on every full update.
     */
    String mDriverPhoneNumber = null;
    String mSenderPhoneNumber = null;
    String mRecipientPhoneNumber = null;

    /**
     * Once this flag is set to true it is never reset, so the cancel button stays hidden for the
     * rest of this instance.
     */
    private boolean driverPickedup = false;
    private String mDriverGuid = "";

    public OrderDetailFragment() {
    }

    /**
     * The order is stored as a JSON string in the arguments, so a fragment rebuilt by the system
     * can parse it back in onCreate.
     */
    public static final OrderDetailFragment newInstance(GetUserOrderListResponse.UserOrder order) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        Bundle argument = new Bundle();
        String json = new Gson().toJson(order);
        argument.putString("order", json);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argument = getArguments();

        String json = argument.getString("order");
        // mOrder must be parsed here, before the requests below, because both requests read
        // OrderGuId from it.
        mOrder = new Gson().fromJson(json, GetUserOrderListResponse.UserOrder.class);

        try {
            JSONObject param = new JSONObject();
            param.put("UserOrderGuID", mOrder.OrderGuId);

            // The detail may arrive before or after onCreateView. Calling updateUI from both
            // places means whichever happens last does the drawing.
            NetworkManager.getApi("GetUserOrderDetail", param, GetUserOrderDetailResponse.class, new DefaultListener<GetUserOrderDetailResponse>() {
                @Override
                public void onSuccess(Response response, Response raw) {
                    super.onSuccess(response, raw);

                    try {
                        // The converted reply wraps the payload in a field of the same type, and
                        // only that inner object is kept.
                        GetUserOrderDetailResponse replyResponse = Converter.toGetUserOrderDetail(response);

                        mOrderDetailResponse = replyResponse.GetUserOrderDetail;

                        updateUI();
                    }catch(Exception e) {
                        // Alerts the user when the reply cannot be converted or the UI update
                        // throws.
                        showAlert(getResourceString(R.string.default_request_error));
                    }
                }

                @Override
                public void onFailure(RetrofitError error) {
                    super.onFailure(error);

                    showErrorAlert(error);
                }
            });

            // The second request gets its own parameter object with the same GUID.
            param = new JSONObject();
            param.put("UserOrderGuID", mOrder.OrderGuId);

            NetworkManager.getApi("GetOrderDriverRoute", param, GetOrderDriverRouteResponse.class, new DefaultListener<GetOrderDriverRouteResponse>() {
                @Override
                public void onSuccess(Response response, Response raw) {
                    super.onSuccess(response, raw);

                    try {
                        GetOrderDriverRouteResponse replyResponse = Converter.toGetOrderDriverRoute(response);

                        mGetRouteResponse = replyResponse.GetOrderDriverRoute;

                        // Route data only schedules a map update, so a failure here is silent and
                        // shows no alert.
                        updateMap();
                    }catch(Exception e) {
                    }
                }

                @Override
                public void onFailure(RetrofitError error) {
                    super.onFailure(error);

                }
            });
        }catch(Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = null;

        try {
            root = inflater.inflate(R.layout.fragment_order_detail, container, false);
        }catch(Exception e) {
            e.printStackTrace();
        }

        mTxtOrder = (TextView) root.findViewById(R.id.txt_order);
        mTxtPickupInfo = (TextView) root.findViewById(R.id.txt_pickup_info);
        mTxtDropoffInfo = (TextView) root.findViewById(R.id.txt_dropoff_info);
        mTxtBookingInfo = (TextView) root.findViewById(R.id.txt_booking_info);
        mTxtTimeBooking = (TextView) root.findViewById(R.id.txt_booking_time);
        mTxtTimeAccepted = (TextView) root.findViewById(R.id.txt_accepted_time);
        mTxtTimePickup = (TextView) root.findViewById(R.id.txt_pickup_time);
        mTxtTimeDropoff = (TextView) root.findViewById(R.id.txt_dropoff_time);
        mTxtPickupName = (TextView) root.findViewById(R.id.txt_pickup_name);
        mTxtPickupAddress = (TextView) root.findViewById(R.id.txt_pickup_address);
        mTxtDropoffName = (TextView) root.findViewById(R.id.txt_dropoff_name);
        mTxtDropoffAddress = (TextView) root.findViewById(R.id.txt_dropoff_address);
        mTxtBookingStatus = (TextView) root.findViewById(R.id.txt_booking_status);
        mTxtPackageQuantity = (TextView) root.findViewById(R.id.txt_package_quantity);
        mTxtPackageSize = (TextView) root.findViewById(R.id.txt_package_info);
        mTxtUser = (TextView) root.findViewById(R.id.txt_user);

        mImgUser = (NetworkImageView) root.findViewById(R.id.img_user);
        mImgPackage = (NetworkImageView) root.findViewById(R.id.img_package);

        mViewBookingStatus = root.findViewById(R.id.btn_booking_status);
        mViewAcceptedStatus = root.findViewById(R.id.btn_accepted_status);
        mViewPickupStatus = root.findViewById(R.id.btn_pickup_status);
        mViewDropoffStatus = root.findViewById(R.id.btn_dropoff_status);
        cancel_button = (Button) root.findViewById(R.id.cancel_button);

        // The call, SMS and cancel buttons all go to onClick, which tells them apart by view id.
        cancel_button.setOnClickListener(this);

        root.findViewById(R.id.btn_call).setOnClickListener(this);
        root.findViewById(R.id.btn_sms).setOnClickListener(this);

        // If the detail is already loaded, this draws it. Otherwise the guard in updateUI returns
        // at once.
        updateUI();

        return root;
    }

    private void updateUI() {

        // mTxtOrder is used as the sign that the views are bound. Both it and the response must be
        // set before anything is drawn.
        if(mTxtOrder == null || mOrderDetailResponse == null) {
            return;
        }
        try {
            String driverName = null;

            // prev carries whether the earlier step is finished. Each status view is selected when
            // the step before it finished and activated when its own status time exists. For
            // example, if booking and acceptance have times but pickup does not, then booking is
            // selected and activated, acceptance is selected and activated, pickup is selected but
            // not activated, and drop-off is neither.
            boolean prev = true;
            {
                // Entry 0 supplies the package, the order number and the booking time. If the list
                // has fewer entries than needed, the exception ends the update at that step and
                // earlier steps keep their values.
                GetUserOrderDetailResponse.UserOrderDetail detail = mOrderDetailResponse.Data.GetUserOrderDetail.get(0);

                mImgPackage.setImageUrl(detail.PackagePhoto, VolleyImageCacheManager.getInstance().getImageLoader());
                mTxtPackageQuantity.setText("" + detail.PackageQuantity);
                mTxtPackageSize.setText(detail.PackageSize);
                mTxtOrder.setText("#" + detail.UserOrderNumber);
                mTxtTimeBooking.setText(detail.StatusTime);

                boolean completed = detail.StatusTime != null;
                mViewBookingStatus.setSelected(prev);
                mViewBookingStatus.setActivated(completed);
                prev = completed;

            }
            {
                GetUserOrderDetailResponse.UserOrderDetail detail = mOrderDetailResponse.Data.GetUserOrderDetail.get(1);

                // mDriverGuid comes from entry 1.
                mDriverGuid = detail.UserGuID;
                if(mOrder.mIsFromTab) {
                    mTxtUser.setText(detail.Name);
                }else {
                    mTxtUser.setText(detail.Name);
                }
                mImgUser.setImageUrl(detail.PictureUrl, VolleyImageCacheManager.getInstance().getImageLoader());
                mTxtTimeAccepted.setText(detail.StatusTime);

                boolean completed = detail.StatusTime != null;
                mViewAcceptedStatus.setSelected(prev);
                mViewAcceptedStatus.setActivated(completed);
                prev = completed;

                // The status line and the driver details depend only on whether the acceptance
                // step has a time. driverName stays null otherwise, which clears the pickup and
                // drop-off messages below.
                mTxtBookingStatus.setText((detail.StatusTime != null)?"BOOKING ACCEPTED":"BOOKING PENDING");
                if(detail.StatusTime != null) {
                    driverName = detail.Name;

                    // An order in the ACCEPTED state gets the "preparing" wording, and any other
                    // state gets the "on his/her way" wording.
                    if (mOrderDetailResponse.CurrentOrderStatus.equals("ACCEPTED")) {
                        mTxtBookingInfo.setText(driverName + " has taken the order and preparing to the location");
                    } else {
                        mTxtBookingInfo.setText(driverName + " has taken the order and on his/her way to the location");
                    }
                    // The country code and number are joined with no separator, so "65" and
                    // "91234567" give "6591234567".
                    mDriverPhoneNumber = detail.CountryCode + detail.PhoneNo;
                }
            }
            {
                // Entry 2 holds the pickup party. Its number becomes the sender number.
                GetUserOrderDetailResponse.UserOrderDetail detail = mOrderDetailResponse.Data.GetUserOrderDetail.get(2);

                mSenderPhoneNumber = detail.CountryCode + detail.PhoneNo;

                boolean completed = detail.StatusTime != null;
                if(driverName != null) {
                    // The "arrived" text needs both a pickup time and an order state other than
                    // ACCEPTED. Otherwise the "hasn't arrived" text is shown.
                    if (completed) {
                        if(!mOrderDetailResponse.CurrentOrderStatus.equals("ACCEPTED")) {
                            mTxtPickupInfo.setText(driverName + " has arrived at your pick up location");
                        } else {
                            mTxtPickupInfo.setText(driverName + " hasn't arrived yet at your pick up location");
                        }
                    } else {
                        mTxtPickupInfo.setText(driverName + " hasn't arrived yet at your pick up location");
                    }
                }else {
                    mTxtPickupInfo.setText("");
                }

                mTxtPickupName.setText(detail.Name);
                mTxtPickupAddress.setText(detail.Address1 + ", " + detail.Address2);
                mTxtTimePickup.setText(detail.StatusTime);
                mViewPickupStatus.setSelected(prev);
                mViewPickupStatus.setActivated(completed);
                prev = completed;
            }
            {
                // Entry 4 holds the drop-off party. Its number becomes the recipient number.
                GetUserOrderDetailResponse.UserOrderDetail detail = mOrderDetailResponse.Data.GetUserOrderDetail.get(4);

                mRecipientPhoneNumber = detail.CountryCode + detail.PhoneNo;

                boolean completed = detail.StatusTime != null;
                if(driverName != null) {
                    if (completed) {
                        mTxtDropoffInfo.setText(driverName + " has arrived at your drop off location");
                    } else {
                        mTxtDropoffInfo.setText(driverName + " hasn't arrived yet at your drop off location");
                    }
                }else {
                    mTxtDropoffInfo.setText("");
                }

                mTxtDropoffName.setText(detail.Name);
                mTxtDropoffAddress.setText(detail.Address1 + ", " + detail.Address2);
                mTxtTimeDropoff.setText(detail.StatusTime);
                mViewDropoffStatus.setSelected(prev);
                mViewDropoffStatus.setActivated(completed);

                // The IN-TRANSIT and NOTASSIGNED states both count as picked up and hide the
                // cancel button for good.
                if (mOrderDetailResponse.CurrentOrderStatus.equals("IN-TRANSIT")|| mOrderDetailResponse.CurrentOrderStatus.equals("NOTASSIGNED")) {

                    driverPickedup = true;

                }
                if(!driverPickedup){
                    // Before pickup, the button is shown and enabled only when mIsFromTab is set
                    // on the order.
                    cancel_button.setVisibility(mOrder.mIsFromTab ? View.VISIBLE : View.GONE);
                    cancel_button.setEnabled(mOrder.mIsFromTab);

                }else{
                    cancel_button.setVisibility(View.GONE);
                    cancel_button.setEnabled(false);

                }
            }
        }catch(Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A map update is scheduled here as well as when the route arrives, so the message is
        // posted whichever of the two comes first.
        updateMap();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case MSG_UPDATE_MAP: {

            } break;
        }

        return false;
    }

    private void updateMap() {
        // Any pending map message is removed before a new one is posted 100 ms later. Several
        // calls in a row therefore lead to a single message.
        mHandler.removeMessages(MSG_UPDATE_MAP);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_MAP, 100);
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("TRACK ORDER");
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both call and SMS go to the driver's number, which is set only after acceptance; until
        // then they do nothing.
        String phone = mDriverPhoneNumber;

        switch(v.getId()) {
            case R.id.btn_call: {
                if (phone == null)
                    break;
                // ACTION_CALL places the call directly instead of opening the dialer.
                Intent it = new Intent(Intent.ACTION_CALL);
                it.setData(Uri.parse("tel:" + phone));
                startActivity(it);
            } break;

            case R.id.btn_sms: {
                if (phone == null)
                    break;
                // The smsto: URI with SENDTO opens a messaging app addressed to the driver.
                Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                it.putExtra("compose_mode", true);
                startActivity(it);
            } break;

            case R.id.cancel_button: {
                // The confirmation text is confirm_cancel_order_acc by default and
                // confirm_cancel_order when the order is IN-TRANSIT.
                String confirm_message = getActivity().getResources().getString(R.string.confirm_cancel_order_acc);

                if (mOrderDetailResponse.CurrentOrderStatus.equals("IN-TRANSIT")) {

                    confirm_message = getActivity().getResources().getString(R.string.confirm_cancel_order);

                }

                // The proceed_cancel listener runs only when the user confirms. No listener is
                // given for the other choice.
                showAlert(getActivity(), confirm_message, proceed_cancel, null);
            } break;
        }
    }

    private View.OnClickListener proceed_cancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // driverFound is always passed as true.
            cancelRequestPreOrder(true);
        }
    };

    private void cancelRequestPreOrder(boolean driverFound){
        Log.d(OrderDetailFragment.class.getSimpleName(), "OrderGuid: " + mOrder.OrderGuId);

        // The cost and payment type shown in the dialog come from entry 0 of the detail list, so
        // the detail must be loaded before cancelling.
        CancelOrderConfirmDialog dialog = CancelOrderConfirmDialog.newInstance(mOrder.OrderGuId, driverFound, true, mOrderDetailResponse.Data.GetUserOrderDetail.get(0).OrderCost,
                mOrderDetailResponse.Data.GetUserOrderDetail.get(0).PaymentType);
        // Targeting this fragment with REQUEST_CODE_CANCEL_ORDER lets the dialog report its result
        // back here.
        dialog.setTargetFragment(this, REQUEST_CODE_CANCEL_ORDER);
        dialog.show(getFragmentManager(), "ConfirmDialog");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
