/*
 * Runs the book-now screen: a map with top and bottom panels, pickup and drop-off address fields,
 * and a pager of vehicle options filtered by promo areas around the camera centre. Chosen
 * addresses come back through onActivityResult, refresh the labels and drive updateMap, which
 * draws the markers, the route from RoutingWithCallback and any nearby drivers. Tapping a proceed
 * button builds a BookingData and runs CheckWeather, whose reply in either case leads to
 * checkDistance and then PackageDetailsFragment. Dragging the map slides the panels away, and the
 * panels return once the camera has moved and the finger is up.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.adapter.VehiclePagerAdapter;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.BookingData;
import com.galdalin.user.model.GetNearbyResponse;
import com.galdalin.user.model.GoogleDetails;
import com.galdalin.user.model.GoogleDistance;
import com.galdalin.user.model.ManageAddress2;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.model.VehiclePromoResponse;
import com.galdalin.user.model.ui.VehiclePromo;
import com.galdalin.user.model.weathermodels.Weather;
import com.galdalin.user.model.weathermodels.WeatherData;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.network.newnetwork.NetworkInterface;
import com.galdalin.user.util.Animation;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.MyMap;
import com.galdalin.user.util.TouchMapListener;
import com.galdalin.user.util.Util;
import com.galdalin.user.util.VehiclePromoListener;
import com.galdalin.user.util.map.Route;
import com.galdalin.user.util.map.RoutingWithCallback;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Handles its own clicks, map readiness, the weather reply and vehicle selection from the pager,
 * so each of these callbacks arrives on this one instance.
 */
