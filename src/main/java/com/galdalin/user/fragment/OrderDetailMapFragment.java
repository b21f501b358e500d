/*
 * Shows a tracking map for one order, with pickup and drop-off pins, a car marker when the
 * driver's position is known, road routes between them, and a driver card with name, photo, rating
 * and call and SMS buttons. onCreate requests the order detail once. onResume starts a handler
 * loop that fetches the driver route and reschedules itself every 30 seconds while the fragment is
 * showing, and onPause stops it. Both replies are kept in fields, and whichever of onMapReady, the
 * detail reply or the route reply comes last triggers updateMap. Route lines and the ETA bubble
 * arrive later through RoutingCallbackObj.
 */
package com.galdalin.user.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.model.GetOrderDriverRouteResponse;
import com.galdalin.user.model.GetUserOrderDetailResponse;
import com.galdalin.user.model.GetUserOrderListResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.galdalin.user.util.map.Route;
import com.galdalin.user.util.map.RoutingWithCallback;
import com.galdalin.user.view.RoundedImageView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderDetailMapFragment extends DefaultFragment implements
		Handler.Callback, View.OnClickListener, OnMapReadyCallback {

	/**
	 * The order travels as JSON in the arguments bundle so it survives re-creation of the
	 * fragment; onCreate parses it back under the same "order" key.
	 */
	public static final OrderDetailMapFragment newInstance(
			GetUserOrderListResponse.UserOrder order) {
		OrderDetailMapFragment f = new OrderDetailMapFragment();
		Bundle args = new Bundle();
		args.putString("order", new Gson().toJson(order));
		f.setArguments(args);
		return f;
	}

	/**
	 * Set from the detail response's status. While true, the driver card is hidden and no car
	 * marker or driver leg is drawn.
	 */
	private boolean mIsDelivered = false;

	GetUserOrderListResponse.UserOrder mOrder;
	GoogleMap mGoogleMap;
	MapView mMapView;
	View mLinearDriver;

	TextView mTxtDriverName;
	RoundedImageView mImgDriver;
	String mDriverPhoneNumber;

	View[] mRating;

	View mBtnRight, mBtnRefresh, mBtnProgress, mBtnShare;

	RoutingWithCallback mRoutingAsync;

	public Handler mHandler = new Handler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mOrder = new Gson().fromJson(args.getString("order"),
				GetUserOrderListResponse.UserOrder.class);

		try {
			JSONObject param = new JSONObject();
			param.put("UserOrderGuID", mOrder.OrderGuId);
			NetworkManager.getApi("GetUserOrderDetail",
					param, GetUserOrderDetailResponse.class,
					new DefaultListener<GetUserOrderDetailResponse>() {
						public void onSuccess(Response response,
								Response raw) {
							super.onSuccess(response, raw);
							try {
								GetUserOrderDetailResponse detailResponse = Converter
										.toGetUserOrderDetail(response);
								// The converter returns a wrapper whose GetUserOrderDetail field
								// holds the real payload, so that payload is unwrapped before it
								// is stored.
								detailResponse = detailResponse.GetUserOrderDetail;
								mOrderDetailResponse = detailResponse;

								try {
									mIsDelivered = "DELIVERED"
											.equalsIgnoreCase(mOrderDetailResponse.CurrentOrderStatus);
								} catch (Exception exx) {

								}

								// updateMap needs both responses, so if the route reply came first
								// it was waiting for this one.
								if (mGetRouteResponse != null) {
									updateMap();
								}
								updateUI();
							} catch (Exception ex) {
							}
						}

						@Override
						public void onFailure(RetrofitError error) {
							super.onFailure(error);
							showErrorAlert(error);
						}
					});

		} catch (Exception ex) {
		}

	}

	/**
	 * Runs one poll of the driver route. Success and failure both schedule the next poll 30 s
	 * later while the fragment is showing, so a failed request does not end the loop; onPause
	 * removes the pending message.
	 */
	private void getOrderDriverRoute() {

		try {
			JSONObject param = new JSONObject();
			param.put("UserOrderGuID", mOrder.OrderGuId);
			NetworkManager.getApi("GetOrderDriverRoute",
					param, GetOrderDriverRouteResponse.class,
					new DefaultListener<GetOrderDriverRouteResponse>() {
						public void onSuccess(Response response,
								Response raw) {
							super.onSuccess(response, raw);
							try {
								GetOrderDriverRouteResponse routeResponse = Converter
										.toGetOrderDriverRoute(response);
								routeResponse = routeResponse.GetOrderDriverRoute;
								mGetRouteResponse = routeResponse;
								// Mirrors the check in the detail callback, because updateMap
								// reads CurrentOrderStatus from the detail response.
								if (mOrderDetailResponse != null) {
									updateMap();
								}
							} catch (Exception ex) {
							}

							if (isShowing()) {
								mHandler.sendEmptyMessageDelayed(
										HANDLER_UPDATE_DRIVER_ROUTE, 30000);
							}
						}

						@Override
						public void onFailure(RetrofitError error) {
							super.onFailure(error);

							if (isShowing()) {
								mHandler.sendEmptyMessageDelayed(
										HANDLER_UPDATE_DRIVER_ROUTE, 30000);
							}
						}
					});
		} catch (Exception ex) {

		}

	}

	/**
	 * Message code for the polling loop; handleMessage maps it to getOrderDriverRoute.
	 */
	public static final int HANDLER_UPDATE_DRIVER_ROUTE = 999;

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case HANDLER_UPDATE_DRIVER_ROUTE:
			getOrderDriverRoute();
			break;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(R.layout.fragment_order_detail_map,
					container, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		mBtnRight = view.findViewById(R.id.btn_right);
		// The refresh and progress button is detached here so that showActionBar can put it into
		// the action bar's right slot. A View may have only one parent, so it must be removed
		// first.
		try {
			((ViewManager) mBtnRight.getParent()).removeView(mBtnRight);
		} catch (Exception e) {

		}
		mBtnRefresh = mBtnRight.findViewById(R.id.btn_refresh);
		mBtnProgress = mBtnRight.findViewById(R.id.progressBar);
		mBtnRefresh.setOnClickListener(this);

		mMapView = (MapView) view.findViewById(R.id.map);
		// MapView needs its lifecycle calls forwarded by hand: this onCreate is matched by the
		// calls in onResume, onPause and onDestroyView.
		mMapView.onCreate(savedInstanceState);
		mMapView.getMapAsync(this);

		mTxtDriverName = (TextView) view.findViewById(R.id.txt_driver_name);
		mImgDriver = (RoundedImageView) view.findViewById(R.id.img_driver);
		mLinearDriver = view.findViewById(R.id.linear_driver);

		view.findViewById(R.id.btn_call).setOnClickListener(this);
		view.findViewById(R.id.btn_sms).setOnClickListener(this);
		view.findViewById(R.id.btn_map_details).setOnClickListener(this);

		mRating = new View[] { view.findViewById(R.id.img_rate1),
				view.findViewById(R.id.img_rate2),
				view.findViewById(R.id.img_rate3),
				view.findViewById(R.id.img_rate4),
				view.findViewById(R.id.img_rate5), };

		mBtnShare = view.findViewById(R.id.btn_orderdetail_share);
		mBtnShare.setOnClickListener(this);

		// Covers the case where the detail response arrived before the views were inflated.
		updateUI();

		return view;
	}

	private void showWaitBar() {
		try {
			mBtnRefresh.setVisibility(View.GONE);
			mBtnProgress.setVisibility(View.VISIBLE);
		} catch (Exception e) {

		}
	}

	private void hideWaitBar() {
		try {
			mBtnRefresh.setVisibility(View.VISIBLE);
			mBtnProgress.setVisibility(View.GONE);
		} catch (Exception e) {

		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		
		try {
			// Restores the camera saved in onPause when the view is re-created; otherwise it
			// starts at a fixed point at zoom 5. updateMap later animates to the route bounds.
			if (mLatestCameraPosition != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						mLatestCameraPosition.target,
						mLatestCameraPosition.zoom));
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						-6.175, 106.8283), 5));
			}
		} catch (Exception e) {
			
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					-6.175, 106.8283), 5));
		}

		mGoogleMap = map;

		updateMap();
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			mMapView.onResume();
		} catch (Exception e) {

		}

		// Removing first stops a second polling chain from starting when the fragment resumes; the
		// 100 ms delay makes the first poll almost immediate.
		mHandler.removeMessages(HANDLER_UPDATE_DRIVER_ROUTE);
		mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_DRIVER_ROUTE, 100);
	}

	CameraPosition mLatestCameraPosition;

	@Override
	public void onPause() {
		super.onPause();

		try {
			// Saved so onMapReady can restore the view after the MapView is re-created. It throws,
			// and is ignored, if the map was never ready.
			mLatestCameraPosition = mGoogleMap.getCameraPosition();
		} catch (Exception e) {

		}

		try {
			mMapView.onPause();
		} catch (Exception e) {

		}

		mHandler.removeMessages(HANDLER_UPDATE_DRIVER_ROUTE);
	}

	@Override
	public void onDestroyView() {
		try {
			mMapView.onDestroy();
		} catch (Exception e) {

		}
		super.onDestroyView();
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText("TRACK ORDER");

		if (mBtnRight != null) {
			try {
				((ViewManager) mBtnRight.getParent()).removeView(mBtnRight);
			} catch (Exception e) {

			}
			// Moves the shared refresh button into the action bar container, removing it from any
			// earlier parent first.
			right.addView(mBtnRight);
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// Call and SMS use mDriverPhoneNumber, which updateUI sets only while the driver card is
		// shown. Refresh redraws from the cached route response without making a new request.
		switch (v.getId()) {
		case R.id.btn_call:
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + mDriverPhoneNumber));
			startActivity(intent);
			break;

		case R.id.btn_sms:
			Intent intentsms = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:" + mDriverPhoneNumber));
			intentsms.putExtra("compose_mode", true);
			startActivity(intentsms);
			break;

		case R.id.btn_orderdetail_share:
			((DefaultActivity) getActivity()).showFragment(
					new ShareFragment(), true);
			break;

		case R.id.btn_refresh:
			updateMap();
			break;

		case R.id.btn_map_details:
			((DefaultActivity) getActivity()).showFragment(
					OrderDetailFragment.newInstance(mOrder),
					true);
			break;
		}
	}

	GetUserOrderDetailResponse mOrderDetailResponse;
	GetOrderDriverRouteResponse mGetRouteResponse;

	private void updateUI() {
		// Returns early until both the views and the detail response exist, which is why it is
		// called from onCreateView and from the detail callback.
		if (mTxtDriverName == null || mOrderDetailResponse == null)
			return;

		try {
			// The driver is read from index 1 of the detail list. A missing entry or field throws,
			// and the card is left unchanged.
			GetUserOrderDetailResponse.UserOrderDetail driver = mOrderDetailResponse.Data.GetUserOrderDetail
					.get(1);

			mImgDriver.setImageUrl(driver.PictureUrl, VolleyImageCacheManager
					.getInstance().getImageLoader());

			// The card is shown only while the order is undelivered and the driver entry has a
			// StatusTime. The phone number is the country code joined to the local number.
			if (!mIsDelivered && driver.StatusTime != null) {
				mTxtDriverName.setText(driver.Name);

				mLinearDriver.setVisibility(View.VISIBLE);
				mDriverPhoneNumber = driver.CountryCode + driver.PhoneNo;

				// A rating of 0 is shown as 4 stars. Star i is selected while i is below rating, so
				// rating = 3 lights the first three.
				int rating = driver.getDriverRating();
				if (rating == 0)
					rating = 4;
				for (int i = 0; i < 5; i++) {
					mRating[i].setSelected(i < rating);
				}
			} else {
				mLinearDriver.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Handles one computed route. It draws the route as a 6-px polyline in mColor and, when
	 * updateMarker is set, writes the ETA into the driver marker's info window under mTitle. The
	 * title constructor always updates the marker; the boolean constructor is used for legs that
	 * only draw a line.
	 */
	class RoutingCallbackObj implements RoutingWithCallback.RoutingCallback {

		int mColor = 0;
		boolean updateMarker;
		String mTitle;

		public RoutingCallbackObj(String title, int color) {
			mColor = color;
			updateMarker = true;
			mTitle = title;
		}

		public RoutingCallbackObj(boolean update, int color) {
			mColor = color;
			updateMarker = update;
			mTitle = "";
		}

		public void onResult(RoutingWithCallback routing, Route result) {
			if (result == null) {
				Log.e("Routing", "No result was returned.");
			} else {

				PolylineOptions options = new PolylineOptions().color(mColor)
						.width(6);
				for (LatLng latLng : result.getPoints()) {
					options.add(latLng);
				}
				// Only logged: a route of two or fewer points is still drawn.
				if (result.getPoints().size() <= 2) {
					Log.e("Routing",
							"No driving route found between source and destination.");
				}
				mGoogleMap.addPolyline(options);

				if (updateMarker) {

					// Converts seconds to the largest unit with integer division. For example, 45
					// gives "45 seconds", 300 gives "5 mins", and 7500 becomes 125 min and then "2
					// hours". Exactly 60 stays "60 seconds" because each test is strictly greater
					// than 60.
					int d = result.duration;
					String text;
					if (d == 0)
						text = "in a few minutes";
					else {
						text = d + " second";
						if (d > 60) {
							d = d / 60;

							text = d + " min";
							if (d > 60) {
								d = d / 60;
								text = d + " hour";
							}
						}
						if (d > 1) {
							text += "s";
						}
					}

					// updateMarker is true only for routes that start at the driver, and updateMap
					// creates mToMarker as the driver marker before requesting those routes.
					mToMarker.setSnippet(text);
					mToMarker.setTitle(mTitle);
					mToMarker.showInfoWindow();

				}
			}

			// Hides the spinner that updateMap showed; when two routes are in flight, the first to
			// return hides it.
			hideWaitBar();
		}
	}

	Marker mToMarker;

	private void updateMap() {
		// The spinner is hidden by RoutingCallbackObj when a route returns, not by this method.
		showWaitBar();

		try {
			if (mGoogleMap != null && mGetRouteResponse != null
					&& mGetRouteResponse.Data != null
					&& mGetRouteResponse.Data.GetOrderDriverRoute != null) {

				// Uses the custom bubble only for the marker whose title matches the driver
				// marker's. Returning null for any other marker falls back to the default info
				// window.
				mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

					public View getInfoWindow(Marker m) {
						View v = null;
						// Getting view from the layout file

						if (m != null && mToMarker != null
								&& m.getTitle().compareTo(
										mToMarker.getTitle()) == 0) {

							v = (LayoutInflater.from(getActivity()).inflate(
									R.layout.map_bubble, null));
							TextView tv = (TextView) v.findViewById(R.id.text);
							tv.setText(m.getSnippet());

							tv = (TextView) v.findViewById(R.id.title);
							tv.setText(m.getTitle());

						}
						// Returning the view containing InfoWindow contents
						return v;

					}

					public View getInfoContents(Marker m) {
						return null;
					}
				});

				// Removes all markers and lines from the previous draw, so each poll rebuilds the
				// map from scratch.
				mGoogleMap.clear();

				GetOrderDriverRouteResponse.DriverRoute route = mGetRouteResponse.Data.GetOrderDriverRoute;
				LatLng pickup = new LatLng(route.PickupLatitude, route.PickupLongitude);
				LatLng dropoff = new LatLng(route.DropoffLatitude,
						route.DropoffLongitude);
				LatLng driver = null;

				mGoogleMap
						.addMarker(new MarkerOptions()
								.title("Pickup")
								.position(pickup)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.galdalin_ic_pin_fr_assets)));

				mGoogleMap
						.addMarker(new MarkerOptions()
								.title("Drop Off")
								.position(dropoff)
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.galdalin_ic_pin_to_assets)));

				// A latitude or longitude of exactly 0 is treated as no known position.
				if (!mIsDelivered
						&& (route.CurrentLocationLatitude != 0 && route.CurrentLocationLongitude != 0)) {
					driver = new LatLng(route.CurrentLocationLatitude,
							route.CurrentLocationLongitude);
					mToMarker = mGoogleMap
							.addMarker(new MarkerOptions()
									.title("Driver")
									.position(driver)
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.galdalin_ic_car_assets)));
				}

				// Chooses the legs to route. With no driver position, only pickup to drop-off is
				// routed. With status IN-TRANSIT, driver to drop-off is routed as "Delivery in".
				// For any other status, driver to pickup is routed as "Pickup in", plus a
				// line-only pickup to drop-off leg.
				if (driver == null) {
					mRoutingAsync = new RoutingWithCallback(
							getActivity(), false, new RoutingCallbackObj(false,
									BookNowFragment.mPurpleColor));
					mRoutingAsync.execute(new LatLng[] { pickup, dropoff });
				} else if ("IN-TRANSIT"
						.equalsIgnoreCase(mOrderDetailResponse.CurrentOrderStatus)) {
					RoutingWithCallback routing = new RoutingWithCallback(
							getActivity(), false, new RoutingCallbackObj(
									"Delivery in", BookNowFragment.mPurpleColor));
					routing.execute(new LatLng[] { driver, dropoff });
				} else {
					RoutingWithCallback routing = new RoutingWithCallback(
							getActivity(), false, new RoutingCallbackObj(
									"Pickup in", BookNowFragment.mPurpleColor));
					routing.execute(new LatLng[] { driver, pickup });

					RoutingWithCallback routing2 = new RoutingWithCallback(
							getActivity(), false, new RoutingCallbackObj(false,
									BookNowFragment.mPurpleColor));
					routing2.execute(new LatLng[] { pickup, dropoff });
				}

				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(pickup);
				builder.include(dropoff);

				if (driver != null) {
					builder.include(driver);
				}

				LatLngBounds bounds = builder.build();
				// Converts an 80 dp padding to pixels so the markers stay clear of the screen
				// edges on any density.
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
						(int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 80,
								getActivity().getResources()
										.getDisplayMetrics()));
				mGoogleMap.animateCamera(cu);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
