/*
 * Lets the user pick a location of the given type by panning a map, reverse-geocoding each camera
 * position and showing the first address found. onCreateView forwards the lifecycle to the MapView
 * and waits for onMapReady, which positions the camera and installs listeners. Each camera change
 * cancels the pending lookup, clears mShownAddress and sends a Google geocode request;
 * mSearchListener writes the reply into mShownAddress and mTxtDetails. Tapping the main layout
 * once an address is shown saves the camera and opens AddressSelectFragment, whose RESULT_OK
 * result is passed up before this fragment pops itself.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.model.GoogleDetails;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.CancelableCallback;
import com.galdalin.user.util.Converter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchMapFragment extends DefaultFragment implements OnClickListener, OnMapReadyCallback{

	MapView mMapView;
	GoogleMap mGoogleMap;
	boolean mFirstMyLocation = false;
	boolean mIsRequesting;
	
	/**
	 * Takes latitude, then longitude, and asks only for street addresses or postal codes at
	 * rooftop precision.
	 */
	private final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json?latlng=%f,%f&result_type=street_address|postal_code&location_type=ROOFTOP";
	TextView mTxtTitle;
	TextView mTxtDetails;
	/**
	 * The type string drives both titles; for example "Pickup" gives "Select pickup here" on
	 * screen and "PICKUP LOCATION" in the action bar.
	 */
	public static SearchMapFragment newInstance(String type) {
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		SearchMapFragment result = new SearchMapFragment();
		result.setArguments(bundle);
		return result;
	}
	
	String mType;
	String previouscallTAG = null;
	/**
	 * Null while a lookup is pending or after one found nothing or failed to parse; onClick opens
	 * the address screen only when it is set.
	 */
	GoogleDetails.GoogleAddress mShownAddress = null;
	
	/**
	 * One listener serves every lookup, and only the first result is shown. If parsing throws, the
	 * wait is hidden, the text tells that no address was found and mShownAddress stays null.
	 */
	DefaultListener<GoogleDetails> mSearchListener = new DefaultListener<GoogleDetails>("GoogleAPI") {
        @Override
        public void onSuccess(retrofit.client.Response response, retrofit.client.Response raw) {
            super.onSuccess(response, raw);
            try {
                GoogleDetails details = Converter.toGoogleDetails(response);
                mIsRequesting = false;
                Log.d("xxx", "Got response "+details.results.size());
            	if (details.results.size()>0) {
            		GoogleDetails.GoogleAddress address = details.results.get(0);

            		mShownAddress = address;
            		
            		mTxtDetails.setText(address.formatted_address);
            	} else {
            		mTxtDetails.setText("Unable to find your address");
            	}
            	
            	hideWait();
            } catch (Exception e) {
            	mIsRequesting = false;
            	mTxtDetails.setText("Unable to find your address");
            	hideWait();
            }
        }

        @Override
        public void onFailure(RetrofitError error) {
            super.onFailure(error);
            mIsRequesting = false;
            showErrorAlert(error);
            hideWait();
        }
    };
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsRequesting = false;
		// Arguments come from newInstance, and mType must be set before onCreateView and
		// showActionBar call toLowerCase and toUpperCase on it.
		mType = getArguments().getString("type");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_searchmap, container, false);
		
		view.findViewById(R.id.linear_main).setOnClickListener(this);
		
		mTxtTitle = (TextView) view.findViewById(R.id.txt_title);
		mTxtDetails = (TextView) view.findViewById(R.id.txt_details);

		mMapView = (MapView) view.findViewById(R.id.map);
        try
        {
        	// MapView needs the host's lifecycle forwarded to it, starting with onCreate, before
        	// getMapAsync delivers the map.
        	mMapView.onCreate(savedInstanceState);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

        mMapView.getMapAsync(this);
		
		mTxtTitle.setText("Select " + mType.toLowerCase() +" here");
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try
        {
			// Lets the MapView store its own state in the same bundle the fragment saves.
			mMapView.onSaveInstanceState(outState);
        }
        catch (Exception e) {
        	
        }
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Holds the camera saved when an address is picked, so a later onMapReady returns to that view
	 * instead of the default one.
	 */
	CameraPosition mCameraPosition = null;

	@Override
	public void onMapReady(GoogleMap map) {
		// Each time the map becomes ready without a saved view, the next my-location fix animates
		// the camera once to zoom 12.
		mFirstMyLocation = mCameraPosition != null;
		try {
            if (mCameraPosition!=null)
            {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(mCameraPosition.target, mCameraPosition.zoom));
            }
            else
            {
                // With no saved view, the map starts at a fixed point at zoom 5 until the first
                // location fix moves it.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-6.175,106.8283), 5));
            }
        } catch (Exception e) {
        	
        }
		mGoogleMap = map;
		map.setMyLocationEnabled(true);
		map.setOnCameraChangeListener(new OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cam) {
				Log.d("xxx", "camera change" + cam.target.latitude + " , " + cam.target.longitude );
				LatLng loc = cam.target;
				if (loc != null) {
					// Drop the pending lookup before starting a new one
					if (previouscallTAG != null) {
	                    CancelableCallback.cancel(previouscallTAG);
						previouscallTAG = null;
					} 
					mShownAddress = null;
					mTxtDetails.setText("Searching...");
					mIsRequesting = true;

					JSONObject params = new JSONObject();
                    try {
                        // Locale.US keeps a dot as the decimal mark, and %f prints six decimals,
                        // so a latitude of -6.175 becomes -6.175000.
                        params.put("url", String.format(Locale.US, GEOCODE_URL, (float)loc.latitude, (float)loc.longitude));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Every lookup uses the same tag, so the next camera change cancels whatever
                    // request is still open under it.
                    previouscallTAG = "GoogleAPI";
                    NetworkManager.getApi("GoogleAPI", null, params, GoogleDetails.class, mSearchListener);
				}
			}
		});
		map.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location loc) {
				if (!mFirstMyLocation) {
					mFirstMyLocation = true;
					mGoogleMap.animateCamera( CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 12.0f) );
				}
			}
		});
	}
	
	@Override
    public void onResume() {
        super.onResume();
        try
        {
            mMapView.onResume();
        } catch (Exception e) { }
    }
	
	@Override
    public void onPause() {
        super.onPause();
        try
        {
            mMapView.onPause();
        } catch (Exception e) { }
    }
	
	@Override
    public void onDestroy() {
		try
        {
			mMapView.onDestroy();
        } catch (Exception e) { }
        super.onDestroy();
    }
	
	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText(mType.toUpperCase() + " LOCATION");
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.linear_main:
            if (mShownAddress != null) {
                mCameraPosition = mGoogleMap.getCameraPosition();
                AddressSelectFragment f = AddressSelectFragment.newInstance(mType, mShownAddress, false);
                ((DefaultActivity)getActivity()).showFragment(f, true);
            }
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from AddressSelectFragment is handed on, with the same code and data,
		// and then the back stack is popped to remove this map.
		if (requestCode == AddressSelectFragment.REQUEST_CODE_SET_ADDRESS && resultCode == Activity.RESULT_OK) {
			setResult(requestCode, resultCode, data);
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