public class BookNowFragment extends DefaultFragment implements View.OnClickListener, OnMapReadyCallback, Callback<WeatherData>, VehiclePromoListener {
    /**
     * ARGB colour used for the route polyline drawn in drawRoute.
     */
    public static final int mPurpleColor = 0xff462445;
    public static boolean mMapIsTouched = false;
    View layoutMap;
    View layoutTop;
    View layoutBottom;
    View mBtnRight;
    View mBtnShare;
    TextView mTxtPickupInfo;
    TextView mTxtDropoffInfo;
    ManageAddress2 mPickupAddress;
    ManageAddress2 mDropoffAddress;
    MyMap mMapView;
    GoogleMap mGoogleMap;
    CameraPosition mLatestCameraPosition;
    ViewPager mPager;
    VehiclePagerAdapter mPagerAdapter;
    private ProgressDialog progressDialog;
    /**
     * isLayoutHidden, isTouchReleased and isCameraDoneChanging together decide whether
     * animateShowAllView may bring the panels back.
     */
    boolean isLayoutHidden = false;
    boolean isTouchReleased = false;
    boolean isCameraDoneChanging = false;
    Handler mHandler = new Handler();
    /**
     * Set by the first my-location fix, so the camera jump and the reverse-geocode lookup happen
     * only once per fragment instance.
     */
    boolean mFirstMyLocation = false;
    /**
     * Selected vehicle index from the pager. It picks the package weight or volume in onClick and
     * the routing flag passed to RoutingWithCallback.
     */
    int mSizeIndex = 0;
    /**
     * Raw screen coordinates of the last ACTION_DOWN. A drag is measured from here.
     */
    float startX = 0;
    float startY = 0;
    /**
     * True once showActionBar has placed the share button in the action bar. onActivityCreated
     * checks it.
     */
    boolean mIsNavBarUpdated = false;
    /**
     * Upper bound checked against the distance value in the distance reply. A value equal to it is
     * already refused.
     */
    private int maxDistance = 100000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_booknow, container, false);
        // Reset on every new view, because the panels of a freshly inflated layout start out
        // visible.
        isLayoutHidden = false;
        mBtnRight = view.findViewById(R.id.btn_booknow_right);
        // Detaches the share button from the inflated layout so showActionBar can later add it to
        // the action bar frame. A view that still has a parent cannot be added elsewhere.
        try
        {
            ((ViewManager)mBtnRight.getParent()).removeView(mBtnRight);
        } catch(Exception e) {}
        mBtnShare = mBtnRight.findViewById(R.id.btn_booknow_share);
        mBtnShare.setOnClickListener(this);
        mTxtPickupInfo = (TextView)view.findViewById(R.id.txt_pickup_info);
        mTxtDropoffInfo = (TextView)view.findViewById(R.id.txt_dropoff_info);
        view.findViewById(R.id.btn_proceed).setOnClickListener(this);
        view.findViewById(R.id.btn_proceed_now).setOnClickListener(this);
        mTxtPickupInfo.setOnClickListener(this);
        mTxtDropoffInfo.setOnClickListener(this);
        mMapView = (MyMap)view.findViewById(R.id.map);
        // MapView needs the host's lifecycle calls forwarded to it. onCreate is passed here, and
        // onResume and onPause are passed in the matching methods.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        mMapView.setOnMovedListener(new TouchMapListener() {
            @Override
            public void onTouchMap(MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    startX= event.getRawX();
                    startY= event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE){
                    // Offset of the finger from where it went down. A move of more than 20 pixels
                    // on either axis, for example x = 25 and y = 3, counts as a drag and hides the
                    // panels.
                    float x = event.getRawX()-startX;
                    float y = event.getRawY()-startY;
                    if(x>20||y>20||x<-20||y<-20){
                        animateHideAllView();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing the finger is one of the three conditions for showing the panels.
                    // They reappear only if the camera has also changed since the hide.
                    isTouchReleased = true;
                    animateShowAllView();
                }
            }
        });
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Tapping outside or pressing back dismisses the spinner. CheckWeather later turns
        // cancelling off on this shared dialog, and it stays off for checkDistance as well.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                progressDialog.dismiss();
            }
        });
        layoutMap = view.findViewById(R.id.map_layer);

        layoutTop = view.findViewById(R.id.layout_top);
        layoutBottom = view.findViewById(R.id.layout_bottom);
        ViewTreeObserver vto = layoutBottom.getViewTreeObserver();
        // Waits for a layout pass to apply the panel heights as map padding. The listener removes
        // itself only after the map exists, so it keeps firing on each layout pass until
        // onMapReady has run.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(mGoogleMap != null) {
                        mGoogleMap.setPadding(0, layoutTop.getHeight(), 0, layoutBottom.getHeight());
                        ViewTreeObserver obs = layoutBottom.getViewTreeObserver();
                        // removeOnGlobalLayoutListener exists only from Jelly Bean on. Older
                        // releases need the deprecated method with the other spelling.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                }

            });
        mPager = (ViewPager)view.findViewById(R.id.pager);
        // The pager does not save or restore its own state, so each new view starts from the
        // adapter set here or by updateViewPager.
        mPager.setSaveEnabled(false);
        // Starts with an adapter that has no promo data. updateViewPager replaces it once promo
        // areas are filtered around the camera.
        mPagerAdapter = new VehiclePagerAdapter(getActivity().getSupportFragmentManager(), this, mSizeIndex);
        mPager.setAdapter(mPagerAdapter);
        updateUI();
        checkStateSaved();
        // Fetches the promo areas. vehiclePromoCallback stores them and refilters the pager if the
        // map is already ready.
        Util.getVehiclePromoData(vehiclePromoCallback);
        return view;
    }

    /**
     * Offers to resume a saved delivery order when the signed-in user's phone is not verified.
     * That means IsPhoneVerified is null or anything other than "true", ignoring case.
     */
    private void checkStateSaved() {
        final SignInResponse.SignIn user = new Gson().fromJson(DbManager.getInstance().getDbKeyValue("user"), SignInResponse.SignIn.class);
        SharedPreferences deliveryOrderPrefs = getActivity().getSharedPreferences("com.galdalin.user.deliveryOrder", Context.MODE_PRIVATE);
        // The order is read from the private "orderDetail" preference. The alert appears only when
        // this yields a BookingData and a user record exists.
        final BookingData savedBookingData = new Gson().fromJson(deliveryOrderPrefs.getString("orderDetail", ""), BookingData.class);

        if (user != null && ((user.IsPhoneVerified != null && !user.IsPhoneVerified.toLowerCase().equalsIgnoreCase("true"))
                || user.IsPhoneVerified == null) && savedBookingData != null) {
            showAlert(getActivity(), getActivity().getString(R.string.pending_verification_text),
                    getActivity().getString(R.string.verify_now), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("saved booking data: ", savedBookingData.toString());
                            DeliveryOrderFragment deliveryOrderFragment = DeliveryOrderFragment.newInstance(savedBookingData);
                            try {
                                // Turns the up arrow off before DeliveryOrderFragment is shown. A
                                // failure here is only logged, so the navigation still happens.
                                ActionBar actionBar = ((DefaultActivity) getActivity()).getSupportActionBar();
                                if (actionBar != null) {
                                    actionBar.setDisplayHomeAsUpEnabled(false);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            ((DefaultActivity) getActivity()).showFragment("book_now", deliveryOrderFragment, true, false);
                        }
                    }, getActivity().getString(R.string.no_thanks), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        try {
            map.setMyLocationEnabled(true);
            // A camera position saved by onPause is restored when the view is recreated, and the
            // promo pager is filtered around it.
            if (mLatestCameraPosition != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatestCameraPosition.target, mLatestCameraPosition.zoom));
                checkPromoArea(mLatestCameraPosition.target);
            } else {
                // With no saved position, the camera starts at fixed coordinates at zoom 5 and
                // promos are filtered around that point.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-6.1750, 106.8283), 5));
                checkPromoArea(new LatLng(-6.1750, 106.8283));
            }
        } catch (Exception ex) {
            // If anything above throws, such as enabling my-location without location permission,
            // the camera still lands on the fallback point but promo filtering is skipped.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-6.1750, 106.8283), 5));
        }
        mGoogleMap = map;
        try {
            if(!mFirstMyLocation) {
                map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location loc) {
                        // Only the first fix zooms to 12 on the user and asks the geocoding
                        // service for the address there. mSearchListener takes the reply and
                        // stores it as currentAddress for the pickup search.
                        if (!mFirstMyLocation) {
                            mFirstMyLocation = true;
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 12));
                            JSONObject params = new JSONObject();
                            try {
                                // Locale.US keeps the decimal separator a dot whatever the device
                                // language, and %f writes six decimals, for example -6.175000.
                                params.put("url", String.format(java.util.Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&result_type=street_address|postal_code&location_type=ROOFTOP", (float)loc.getLatitude(), (float)loc.getLongitude()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            NetworkManager.getApi("GoogleAPI", null, params, GoogleDetails.class, mSearchListener);
                        }
                    }
                });
            }
        } catch(Exception ex) {}
        try {
            if(getActivity() != null) {
                // Redraws markers and routes for addresses chosen before the map became ready. The
                // activity check keeps a detached fragment from drawing.
                updateMap();
            }
        } catch(Exception ex) {}
        // Each camera move lets the panels return, if the touch is also released, and refilters
        // the promo pager around the new centre.
        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                isCameraDoneChanging = true;
                animateShowAllView();
                checkPromoArea(cameraPosition.target);
            }
        });
        // Padding keeps the map's controls and centring clear of the top and bottom panels.
        mGoogleMap.setPadding(0,  layoutTop.getHeight(), 0, layoutBottom.getHeight());
    }

    /**
     * Keeps the promos whose centre lies closer to position than their radius and whose active
     * flag is 1. With no match, the pager is rebuilt from an empty list.
     */
    private void checkPromoArea(LatLng position) {
        List<VehiclePromo> newVehiclePromoList = new ArrayList<>();
        for (int i = 0; i < vehiclePromoList.size(); i++) {
            // The result of Util.countDistance is compared directly with getRadius, so the two
            // must use the same unit.
            double distance = Util.countDistance(position, new LatLng(vehiclePromoList.get(i).getLatitude(),
                        vehiclePromoList.get(i).getLongitude()));
            if ((distance < vehiclePromoList.get(i).getRadius()) && vehiclePromoList.get(i).getActive() == 1) {
                newVehiclePromoList.add(vehiclePromoList.get(i));
            }
        }
        updateViewPager(newVehiclePromoList);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // When the map is ready before the activity, padding and markers are applied here.
            // Errors are swallowed so the screen still opens.
            if(mGoogleMap != null) {
                mGoogleMap.setPadding(0, layoutTop.getHeight(), 0, layoutBottom.getHeight());
                updateMap();
            }
        } catch(Exception ex) {}
        // Asks the activity to run its fragment check again when showActionBar has not yet placed
        // the share button.
        if(!mIsNavBarUpdated) {
            try {
                ((DefaultActivity) getActivity()).forceCheckFragment();
            } catch(Exception ex) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((DefaultActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        try {
            mMapView.onResume();
        } catch(Exception e){}
        try {
            Location loc = ((HomeActivity) getActivity()).getLastKnownLocation();
            if(loc != null) {
                // Cleared before the request, so any redraw while it is in flight shows no driver
                // markers from an earlier location.
                mGetNearbyResponse = null;
                JSONObject param = new JSONObject();
                param.put("Latitude", loc.getLatitude());
                param.put("Longitude", loc.getLongitude());
                // Nearby drivers are asked for around the activity's last known location. With no
                // known location, no request is made and earlier driver markers are not redrawn.
                param.put("radius", 100);
                NetworkManager.getApi("GetNearbyDriver", param, GetNearbyResponse.class, new DefaultListener<GetNearbyResponse>() {
                    @Override
                    public void onSuccess(Response httpResponse, Response rawResponse) {
                        super.onSuccess(httpResponse, rawResponse);
                        try {
                            GetNearbyResponse nearby = Converter.toGetNearBy(httpResponse);
                            // The parsed reply wraps the useful object in its GetNearbyDriver
                            // field, which is unwrapped before the map is redrawn with car
                            // markers.
                            nearby = nearby.GetNearbyDriver;
                            mGetNearbyResponse = nearby;
                            updateMap();
                        } catch(Exception ex) {}
                    }
                    @Override
                    public void onFailure(RetrofitError error) {
                        super.onFailure(error);
                    }
                });
            }
        } catch(Exception ex) {
        }
    }
	@Override
	public void onPause() {
		super.onPause();
        try {
            // Saves the camera so onMapReady can restore it when the view is rebuilt. If the map
            // is not ready yet, the exception is swallowed and the older value stays.
            mLatestCameraPosition = mGoogleMap.getCameraPosition();
        } catch(Exception e){}
		try{
			mMapView.onPause();
		}catch(Exception e){}
	}

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        // Moves the share button into the action bar's right frame, detaching it first from any
        // previous parent. Without the button, mIsNavBarUpdated stays false.
        if(mBtnRight != null)
        {
            try
            {
                ((ViewManager)mBtnRight.getParent()).removeView(mBtnRight);
            } catch(Exception e) {}
            right.addView(mBtnRight);
            mIsNavBarUpdated = true;
        }
        else
        {
            mIsNavBarUpdated = false;
        }
        txtTitle.setText("BOOK NOW");
        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.btn_proceed_now:
            case R.id.btn_proceed:
            {
                // Pickup is checked before drop-off, so with neither set only the pickup message
                // appears.
                if(mPickupAddress == null)
                {
                    showAlert("Please select pickup location");
                }
                else if(mDropoffAddress == null)
                {
                    showAlert("Please select dropoff location");
                }
                else
                {
                    BookingData res = new BookingData();
                    // Both proceed buttons share this path. Only btn_proceed_now sets mPickupNow.
                    res.mPickupNow = (v.getId() == R.id.btn_proceed_now);
                    res.mDropoffAddress = mDropoffAddress;
                    res.mPickupAddress = mPickupAddress;
                    res.mPackageInfo = new BookingData.PackageInfo();
                    res.mPackageInfo.mSize = mSizeIndex;
                    res.mPackageInfo.mQuantity = 1;
                    // Package defaults depend on the pager index: 0 gives weight 3, 1 and 2 give
                    // volume 1, and 3 gives weight 1. Any other index leaves both unset, with
                    // quantity always 1.
                    if(mSizeIndex == 0)
                    {
                        res.mPackageInfo.mWeight = 3;
                    }
                    else if(mSizeIndex == 1)
                    {
                        res.mPackageInfo.mVolume = 1;
                    }
                    else if(mSizeIndex == 2)
                    {
                        res.mPackageInfo.mVolume = 1;
                    }
                    else if(mSizeIndex == 3)
                    {
                        res.mPackageInfo.mWeight = 1;
                    }
                    try {
                        // Stored in a field because the weather callback, not this method, later
                        // passes it to checkDistance.
                        bookingData = res;
                        CheckWeather(mDropoffAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case R.id.txt_pickup_info: {
                if(mPickupAddress != null) {
                }
                DefaultActivity activity = ((DefaultActivity)getActivity());
                // Pickup search opens only while GPS is active. It receives currentAddress, which
                // stays null until the first reverse-geocode reply arrives.
                if (Util.isGPSActive(activity)) {
                    activity.showFragment(AddressSearchFragment.newInstance("Pickup", currentAddress, true), true);
                }
                break;
            }
            case R.id.txt_dropoff_info: {
                if(mDropoffAddress != null) {
                }
                ((DefaultActivity)getActivity()).showFragment(AddressSearchFragment.newInstance("DropOff"), true);
                break;
            }
            case R.id.btn_booknow_share: {
                ((DefaultActivity)getActivity()).showFragment(new ShareFragment(), true);
                break;
            }
        }
    }

    /**
     * Asks for the distance between the two addresses and either refuses the order or opens
     * PackageDetailsFragment. The spinner is dismissed in both reply paths.
     */
    private void checkDistance(BookingData bookingData) throws Exception {
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();
        // The message view is looked up after show(), once the dialog's views exist. It is
        // recoloured to textSecondary.
        TextView messageText = (TextView)progressDialog.findViewById(android.R.id.message);
        messageText.setTextColor(getActivity().getResources().getColor(R.color.textSecondary));

        JSONObject param = new JSONObject();
        param.put("url",
                String.format(java.util.Locale.US, DeliveryOrderFragment.GMAP_URL,
                        bookingData.mPickupAddress.Latitude, bookingData.mPickupAddress.Longitude,
                        bookingData.mDropoffAddress.Latitude, bookingData.mDropoffAddress.Longitude));
        NetworkManager.getApi("GoogleAPI", null, param, GoogleDistance.class,
                new DefaultListener<GoogleDistance>() {
                    @Override
                    public void onSuccess(Response httpResponse, Response rawResponse) {
                        super.onSuccess(httpResponse, rawResponse);
                        progressDialog.dismiss();
                        try {
                            GoogleDistance distanceResponse = Converter.toGoogleDistance(httpResponse);
                            // An overall status other than OK, an element whose own status is not
                            // OK or a reply that cannot be read shows the error alert.
                            if (distanceResponse != null && distanceResponse.status.equalsIgnoreCase("OK")) {
                                try {
                                    GoogleDistance.Element el = distanceResponse.rows.get(0).elements.get(0);
                                    if ("OK".equals(el.status)) {
                                        int distance = el.distance.value;
                                        // For example, a distance value of 120000 is at least
                                        // 100000 and shows the exceed popup, while 45000 moves on
                                        // to package details.
                                        if (distance >= maxDistance) {
                                            showAlert(getActivity().getResources().getString(R.string.exceed_distance_popup_string));
                                        } else {
                                            ((DefaultActivity) getActivity()).showFragment(PackageDetailsFragment.newInstance(bookingData), true);
                                        }
                                    } else {
                                        showAlert(getResourceString(R.string.error_check_distance));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    showAlert(getResourceString(R.string.error_check_distance));
                                }
                            } else {
                                showAlert(getActivity().getResources().getString(R.string.error_check_distance));
                            }
                        } catch (Exception ex) {
                            showAlert(getResourceString(R.string.error_check_distance));
                        }
                    }
                    @Override
                    public void onFailure(RetrofitError error) {
                        super.onFailure(error);
                        progressDialog.dismiss();
                        showErrorAlert(error);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("yyy", "on activity result ");
        if(requestCode == AddressSelectFragment.REQUEST_CODE_SET_ADDRESS && resultCode == Activity.RESULT_OK)
        {
            // The chosen address arrives as JSON. type "Pickup" or "DropOff", ignoring case, says
            // which field it fills, and any other type changes neither.
            ManageAddress2 addr = new Gson().fromJson(data.getStringExtra("address"), ManageAddress2.class);
            String type = data.getStringExtra("type");
            if(type.equalsIgnoreCase("Pickup"))
            {
                mPickupAddress = addr;
            }
            else if(type.equalsIgnoreCase("DropOff"))
            {
                mDropoffAddress = addr;
            }
            // The cached route belongs to the previous address pair. Clearing it makes the next
            // updateMap request a new route.
            mRouteResult = null;
            updateUI();
        }
    }

    /**
     * Only refreshes the labels, as "Address1, Address2". A missing address leaves whatever the
     * label already shows.
     */
    protected void updateUI()
    {
        boolean hasPickup = (mPickupAddress != null);
        boolean hasDropoff = (mDropoffAddress != null);
        if(hasPickup)
        {
            mTxtPickupInfo.setText(mPickupAddress.Address1 + ", " + mPickupAddress.Address2);
        }
        if(hasDropoff)
        {
            mTxtDropoffInfo.setText(mDropoffAddress.Address1 + ", " + mDropoffAddress.Address2);
        }
    }

    /**
     * Draws the route as a purple polyline six pixels wide. Pickup and drop-off markers and the
     * bounds camera move are added only when the route has more than two points.
     */
    private void drawRoute(Route result) throws NullPointerException {
        if (result == null) {
            Log.e("Routing", "No result was returned.");
        } else {
            // Draw the path between source and destination
            final PolylineOptions options = new PolylineOptions().color(mPurpleColor).width(6);
            for (final LatLng point : result.getPoints()) {
                options.add(point);
            }
            LatLng startPoint = null, destinationPoint = null;
            if (result.getPoints().size() > 2) {
                startPoint = result.getPoints().get(0);
                destinationPoint = result.getPoints().get(result.getPoints().size() - 1);
            } else {
                Log.e("Routing", "No driving route found between source and destination.");
            }
            if (mGoogleMap != null && startPoint != null && destinationPoint != null) {
                // Pickup (from) marker
                mGoogleMap.addMarker(new MarkerOptions().position(startPoint).title("Pickup Location").
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.galdalin_ic_pin_fr_assets)));

                // Drop-off (to) marker
                mGoogleMap.addMarker(new MarkerOptions().position(destinationPoint).title("DropOff Location").
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.galdalin_ic_pin_to_assets)));

                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(startPoint);
                builder.include(destinationPoint);
                LatLngBounds bounds = builder.build();
                // Converts 80 dp to pixels for the bounds padding, so on a display with density
                // 2.0 the camera keeps 160 px between the route ends and the map edge.
                final float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getActivity().getResources().getDisplayMetrics());
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int)padding);
                mGoogleMap.animateCamera(cu);
            }
            mGoogleMap.addPolyline(options);
        }
    }

    /**
     * Runs after a vehicle change because the routing flag depends on mSizeIndex, true for index 0
     * or 3. It starts a route request for the current pair and then redraws the map without a
     * cached route.
     */
    private void updateMapRoute() {
        if(mPickupAddress == null || mDropoffAddress == null) {
            return;
        }
        mRoutingAsync = new RoutingWithCallback(getActivity(), (mSizeIndex == 0) || (mSizeIndex == 3), mRouteCallback);
        mRoutingAsync.execute(new LatLng(Double.parseDouble(mPickupAddress.Latitude), Double.parseDouble(mPickupAddress.Longitude)), new LatLng(Double.parseDouble(mDropoffAddress.Latitude), Double.parseDouble(mDropoffAddress.Longitude)));
        mRouteResult = null;
        updateMap();
    }

    /**
     * Rebuilds all map overlays from the fields. clear() removes every marker and polyline first,
     * so each call draws the full set again.
     */
    private void updateMap()
    {
        if(mGoogleMap == null)
        {
            return;
        }
        mGoogleMap.clear();
        LatLng pickup = null, dropoff = null;
        if(mPickupAddress != null)
        {
            // Coordinates are stored as text, and Double.parseDouble throws NumberFormatException
            // on non-numeric values.
            pickup = new LatLng(Double.parseDouble(mPickupAddress.Latitude), Double.parseDouble(mPickupAddress.Longitude));
        }
        if(mDropoffAddress != null)
        {
            dropoff = new LatLng(Double.parseDouble(mDropoffAddress.Latitude), Double.parseDouble(mDropoffAddress.Longitude));
        }
        if(pickup != null && dropoff != null)
        {
            // A cached route is drawn at once. Otherwise a routing request is started, and
            // mRouteCallback draws the route when it finishes.
            if(mRouteResult != null) {
                try {
                    drawRoute(mRouteResult);
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            } else {
                mRoutingAsync = new RoutingWithCallback(getActivity(), (mSizeIndex == 0) || (mSizeIndex == 3), mRouteCallback);
                mRoutingAsync.execute(new LatLng(Double.parseDouble(mPickupAddress.Latitude), Double.parseDouble(mPickupAddress.Longitude)), new LatLng(Double.parseDouble(mDropoffAddress.Latitude), Double.parseDouble(mDropoffAddress.Longitude)));
            }
        } else if (dropoff != null || pickup != null) {
            if(mPickupAddress != null)
            {
                mGoogleMap.addMarker(new MarkerOptions().title("From").position(pickup).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.galdalin_ic_pin_fr_assets)));
            }
            if(mDropoffAddress != null)
            {
                mGoogleMap.addMarker(new MarkerOptions().title("To").position(dropoff).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.galdalin_ic_pin_to_assets)));
            }

            // With a single address, the camera centres on it at zoom 12, and pickup wins when
            // present.
            final LatLng ll = (pickup != null ? pickup : dropoff);
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 12));
        }
        // Driver cars from the last GetNearbyDriver reply are added after the addresses, so they
        // survive every redraw until onResume clears them.
        if(mGetNearbyResponse != null && mGetNearbyResponse.DriverLocation != null && mGetNearbyResponse.DriverLocation.size() > 0)
        {
            for(GetNearbyResponse.DriverLocation l : mGetNearbyResponse.DriverLocation)
            {
                LatLng loc = new LatLng(l.Latitude, l.Longitude);
                mGoogleMap.addMarker(new MarkerOptions().position(loc).
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.galdalin_ic_car_assets)));
            }
        }
    }

    GetNearbyResponse mGetNearbyResponse;

   /**
    * Handles the reverse-geocode reply for the first location fix. The first result becomes
    * currentAddress and is passed to Util.setMyLocation, and hideWait runs on every path,
    * including parse errors.
    */
   DefaultListener<GoogleDetails> mSearchListener = new DefaultListener<GoogleDetails>("GoogleAPI") {
        @Override
        public void onSuccess(Response httpResponse, Response rawResponse) {
            super.onSuccess(httpResponse, rawResponse);
            try {
            GoogleDetails response = Converter.toGoogleDetails(httpResponse);
            Log.d("xxx", "Got response " + response.results.size());
            if (response.results.size() > 0) {
                currentAddress = response.results.get(0);
                Util.setMyLocation(currentAddress);
            } else {
                // An empty result list leaves currentAddress null and reports it in the pickup
                // label.
                mTxtPickupInfo.setText("Unable to find your address");
            }
            hideWait();
            } catch (Exception ex) {
                hideWait();
            }
        }
        @Override
        public void onFailure(RetrofitError error) {
            super.onFailure(error);
            showErrorAlert(error);
            hideWait();
        }
    };

    private GoogleDetails.GoogleAddress currentAddress = null;

    // DATA DARI BOOKING DATA UNTUK DETAIL
    private BookingData bookingData = null;

    // ROUTING FOR PICKUP DAN DROPOFF
    private Route mRouteResult = null;
    private RoutingWithCallback mRoutingAsync = null;

    /**
     * Caches the finished route so later updateMap calls redraw it without routing again, then
     * draws it at once.
     */
    private RoutingWithCallback.RoutingCallback mRouteCallback = new RoutingWithCallback.RoutingCallback() {
        @Override
        public void onResult(RoutingWithCallback routing, Route result) {
            mRouteResult = result;
            drawRoute(result);
        }
    };

    /**
     * Queries current weather at the drop-off coordinates, in metric units, through a dedicated
     * adapter with 20-second connect and read timeouts. This fragment receives the reply in
     * success or failure.
     */
    private void CheckWeather (ManageAddress2 addr) {
        progressDialog.setMessage(getResources().getString(R.string.checking_weather_information));
        // The shared dialog stays non-cancellable after this, so the checkDistance spinner that
        // follows cannot be dismissed by the user either.
        progressDialog.setCancelable(false); // the user cannot cancel the dialog
        progressDialog.show();
        TextView messageView = (TextView)progressDialog.findViewById(android.R.id.message);
        messageView.setTextColor(getActivity().getResources().getColor(R.color.textSecondary));
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);

        final RestAdapter adapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setEndpoint("HTTP://api.openweathermap.org/data/2.5")
                .setClient(new OkClient(okHttpClient))
                .build();
        final NetworkInterface api = adapter.create(NetworkInterface.class);
        api.fetchWeatherData(addr.Latitude, addr.Longitude, "metric", "YOUR_OPENWEATHERMAP_API_KEY", this);
    }

    @Override
    public void success(WeatherData weatherData, Response response) {
        progressDialog.dismiss();
        try {
            checkDistance(bookingData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(BookNowFragment.class.getSimpleName(), "Weather.cod: " + weatherData.cod);
        if (weatherData.cod == 200) {
            Weather weather = weatherData.weather.get(0);
            // The hundreds digit of the condition id picks the case. For example, 502 / 100 = 5
            // raises the delay alert, while 800 / 100 = 8 matches no case and shows nothing.
            int weather_condition = weather.id / 100;
            Log.d(BookNowFragment.class.getSimpleName(), "weather condition: " + weather_condition);
            switch (weather_condition) {
                case 5:
                case 2:
                case 6:
                case 7:
                case 3:
                        showAlert(getActivity().getResources().getString(R.string.expected_time_delayed) + "\n" + weather.description.toUpperCase() + ",\n" + weatherData.name.toUpperCase() + ", " + weatherData.sys.country.toUpperCase());
                    break;
            }
        }
    }

    @Override
    public void failure(RetrofitError error) {
        progressDialog.dismiss();
        try {
            checkDistance(bookingData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the panels once per drag by moving layoutBottom by its height and layoutTop by minus
     * its height, with 500 as the last argument. Clearing both flags means a new camera change and
     * a new release are needed before they return.
     */
    private void animateHideAllView() {
        if(!isLayoutHidden) {
            isCameraDoneChanging = false;
            isTouchReleased = false;
            isLayoutHidden = true;
            Animation.move(layoutBottom, 0, layoutBottom.getHeight(), 500);
            Animation.move(layoutTop, 0, -layoutTop.getHeight(), 500);
        }
    }

    /**
     * Returns both panels to offset 0 only when they are hidden and both a camera change and a
     * touch release have happened since the hide.
     */
    private void animateShowAllView() {
        if(isLayoutHidden && isCameraDoneChanging && isTouchReleased) {
            isLayoutHidden = false;
            Animation.move(layoutBottom, 0, 0, 500);
            Animation.move(layoutTop, 0, 0, 500);
        }
    }

    /**
     * All promo areas from the last successful reply. It is empty until then, so checkPromoArea
     * matches nothing before the first reply.
     */
    List<VehiclePromo> vehiclePromoList = new ArrayList<>();
    private Callback<VehiclePromoResponse> vehiclePromoCallback = new Callback<VehiclePromoResponse>() {
        @Override
        public void success(VehiclePromoResponse vehiclePromoResponse, Response response) {
            // Replaces the whole list and refilters the pager around the camera's centre. After a
            // failed request the list stays as it was, empty on first load, so no promo areas match.
            vehiclePromoList = vehiclePromoResponse.VehiclePromo;
            VehiclePackage.getInstance().updateData(vehiclePromoList);
            if (mGoogleMap != null)
                checkPromoArea(mGoogleMap.getCameraPosition().target);
        }

        @Override
        public void failure(RetrofitError error) {
        }
    };

    /**
     * Builds a new adapter with the current mSizeIndex on every call instead of changing the old
     * one. The activity check skips replies that arrive after the fragment is detached.
     */
    private void updateViewPager(List<VehiclePromo> vehiclePromos) {
        if (getActivity() != null) {
            mPagerAdapter = new VehiclePagerAdapter(getActivity().getSupportFragmentManager(), this, mSizeIndex);
            mPagerAdapter.getItemFromMetaData(vehiclePromos);
            mPager.setAdapter(mPagerAdapter);
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onVehiclePromoSelected(int index) {
        mSizeIndex = index;
        updateMapRoute();
    }
}
