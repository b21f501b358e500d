/*
 * Shows the drivers offered for a pre-order in a grid, with each driver's pickup ETA and fee, and
 * lets the user pick one for payment or cancel the order. Two server calls run independently: the
 * order's route, which holds the pickup coordinates, is requested from onCreate, and the driver
 * list from onCreateView. Whichever finishes second calls update, which walks the driver list one
 * Distance Matrix request at a time and writes distance and a padded duration into each Driver.
 * The adapter reads those same Driver objects, so each result refreshes the grid. The image height
 * is computed in onActivityCreated before the adapter exists, and the right-hand progress button
 * is moved out of the layout into the action bar.
 */
package com.galdalin.user.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.dialog.CancelOrderConfirmDialog;
import com.galdalin.user.model.GetDriverForPreOrderResponse;
import com.galdalin.user.model.GetOrderDriverRouteResponse;
import com.galdalin.user.model.GoogleDistance;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.VolleyImageCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SelectDriverFragment extends DefaultFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Origins are the driver's coordinates and destinations the pickup point, so each request
     * yields a single element. checkDistance fills the four %s slots in that order.
     */
    public static final String GMAP_URL = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=%s,%s&destinations=%s,%s&mode=driving&language=en-EN&sensor=true";

    /**
     * Created in onActivityCreated over mListData, so it stays null until then. Callbacks that
     * arrive earlier only fill the list.
     */
    DriverAdapter mListAdapter;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place and never
     * replaced, so the adapter keeps seeing the current drivers.
     */
    List<GetDriverForPreOrderResponse.Driver> mListData;
    String mUserOrderGuid;
    GridView mGridView;
    View mBtnRight;
    View mBtnProgress;

    boolean mIsNavBarUpdated = false;
    /**
     * Both responses must be non-null before update starts the distance chain. Each is set only by
     * its own success callback.
     */
    GetDriverForPreOrderResponse mGetDriverResponse;
    GetOrderDriverRouteResponse mGetRouteResponse;
    /**
     * Pixel height given to each driver image. DriverHolder reads it, which works because the
     * adapter is only created after this value is set.
     */
    int mItemGridHeight;
    /**
     * Taken from the route's PickUpTime. It keeps its previous value if that field fails to parse
     * as an int.
     */
    long mPickupTime;

    private Button cancel_button;
    /**
     * Request code set as the cancel dialog's target request, so the dialog's result comes back
     * through onActivityResult.
     */
    public static final int REQUEST_CODE_CANCEL_ORDER = 0;


    /**
     * Stores the order GUID in the arguments bundle under "UserOrderGuid", which onCreate reads
     * back. Arguments survive fragment re-creation, unlike a constructor parameter.
     */
    public static SelectDriverFragment newInstance(String userOrderGuid) {
        SelectDriverFragment f = new SelectDriverFragment();
        Bundle args = new Bundle();
        args.putString("UserOrderGuid", userOrderGuid);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any request is built, since the route and driver calls both send it as
        // "UserOrderGuID".
        mUserOrderGuid = getArguments().getString("UserOrderGuid");
        mListData = new ArrayList<GetDriverForPreOrderResponse.Driver>();

        try {
            JSONObject param = new JSONObject();
            param.put("UserOrderGuID", mUserOrderGuid);

            // Route request. Its callback stores the unwrapped response and then calls update, so
            // the distance chain starts here if the driver list has already arrived.
            NetworkManager.getApi("GetOrderDriverRoute", param, GetOrderDriverRouteResponse.class,
                    new DefaultListener<GetOrderDriverRouteResponse>() {
                        @Override
                        public void onSuccess(Response httpResponse, Response rawResponse) {
                            super.onSuccess(httpResponse, rawResponse);
                            try {
                                GetOrderDriverRouteResponse response = Converter.toGetOrderDriverRoute(httpResponse);
                                // The converted object wraps the real payload in a field of the
                                // same type, so it is unwrapped before being stored.
                                response = response.GetOrderDriverRoute;
                                mGetRouteResponse = response;
                                try {
                                    // A parse failure is only logged, and update still runs
                                    // afterwards.
                                    mPickupTime = Integer.parseInt(response.Data.GetOrderDriverRoute.PickUpTime);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Exceptions thrown anywhere in this block, including from update,
                                // are swallowed silently.
                                update();
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onFailure(RetrofitError error) {


                            super.onFailure(error);
                            showErrorAlert(error);
                        }
                    });

        } catch (Exception e) {

        }

    }

    /**
     * Fetches the drivers for this order and shows the progress indicator until the call finishes,
     * whether it succeeds or fails. It is called from onCreateView.
     */
    private void getDriver() {
        try {
            JSONObject param = new JSONObject();
            param.put("UserOrderGuID", mUserOrderGuid);

            showWaitBar();
            NetworkManager.getApi("GetDriverForPreOrder", param, GetDriverForPreOrderResponse.class,
                    new DefaultListener<GetDriverForPreOrderResponse>() {
                        @Override
                        public void onSuccess(Response httpResponse, Response rawResponse) {
                            super.onSuccess(httpResponse, rawResponse);
                            try {
                                GetDriverForPreOrderResponse response = Converter.toGetDriverForPreOrder(httpResponse);
                                response = response.GetDriverForPreOrder;
                                // The list is replaced only when every level down to DriverList is
                                // non-null. Otherwise the previous contents and mGetDriverResponse
                                // stay as they were, but the wait bar is still hidden.
                                if (response != null) {
                                    if (response.Data != null) {
                                        if (response.Data.GetDriverForPreOrder != null) {
                                            if (response.Data.GetDriverForPreOrder.DriverList != null) {
                                                mGetDriverResponse = response;
                                                // Clear-then-addAll keeps the same list instance the
                                                // adapter holds. addAll copies references, so these
                                                // are the same Driver objects that checkDistance
                                                // later changes.
                                                mListData.clear();
                                                mListData.addAll(response.Data.GetDriverForPreOrder.DriverList);

                                                if (mListAdapter != null) {
                                                    mListAdapter.notifyDataSetChanged();
                                                }

                                                // Starts the distance chain if the route response is
                                                // already stored; otherwise the route callback
                                                // starts it.
                                                update();
                                            }
                                        }
                                    }
                                }

                                hideWaitBar();
                                super.onResponse(response);
                            } catch (Exception e) {
                                hideWaitBar();
                            }
                        }

                        @Override
                        public void onFailure(RetrofitError error) {


                            super.onFailure(error);
                            try {
                                showErrorAlert(error);

                            } catch (Exception e) {

                            }
                            hideWaitBar();
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Both callbacks use this guard. Only a call that finds both responses present starts
     * checkDistance at index 0, so whichever response arrives second triggers it.
     */
    public void update() {
        if (mGetDriverResponse != null && mGetRouteResponse != null) {
            checkDistance(0);
        }
    }

    /**
     * Handles the driver at index, then calls itself with index + 1 from the request callback on
     * both success and failure. Requests therefore run strictly one after another, and the chain
     * stops once index reaches the list size. An empty list ends it at once. An exception while
     * building a request is logged, and no further index is requested.
     */
    private void checkDistance(final int index) {

        if (index < mGetDriverResponse.Data.GetDriverForPreOrder.DriverList.size()) {
            double lat = mGetRouteResponse.Data.GetOrderDriverRoute.PickupLatitude;
            double lon = mGetRouteResponse.Data.GetOrderDriverRoute.PickupLongitude;

            final GetDriverForPreOrderResponse.Driver d = mGetDriverResponse.Data.GetDriverForPreOrder.DriverList.get(index);

            try {
                JSONObject params = new JSONObject();
                // The driver's coordinates fill the origin slots and the pickup point fills the
                // destination slots, matching the order of the four placeholders.
                params.put("url", String.format(Locale.US, GMAP_URL, d.Latitude, d.Longitude, lat, lon));

                // This call uses a different getApi overload. It passes null where the other calls
                // pass their param object and carries the full Distance Matrix URL under "url".
                NetworkManager.getApi("GoogleAPI", null, params, GoogleDistance.class, new DefaultListener<GoogleDistance>() {
                    @Override
                    public void onSuccess(Response httpResponse, Response rawResponse) {
                        super.onSuccess(httpResponse, rawResponse);
                        GoogleDistance response = null;
                        try {
                            response = Converter.toGoogleDistance(httpResponse);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (response != null) {
                            // The top-level status must be OK, and then the single element's own
                            // status must be OK. Any other status leaves this driver's distance
                            // and duration untouched, but the chain still moves on.
                            if (response.status.equalsIgnoreCase("OK")) {

                                try {
                                    GoogleDistance.Element el = response.rows.get(0).elements.get(0);
                                    if ("OK".equals(el.status)) {

                                        int distance = el.distance.value;
                                        int duration = el.duration.value;

                                        // The traffic-aware duration replaces the plain one when
                                        // the response includes it.
                                        if (el.duration_in_traffic != null) {
                                            duration = el.duration_in_traffic.value;
                                        }

                                        d.distance = distance;

                                        // Buffer seconds grow with the distance in meters: up to
                                        // 2000 gives 300, up to 5000 gives 600, up to 10000 gives
                                        // 1200, and anything beyond gives 1800. Example: a
                                        // distance of 3500 and a duration of 900 give d.duration
                                        // 1500, which is shown as "25 min".
                                        int bufferTime = 300;
                                        if (distance > 2000 && distance <= 5000) {
                                            bufferTime = 600;
                                        } else if (distance > 5000 && distance <= 10000) {
                                            bufferTime = 1200;
                                        } else if (distance > 10000) {
                                            bufferTime = 1800;
                                        }
                                        d.duration = duration + bufferTime;
                                        // d is the same object held in mListData, so notifying the
                                        // adapter redraws that driver's ETA.
                                        mListAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception ex) {

                                }
                            }
                        }

                        // Reached after both handled and unhandled responses, so one bad element
                        // does not stop the remaining drivers.
                        checkDistance(index + 1);
                    }

                    @Override
                    public void onFailure(RetrofitError error) {
                        super.onFailure(error);
                        checkDistance(index + 1);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_drivers, container, false);


        mGridView = (GridView) view.findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(this);

        // The right button is detached from the inflated layout so showActionBar can later add it
        // to the action bar container, since a view may have only one parent. Failures here are
        // ignored.
        mBtnRight = view.findViewById(R.id.btn_right);
        try {
            ((ViewManager) mBtnRight.getParent()).removeView(mBtnRight);
        } catch (Exception e) {

        }

        // The progress bar is looked up inside the detached button, so showWaitBar and hideWaitBar
        // still reach it once the button lives in the action bar.
        mBtnProgress = mBtnRight.findViewById(R.id.progressBar);


        cancel_button = (Button) view.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(this);

        // The driver request is issued only after mBtnProgress has been found, so showWaitBar has
        // a view to reveal.
        getDriver();

        return view;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                // This screen always passes true for driverFound.
                cancelRequestPreOrder(true);
                break;

            default:
                break;
        }
    }




    private void cancelRequestPreOrder(boolean driverFound) {
        final CancelOrderConfirmDialog d = CancelOrderConfirmDialog.newInstance(mUserOrderGuid, driverFound);
        // Targeting this fragment with REQUEST_CODE_CANCEL_ORDER routes the dialog's result to
        // this fragment's onActivityResult.
        d.setTargetFragment(this, REQUEST_CODE_CANCEL_ORDER);
        d.show(getFragmentManager(), "ConfirmDialog");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {
            // The item comes from the adapter's backing list, so it carries whatever distance and
            // duration the chain has already filled in.
            GetDriverForPreOrderResponse.Driver d = (GetDriverForPreOrderResponse.Driver) parent.getItemAtPosition(position);

            BookingPaymentFragment paymentFragment = BookingPaymentFragment.newInstance(mUserOrderGuid, d);
            ((DefaultActivity) getActivity()).showFragment(paymentFragment, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Example: a 1080 px wide screen at density 3 gives px = 15, so the height is (1080 - 45)
        // / 2 = 517 px. The formula treats the width as two items separated by three 5dp gaps.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        mItemGridHeight = (int) ((size.x - (3f * px)) / 2f);

        if (mGridView != null) {
            // The adapter is created here, after mItemGridHeight is set, because DriverHolder
            // reads that height for every new cell. Drivers fetched earlier appear right away
            // because the list is shared.
            mGridView.setAdapter(mListAdapter = new DriverAdapter(getActivity(), R.layout.fragment_select_drivers_item, mListData));
        }
    }

    /**
     * Exceptions, such as mBtnProgress not having been found yet, are swallowed so callers need no
     * checks.
     */
    private void showWaitBar() {
        try {
            mBtnProgress.setVisibility(View.VISIBLE);

        } catch (Exception e) {

        }
    }

    private void hideWaitBar() {
        try {
            mBtnProgress.setVisibility(View.GONE);

        } catch (Exception e) {

        }
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        // The button is first removed from any current parent, because addView fails on a view
        // that already has one; this lets showActionBar run repeatedly. mIsNavBarUpdated records
        // whether the button was placed.
        if (mBtnRight != null) {
            try {
                ((ViewManager) mBtnRight.getParent()).removeView(mBtnRight);
            } catch (Exception e) {

            }
            right.addView(mBtnRight);
            mIsNavBarUpdated = true;
        } else {
            mIsNavBarUpdated = false;
        }

        txtTitle.setText("SELECT DRIVERS");
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A finished booking is passed on through setResult, and this screen is popped off the
        // back stack. Any other request code goes to the superclass.
        if (requestCode == BookingPaymentFragment.REQUEST_CODE_BOOKING_DONE) {
            setResult(requestCode, resultCode, data);
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Integer division truncates. For example, 45 gives "45 sec", 1500 gives "25 min", and 5400
     * gives "1 hour", because 90 minutes floor to 1 hour.
     */
    String timeToString(int duration) {

        String s = null;
        if (duration < 60) {
            s = duration + " sec";
        } else {
            int i = duration / 60;
            if (i < 60) {
                s = i + " min";
            } else {
                i /= 60;
                s = i + " hour";
            }
        }
        return s;
    }


    /**
     * Binds each Driver to a cell inflated from fragment_select_drivers_item. Recycled cells are
     * reused through a DriverHolder stored in the view tag.
     */
    class DriverAdapter extends ArrayAdapter<GetDriverForPreOrderResponse.Driver> {

        LayoutInflater mInflater;

        public DriverAdapter(Context context, int resource, List<GetDriverForPreOrderResponse.Driver> objects) {
            super(context, resource, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DriverHolder h;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_select_drivers_item, parent, false);
                initView(getContext().getAssets(), convertView);

                h = new DriverHolder(convertView);
                convertView.setTag(h);
            } else {
                h = (DriverHolder) convertView.getTag();
            }

            GetDriverForPreOrderResponse.Driver d = getItem(position);
            // The default image is set on every bind, so a recycled cell shows the placeholder
            // while the new URL loads.
            h.mImgDriver.setDefaultImageResId(R.drawable.img_profpic_placeholder_square);
            h.mImgDriver.setImageUrl(d.ProfilePicture, VolleyImageCacheManager.getInstance().getImageLoader());
            h.mTxtName.setText(d.Name);
            h.mTxtTime.setText("Pickup: " + timeToString(d.duration));
            h.mTxtFee.setText(ProfileFragment.formatCurrency(d.Amount));


            // The first r of the five star views are selected. For example, r = 3 selects indices
            // 0 to 2, any value of 5 or more selects all five, and 0 or less selects none.
            int r = d.getRating();
            for (int i = 0; i < 5; i++) {
                h.mRating[i].setSelected(i < r);
            }

            return convertView;
        }
    }


    /**
     * Caches a cell's subviews so findViewById runs once per inflated cell. The constructor also
     * sets the image height.
     */
    class DriverHolder {

        NetworkImageView mImgDriver;
        TextView mTxtName;
        TextView mTxtTime;
        TextView mTxtFee;

        View[] mRating;


        public DriverHolder(View view) {

            mImgDriver = (NetworkImageView) view.findViewById(R.id.img_driver);
            mTxtName = (TextView) view.findViewById(R.id.txt_name);
            mTxtTime = (TextView) view.findViewById(R.id.txt_time);
            mTxtFee = (TextView) view.findViewById(R.id.txt_fee);

            mRating = new View[]{view.findViewById(R.id.img_rate1), view.findViewById(R.id.img_rate2),
                    view.findViewById(R.id.img_rate3), view.findViewById(R.id.img_rate4), view.findViewById(R.id.img_rate5)};


            // The cast assumes the image's parent in the item layout is a LinearLayout. Only the
            // height is overridden; the width stays as the layout defines it.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mImgDriver.getLayoutParams();
            lp.height = mItemGridHeight;
            mImgDriver.setLayoutParams(lp);
        }
    }


}
