/*
 * Shows a delivery order's summary before booking and then places the order. It builds
 * mBookingData in one of two ways: from JSON arguments for a new or restored booking, or, when
 * re-booking a past order, from a GetUserOrderDetail request. It fills the views with addresses,
 * package, payment and pickup time, and fetches a driving distance followed by a price estimate.
 * Pressing proceed saves the booking to private preferences and, if the phone is not yet verified,
 * goes through phone verification first. Booking then runs a fixed chain, each step starting the
 * next on success: checkGoogleDistance, then uploadPhoto, then submitPreOrder. The wait dialog's
 * result, gated by mIsSuccess, opens the tracking screen.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.model.UploadResult;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.dialog.DateTimePickerDialog;
import com.galdalin.user.dialog.WaitBookingDialog;
import com.galdalin.user.galdalinApplication;
import com.galdalin.user.model.BookingData;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.EstimatedPrice;
import com.galdalin.user.model.GetUserOrderDetailResponse;
import com.galdalin.user.model.GetUserOrderListResponse;
import com.galdalin.user.model.GoogleDistance;
import com.galdalin.user.model.ManageAddress2;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.model.UserOrderBookingResponse;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.model.ui.VehiclePromo;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * Navigation casts the host to DefaultActivity. The HomeActivity calls for location are wrapped in
 * try blocks, so on any other host location is skipped and submitPreOrder sends 0 for both
 * coordinates.
 */
@SuppressWarnings("deprecation")
public class DeliveryOrderFragment extends DefaultFragment implements View.OnClickListener {

	/**
	 * Key in the default shared preferences that onClick reads to decide whether the server is
	 * asked to send an SMS code. When the key is absent it reads as true.
	 */
	public static String ORDER_FIRST_TIME_KEY = "order_first_time";
	/**
	 * The booking being edited. It stays null in re-booking mode until the detail request
	 * succeeds, which is why updateUI and onCreateView check for null before using it.
	 */
	BookingData mBookingData;
	/**
	 * Non-null only for an instance made from a history order. That turns on re-booking mode:
	 * remote photo display in updateUI and the original order's UserOrderGuid in the booking
	 * request.
	 */
	GetUserOrderListResponse.UserOrder mUserOrder;
	EditText mTxtMessage;
	TextView mTxtPickupType;
	TextView mTxtPaymentType;
	TextView mTxtPickupTime, mTxtPackageInfo, mTxtDistance, mTxtDistanceSuffix;
	TextView mTxtInsurance, mTxtHelper;
	NetworkImageView mPackageImageView;
	ImageView mPackageImageView2;

	/**
	 * For a new booking this holds a local path with a "file:" prefix, which onCreateView strips
	 * before decoding. When re-booking it holds the old order's PackagePhoto value, which updateUI
	 * loads only if it starts with "http".
	 */
	String mCurrentPhotoPath;
	/**
	 * The decoded local package photo. uploadPhoto uploads only when this is non-null, so
	 * re-bookings, restored instances and failed decodes submit without uploading.
	 */
	Bitmap mUserBitmap;

	/**
	 * Private preference file holding mBookingData as JSON under ORDER_DETAIL_DATA.
	 * saveCurrentState writes it when proceed is pressed, and submitPreOrder clears the whole
	 * file.
	 */
	public static final String PREFERENCE_NAME = "com.galdalin.user.deliveryOrder";
	public static final String ORDER_DETAIL_DATA = "orderDetail";

	/**
	 * Request code that the WaitBookingDialog reports its result under; onActivityResult handles
	 * it.
	 */
	public static final int REQUEST_WAIT_DIALOG = 4609;
	/**
	 * True when the package size index is 0 or 3. It makes both distance lookups also avoid tolls
	 * and highways, not just ferries.
	 */
	private boolean isBike = false;

	/**
	 * Arguments for a new booking: the booking data as JSON plus the photo path. There is no
	 * state_saved flag, so onCreate does not open the verification screen.
	 */
	public static final DeliveryOrderFragment newInstance(BookingData bookingData, String imagePath) {
		DeliveryOrderFragment f = new DeliveryOrderFragment();
		Bundle b = new Bundle();
		b.putString("bookingData", new Gson().toJson(bookingData));
		b.putString("packageImage", imagePath);
		f.setArguments(b);
		return f;
	}

	/**
	 * Used to restore the fragment from a saved state. The verification screen is shown again when the
	 * fragment is created.
	 */
	public static final DeliveryOrderFragment newInstance(BookingData bookingData) {
		DeliveryOrderFragment f = new DeliveryOrderFragment();
		Bundle b = new Bundle();
		Log.d("delivery order", "data" + bookingData.toString());
		b.putString("bookingData", new Gson().toJson(bookingData));
		b.putBoolean("state_saved", true);
		f.setArguments(b);
		return f;
	}

	/**
	 * Only the history order goes into the arguments. onCreate finds it and fetches the order
	 * details instead of reading bookingData.
	 */
	public static final DeliveryOrderFragment newInstance(GetUserOrderListResponse.UserOrder userOrder) {
		DeliveryOrderFragment f = new DeliveryOrderFragment();
		Bundle b = new Bundle();
		b.putString("userOrder", new Gson().toJson(userOrder));
		f.setArguments(b);
		return f;
	}

	/**
	 * Display format for the pickup time: hour and minute, then abbreviated month, day and year,
	 * in the default locale.
	 */
	SimpleDateFormat mDateFormatter = new SimpleDateFormat("HH:mm MMM dd, yyyy");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();
		try {
			// Gson returns null for a null string, so a new-booking bundle leaves mUserOrder null
			// and the else branch runs.
			mUserOrder = new Gson().fromJson(b.getString("userOrder"),
					GetUserOrderListResponse.UserOrder.class);
		} catch (Exception e) {

		}
		if (mUserOrder != null) {
			try {
				JSONObject param = new JSONObject();
				param.put("UserOrderGuID", mUserOrder.OrderGuId);
				// Every outcome of this request, whether valid, invalid, an exception or a
				// failure, calls hideWait.
				showWait();
				/**
				 * If this is re-booking from History. Call api to get data depend on the selected order.
				 */
				NetworkManager.getApi("GetUserOrderDetail", param, GetUserOrderDetailResponse.class,
						new DefaultListener<GetUserOrderDetailResponse>() {
							@Override
							public void onSuccess(retrofit.client.Response response, retrofit.client.Response raw) {
								super.onSuccess(response, raw);
								try {
									GetUserOrderDetailResponse r = Converter.toGetUserOrderDetail(response);
									// The converted response wraps the payload in a field of the
									// same name, so the inner object is taken before isValid is
									// checked.
									r = r.GetUserOrderDetail;
									if (r.isValid()) {
										// Detail entries are read at positions 0, 2 and 4: the
										// order fields, then the pickup, then the dropoff. With
										// fewer than five entries, get throws and the catch below
										// only hides the wait indicator.
										GetUserOrderDetailResponse.UserOrderDetail u = r.Data.GetUserOrderDetail.get(0);
										/**
										 * Restore
										 */
										mBookingData = new BookingData();
										// The old pickup time is not reused. The new one is set an
										// hour ahead (3,600,000 ms), so a Later pickup starts in
										// the future.
										mBookingData.mPickupTime = new Long(System.currentTimeMillis() + 3600000L);
										// Text flags are compared case-insensitively. Any other
										// value, including null, gives false.
										mBookingData.mPickupNow = "Now".equalsIgnoreCase(u.PickupType);
										mBookingData.mInsurance = "True".equalsIgnoreCase(u.IncludeInsurance);
										mBookingData.mInsuranceValue = u.TotalValue;
										mBookingData.mPackageInfo = new BookingData.PackageInfo();
										mBookingData.mPackageInfo.mQuantity = u.PackageQuantity;
										mBookingData.mPackageInfo.mMessage = u.PackageDetails;
										// The casts drop any fractional part, so a volume of 2.7
										// is stored as 2.
										mBookingData.mPackageInfo.mVolume = (int)u.PackageVolume;
										mBookingData.mPackageInfo.mWeight = (int)u.PackageWeight;
										mBookingData.mUserMessage = u.RecipientMessage;
										mBookingData.mPaymentType = u.PaymentType;
										mBookingData.mUseHelper = "True".equalsIgnoreCase(u.UseExtraHelper);
										mBookingData.mDistanceValue = (int)u.Distance;
										mBookingData.mDurationValue = u.ETADelivery;
										// The package size text is matched against the vehicle
										// package list. The matching index gives mSize and the
										// bike flag, and if several entries match, the last one
										// wins. With no match, mSize keeps the new PackageInfo's
										// value and isBike stays false.
										List<VehiclePromo> list = VehiclePackage.getInstance().getData();
										int len = list.size();
										for (int k = 0; k < len; k++) {
											if (u.PackageSize.equalsIgnoreCase(list.get(k).getText())) {
												mBookingData.mPackageInfo.mSize = list.get(k).getPackageSize();
												isBike = k == 0 || k == 3;
											}
										}
										mCurrentPhotoPath = u.PackagePhoto;
										u = r.Data.GetUserOrderDetail.get(2);
										mBookingData.mPickupAddress = new ManageAddress2();
										mBookingData.mPickupAddress.AddressGUId = u.AddressGUID;
										mBookingData.mPickupAddress.Address1 = u.Address1;
										mBookingData.mPickupAddress.Address2 = u.Address2;
										mBookingData.mPickupAddress.Email = u.Email;
										mBookingData.mPickupAddress.FirstName = u.Name;
										// Detail entries carry a single name. LastName is set
										// empty so that updateUI's "first last" join does not
										// print "null".
										mBookingData.mPickupAddress.LastName = "";
										mBookingData.mPickupAddress.Latitude = u.Latitude;
										mBookingData.mPickupAddress.Longitude = u.Longitude;
										u = r.Data.GetUserOrderDetail.get(4);
										mBookingData.mDropoffAddress = new ManageAddress2();
										mBookingData.mDropoffAddress.AddressGUId = u.AddressGUID;
										mBookingData.mDropoffAddress.Address1 = u.Address1;
										mBookingData.mDropoffAddress.Address2 = u.Address2;
										mBookingData.mDropoffAddress.Email = u.Email;
										mBookingData.mDropoffAddress.FirstName = u.Name;
										mBookingData.mDropoffAddress.LastName = "";
										mBookingData.mDropoffAddress.Latitude = u.Latitude;
										mBookingData.mDropoffAddress.Longitude = u.Longitude;
										/**
										 * Update UI
										 */
										updateUI(getView());
										/**
										 * Call API again to check current distance
										 */
										checkEstimatePrice(mBookingData.mPickupAddress, mBookingData.mDropoffAddress);
										hideWait();
									}
									else {
										showAlert(r.Message);
										hideWait();
									}
								} catch (Exception e) {
									hideWait();
								}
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
			// New or restored booking: the booking comes straight from the JSON arguments.
			mBookingData = new Gson().fromJson(b.getString("bookingData"), BookingData.class);
			try {
				mCurrentPhotoPath = b.getString("packageImage");
			} catch (Exception e) {
			}
			Log.d("xxx", " current photo path " + mCurrentPhotoPath);
			// Same bike rule as in re-booking mode: size index 0 or 3.
			isBike = mBookingData.mPackageInfo.mSize == 0 || mBookingData.mPackageInfo.mSize == 3;
			// This runs before the view exists, so the view updates inside it fail silently. The
			// results are kept in mDistanceResponse and mEstimateResponse, and onCreateView shows
			// them if they arrive first.
			checkEstimatePrice(mBookingData.mPickupAddress, mBookingData.mDropoffAddress);
			try {
				boolean stateSaved = b.getBoolean("state_saved");
				Log.i("Delivery order fragment", "state saved: " + stateSaved + "; booking data: " + mBookingData.toString());
				// When restored from saved state, the verification screen is pushed once this
				// fragment's own transaction is done, so that it replaces this fragment. Its result
				// comes back under request code 1041 and resumes the booking through proceed().
				if (stateSaved) {
					// Sign-in and profile are read from the local database as JSON. If the profile
					// is missing, reading PhoneNumber throws, the catch below logs it, and no
					// verification screen is pushed.
					SignInResponse.SignIn signInResponse = new Gson().fromJson(
							DbManager.getInstance().getDbKeyValue("user"), SignInResponse.SignIn.class);
					ViewProfileResponse.Profile profile = new Gson().fromJson(
							DbManager.getInstance().getDbKeyValue("profile"),
							ViewProfileResponse.Profile.class);
					final VerificationCodeFragment f = VerificationCodeFragment.newInstance(signInResponse, profile.PhoneNumber, profile.CountryCode, true);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							((DefaultActivity) getActivity()).showFragment("delivery_oder", f, true, false);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only a HomeActivity host has this method. The cast failure on any other host is
		// swallowed.
		try {
			((HomeActivity)getActivity()).listeningForLocation();
		} catch (Exception e) {

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_deliveryorder, container, false);
		v.findViewById(R.id.btn_proceed).setOnClickListener(this);
		v.findViewById(R.id.linear_pickup).setOnClickListener(this);
		v.findViewById(R.id.linear_dropoff).setOnClickListener(this);
		mTxtEstimate = (TextView) v.findViewById(R.id.txt_estimate);
		mProgressEstimate = v.findViewById(R.id.progress_estimate);
		mPackageImageView = (NetworkImageView) v.findViewById(R.id.img_package);
		mPackageImageView2 = (ImageView) v.findViewById(R.id.img_package2);
		mTxtMessage = (EditText) v.findViewById(R.id.txt_message);
		mTxtPickupType = (TextView) v.findViewById(R.id.txt_pickup_type);
		mTxtPickupTime = (TextView) v.findViewById(R.id.txt_pickup_time);
		mTxtPackageInfo = (TextView) v.findViewById(R.id.txt_package_info);
		mLinearDistance = v.findViewById(R.id.linear_distance);
		mTxtDistance = (TextView) v.findViewById(R.id.txt_distance);
		mTxtDistanceSuffix = (TextView) v.findViewById(R.id.txt_distance_suffix);
		mTxtInsurance = (TextView) v.findViewById(R.id.txt_insurance);
		mTxtHelper = (TextView) v.findViewById(R.id.txt_helper);
		mTxtPaymentType = (TextView) v.findViewById(R.id.txt_payment_type);
		if (mUserOrder != null) {
			if (mBookingData != null) {
				updateUI(v);
			}
		} else {
			try {
				// Strips the "file:" prefix, so "file:/a/b.jpg" becomes "/a/b.jpg". If the path is
				// null, as for a restored instance, the exception leaves mUserBitmap null and the
				// order is later submitted without an upload.
				mUserBitmap = EmailSignupFragment.getBitmap(mCurrentPhotoPath.substring("file:".length()));
				mPackageImageView2.setImageBitmap(mUserBitmap);
			} catch (Exception e) {

			}
			updateUI(v);
		}
		try {
			// A distance lookup that finished before this view existed stored its result but could
			// not display it, so the display is done here.
			if (mDistanceResponse != null) {
				int distance = mDistanceResponse.rows.get(0).elements.get(0).distance.value;
				// Under 1000 m the distance is shown in metres. Otherwise it is whole kilometres
				// by integer division, so 2750 m shows as "2" km.
				if (distance < 1000) {
					mTxtDistance.setText("" + distance);
					mTxtDistanceSuffix.setText("m");
				}
				else {
					mTxtDistance.setText("" + distance / 1000);
					mTxtDistanceSuffix.setText("km");
				}
				mLinearDistance.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {

		}
		try {
			// Until a valid price estimate is cached there is nothing more to fill in.
			if (mEstimateResponse == null) {
				return v;
			}
		} catch (Exception e) {
			return v;
		}
		try {
			mTxtEstimate.setText(ProfileFragment.formatCurrency(mEstimateResponse.Minimum) + " - "
					+ ProfileFragment.formatCurrency(mEstimateResponse.Maximum));
		} catch (Exception e) {

		}
		// Only the label text is set here. Whether the insurance and helper labels are visible
		// depends on the booking flags in updateUI.
		try {
			mTxtInsurance.setText("includes insurance");
		} catch (Exception e) {

		}
		try {
			mTxtHelper.setText("includes extra helper");
		} catch (Exception e) {

		}
		return v;
	}

	/**
	 * Row holding the distance. checkEstimatePrice hides it while a lookup runs and shows it once
	 * a distance is known.
	 */
	View mLinearDistance;

	/**
	 * Copies mBookingData into the views. Name and address rows are looked up in v, while the
	 * other fields use views bound in onCreateView, so it must run after onCreateView has bound
	 * them.
	 */
	private void updateUI(View v) {
		if ((mBookingData == null) || (v == null)) {
			return;
		}
		TextView tv = (TextView) v.findViewById(R.id.txt_pickup_name);
		tv.setText(mBookingData.mPickupAddress.FirstName + " " + mBookingData.mPickupAddress.LastName);
		tv = (TextView) v.findViewById(R.id.txt_pickup_address);
		tv.setText(mBookingData.mPickupAddress.Address1 + ", " + mBookingData.mPickupAddress.Address2);
		tv = (TextView) v.findViewById(R.id.txt_dropoff_name);
		tv.setText(mBookingData.mDropoffAddress.FirstName + " " + mBookingData.mDropoffAddress.LastName);
		tv = (TextView) v.findViewById(R.id.txt_dropoff_address);
		tv.setText(mBookingData.mDropoffAddress.Address1 + ", " + mBookingData.mDropoffAddress.Address2);
		/**
		 * If re-booking order from History tab
		 */
		if (mUserOrder != null) {
			if (mCurrentPhotoPath != null) {
				// Only a remote photo is loaded, through the shared Volley image loader. A
				// non-http value is ignored here.
				if (mCurrentPhotoPath.startsWith("http")) {
					mPackageImageView.setImageUrl(mCurrentPhotoPath, VolleyImageCacheManager.getInstance()
							.getImageLoader());
				}
			}
		}
		try {
			if (mBookingData.mUserMessage != null) {
				if (mBookingData.mUserMessage.length() > 0) {
					mTxtMessage.setText(mBookingData.mUserMessage);
				}
			}
		} catch (Exception e) {
		}
		// For Now the time is blank and the time row gets no click listener. For Later the
		// formatted time is shown and tapping the row opens the date-time picker.
		if (mBookingData.mPickupNow) {
			mTxtPickupType.setText("Pickup Now");
			mTxtPickupTime.setText("");
		}
		else {
			mTxtPickupType.setText("Pickup Later");
			try {
				Date d = new Date(mBookingData.mPickupTime);
				mTxtPickupTime.setText(mDateFormatter.format(d));
			} catch (Exception e) {

			}
			v.findViewById(R.id.linear_pickup_time).setOnClickListener(this);
		}
		// Payment codes COD and Wallet get friendly labels. Any other type is shown as it is.
		if (mBookingData.mPaymentType.equalsIgnoreCase("COD")) {
			mTxtPaymentType.setText("Pay with Cash");
		}
		else if (mBookingData.mPaymentType.equalsIgnoreCase("Wallet")) {
			mTxtPaymentType.setText("Pay with Promo Balance");
		} else {
			mTxtPaymentType.setText(mBookingData.mPaymentType);
		}
		try {
			// Builds text such as "<size text> - 2 items - 15 KG". A quantity of 1 gives "1 item".
			// Bike sizes (index 0 or 3) show weight in KG; all others show volume in CBM.
			StringBuffer sb = new StringBuffer();
			// If the size text cannot be looked up, the summary simply starts with the quantity.
			try {
				int idx = mBookingData.mPackageInfo.mSize;
				sb.append(VehiclePackage.getInstance().getTextFromIndex(idx));
				sb.append(" - ");

			} catch (Exception e) {

			}
			sb.append(mBookingData.mPackageInfo.mQuantity + " item");
			if (mBookingData.mPackageInfo.mQuantity > 1) {
				sb.append("s");
			}
			sb.append(" - ");
			if (mBookingData.mPackageInfo.mSize == 0 || mBookingData.mPackageInfo.mSize == 3) {
				sb.append(mBookingData.mPackageInfo.mWeight + " KG");
			}
			else {
				sb.append(mBookingData.mPackageInfo.mVolume + " CBM");
			}
			mTxtPackageInfo.setText(sb.toString());
		} catch (Exception e) {
		}
		try {
			mTxtInsurance.setVisibility(mBookingData.mInsurance ? View.VISIBLE : View.GONE);
		} catch (Exception e) {

		}
		try {
			mTxtHelper.setVisibility(mBookingData.mUseHelper ? View.VISIBLE : View.GONE);
		} catch (Exception e) {

		}
	}

	TextView mTxtEstimate;
	View mProgressEstimate;

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Sets the action bar title for this fragment
	 */
	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout rightButton) {
		txtTitle.setText("DELIVERY ORDER");
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("xxx"," on activity result ");
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1001) {
			data.getStringExtra("token");
		}
		else if (requestCode == DateTimePickerDialog.REQUEST_CODE_DATE_UPDATE) {
			if (resultCode == Activity.RESULT_OK) {
				// The default of -1 and the positive check mean a result without a date leaves the
				// pickup time unchanged.
				long date = data.getLongExtra("date", -1);
				if (date > 0) {
					mBookingData.mPickupTime = date;
					try {
						Date d = new Date(mBookingData.mPickupTime);
						mTxtPickupTime.setText(mDateFormatter.format(d));
					} catch (Exception e) {

					}
				}
			}
		}
		else if (requestCode == AddressSelectFragment.REQUEST_CODE_SET_ADDRESS) {
			if (resultCode == Activity.RESULT_OK) {
				ManageAddress2 address = new Gson().fromJson(data.getStringExtra("address"), ManageAddress2.class);
				String type = data.getStringExtra("type");
				// The type says which end of the trip changed. Any other value changes neither
				// address, but the UI and the estimate are still refreshed.
				if (type.equalsIgnoreCase("Pickup")) {
					mBookingData.mPickupAddress = address;
				}
				else if (type.equalsIgnoreCase("DropOff")) {
					mBookingData.mDropoffAddress = address;
				}
				updateUI(getView());
				// Recomputed before the new lookup so the route rule matches the current package
				// size.
				isBike = mBookingData.mPackageInfo.mSize == 0 || mBookingData.mPackageInfo.mSize == 3;
				checkEstimatePrice(mBookingData.mPickupAddress, mBookingData.mDropoffAddress);
			}
		}
		else if (requestCode == REQUEST_WAIT_DIALOG) {
			try {
				// Only a valid UserOrderBooking response sets mIsSuccess. If the booking failed or
				// has not answered, the dialog's result is ignored and the user stays on this
				// screen.
				if (mIsSuccess) {
					if (resultCode == WaitBookingDialog.RESULT_CODE_SELECT_DRIVER) {
						// A positive count opens tracking for the returned order GUID. A count of
						// zero opens the default tracking screen.
						if (data.getIntExtra("count", 0) > 0) {
							((DefaultActivity) getActivity()).showFragment(TrackOrderFragment.newInstance(WaitBookingDialog.RESULT_CODE_SELECT_DRIVER, data.getStringExtra("UserOrderGuID")), false);
						} else {
							((DefaultActivity) getActivity()).showFragment(new TrackOrderFragment(), false);
						}
					} else if (resultCode == WaitBookingDialog.RESULT_CODE_SHARE) {
						((DefaultActivity) getActivity()).showFragment(TrackOrderFragment.newInstance(WaitBookingDialog.RESULT_CODE_SHARE), false);
					} else {
						((DefaultActivity) getActivity()).showFragment(new TrackOrderFragment(), false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        /**
         * When request from VerifyCode fragment
         */
        else if (requestCode == VerificationCodeFragment.REQUEST_CODE_VERIFY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Booking resumes only when the verification screen explicitly reports verified as
                // true.
                boolean verified = data.getBooleanExtra("verified", false);
                if (verified) {
					proceed();
                }
            }
        }
	}

	/**
	 * On click
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_proceed: {
			/**
			 * Get the stored sign in and profile data
			 */
			final SignInResponse.SignIn signIn = new Gson().fromJson(
					DbManager.getInstance().getDbKeyValue("user"), SignInResponse.SignIn.class);
			final ViewProfileResponse.Profile user = new Gson().fromJson(
					DbManager.getInstance().getDbKeyValue("profile"),
					ViewProfileResponse.Profile.class);

            // The booking JSON is saved before either path is taken, so it is in preferences while
            // verification is shown. submitPreOrder clears it when the order is sent.
            saveCurrentState();

            /**
             * If the phone is verified
             */
            if (signIn != null && (signIn.IsPhoneVerified != null) && signIn.IsPhoneVerified.toLowerCase().equalsIgnoreCase("true")) {
                proceed();
            }
            /**
             * If not -> request verification
             */
            else {
                /**
                 * Send the verification code via SMS when the flag is set
                 */
                final boolean sendSMS= PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).getBoolean(ORDER_FIRST_TIME_KEY, true);
                if (sendSMS) {
                    /**
                     * Save the status
                     */
                    PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).edit().putBoolean(ORDER_FIRST_TIME_KEY, true).commit();

                    // The code request carries the profile's phone and country code, the session
                    // key, and the SendSMS flag.
                    JSONObject param = new JSONObject();
                    try {
                        param.put("PhoneNumber", user.PhoneNumber);
                        param.put("LoginSessionKey", signIn.LoginSessionKey);
                        param.put("CountryCode", user.CountryCode);
                        param.put("SendSMS", sendSMS);
                    } catch (Exception e) {

                    }
                    showWait();
                    NetworkManager.getApi("SendMobileVerificationCode", param, DefaultResponse.class,
                            new DefaultListener<DefaultResponse>() {
                                @Override
                                public void onSuccess(retrofit.client.Response response, retrofit.client.Response raw) {
                                    super.onSuccess(response, raw);
                                    try {
                                        DefaultResponse r = Converter.toDefaultResponse(response);
                                        r = r.SendMobileVerificationCode;
                                        if (r.isValid()) {
                                            // The verification screen opens only after the server
                                            // reports the code was sent. On an invalid response
                                            // the message is shown and this screen stays.
                                            showAlert(r.Message);
                                            ((DefaultActivity)getActivity()).showFragment("delivery_oder", VerificationCodeFragment.newInstance(signIn, user.PhoneNumber, user.CountryCode,true), true, false);
                                        }
                                        else {
                                            showAlert(r.Message);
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
                } else {
                    ((DefaultActivity)getActivity()).showFragment("delivery_oder", VerificationCodeFragment.newInstance(signIn, user.PhoneNumber, user.CountryCode, true), true, false);
                }
            }
			break;
		}
		case R.id.linear_pickup: {
			((DefaultActivity) getActivity()).showFragment(AddressSearchFragment.newInstance("Pickup"), true);
			break;
		}
		case R.id.linear_dropoff: {
			((DefaultActivity) getActivity()).showFragment(AddressSearchFragment.newInstance("DropOff"), true);
			break;
		}
		case R.id.linear_pickup_time: {
			// The picker starts at the current pickup time and returns to this fragment's
			// onActivityResult under REQUEST_CODE_DATE_UPDATE.
			DateTimePickerDialog d = DateTimePickerDialog.newInstance(mBookingData.mPickupTime);
			d.setTargetFragment(this, DateTimePickerDialog.REQUEST_CODE_DATE_UPDATE);
			d.show(getFragmentManager(), "DateTime");
			break;
		}
		}
	}

    /**
     * Writes mBookingData as JSON under ORDER_DETAIL_DATA. apply() writes to disk asynchronously.
     */
    private void saveCurrentState() {
        String jsonOrder = new Gson().toJson(mBookingData);
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ORDER_DETAIL_DATA, jsonOrder);
        editor.apply();
    }

    /**
     * Clears every key in the private preference file, not just ORDER_DETAIL_DATA.
     */
    private void clearSavedState() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
	 * Call api to check distance for the current user addresses
     */
    private void proceed() {
        checkGoogleDistance(mBookingData.mPickupAddress, mBookingData.mDropoffAddress);
    }

	/**
	 * Created when the fragment is constructed. It runs the upload results back on that thread's
	 * looper and delays pushing the verification screen.
	 */
	Handler mHandler = new Handler();

	/**
	 * Upload photo -> Call api
	 */
	protected void uploadPhoto() {
		if (mUserBitmap != null) {
			try {
				CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
						getActivity(), // get the context for the current activity
						"us-east-1:YOUR_IDENTITY_POOL_ID", // your identity pool id
						Regions.US_EAST_1
						);

				/**
				 * File name = <phone number><timestamp>.jpg
				 */
				final ViewProfileResponse.Profile p = DbManager.getInstance().getDbKeyObject(
						"profile", ViewProfileResponse.Profile.class);
				// The object name is the phone number followed by the current milliseconds and
				// ".jpg". If the profile is missing, this throws, and the Throwable catch submits
				// without a photo.
				final String filename = p.PhoneNumber + System.currentTimeMillis() + ".jpg";
				final TransferManager manager = new TransferManager(credentialsProvider);
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				mUserBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bo);
				byte[] dt = bo.toByteArray();
				ByteArrayInputStream inp = new ByteArrayInputStream(dt);
				ObjectMetadata metadata = new ObjectMetadata();
				metadata.setContentType("image/jpg");

				final Upload upload = manager.upload("example-uploads", filename, inp, metadata);
				// waitForUploadResult blocks, so it runs on its own thread. All work on
				// mBookingData and the UI is posted back through mHandler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							final UploadResult result = upload.waitForUploadResult();
							Log.d("xxx", "result = " + result);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (result != null) {
										// After a non-null result, the public object URL built
										// from the bucket and file name becomes the order's
										// package photo, and then the order is submitted.
										mBookingData.mPackagePhoto = "https://s3-ap-southeast-1.amazonaws.com/example-uploads/" + filename;
										Log.d("xxx", "photo = " + mBookingData.mPackagePhoto);
										submitPreOrder();
									}
									hideWait();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// As when the upload cannot be set up: the order goes without a photo.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									submitPreOrder();
									hideWait();
								}
							});
						} finally {
							// Releases the transfer manager whether the wait succeeded or threw.
							manager.shutdownNow();
						}
					}
				}).start();
			} catch (Throwable e) {
				submitPreOrder();
				hideWait();
			}
		}
		else {
			submitPreOrder();
			hideWait();
		}
	}

	/**
	 * Send final order to server
	 */
	WaitBookingDialog mWaitDialog;
	/**
	 * Sends the UserOrderBooking request built from mBookingData, the message box and the last
	 * known location. It shows the wait dialog before the request, and the dialog's result then
	 * decides the next screen.
	 */
	private void submitPreOrder() {

		// Cleared before sending, so the saved booking is gone even if this request fails.
		clearSavedState();

		// The recipient message is taken from the text box at submit time, overriding the stored
		// value.
		mBookingData.mUserMessage = mTxtMessage.getText().toString();
		JSONObject param = new JSONObject();
		// Both coordinates stay 0 when no location is available.
		double lat = 0;
		double lon = 0;
        Location l = null;
        try {
            l = ((HomeActivity)getActivity()).getLastKnownLocation();
        } catch (Exception e) {

        }
		if (l != null) {
			try {
				lat = l.getLatitude();
				lon = l.getLongitude();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			param.put("DeliveryInstruction", "");
			param.put("RecipientMessage", mBookingData.mUserMessage);
			param.put("BookingTypeID", "cheapest");
			param.put("IsUsedPromocode", "False");
			param.put("IPAddress", Util.getIPAddress(true));
			param.put("OrderVideoUrl", "");
			// For a Now pickup the time sent is the moment of submission.
			if (mBookingData.mPickupNow) {
				mBookingData.mPickupTime = System.currentTimeMillis();
			}
            /**
             * Format date
             */
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH,mm,ss");
			param.put("PickupTime", sf.format(new Date(mBookingData.mPickupTime)));
			param.put("OrderMessage", mBookingData.mPackageInfo.mMessage);
			param.put("ETADelivery", mBookingData.mDurationValue);
			param.put("Longitude", lon);
			param.put("PickupAddressGUId", mBookingData.mPickupAddress.AddressGUId);
			param.put("PackageQuantity", mBookingData.mPackageInfo.mQuantity);
			param.put("DropoffAddressGUId", mBookingData.mDropoffAddress.AddressGUId);
			param.put("Distance", mBookingData.mDistanceValue);
			param.put("Latitude", lat);
			// The size is sent as the package's text from its index, the same value the price
			// estimate uses.
			param.put("PackageSizeID", VehiclePackage.getInstance().getTextFromIndex(mBookingData.mPackageInfo.mSize));
			param.put("TransactionID", "");
			param.put("OrderStatusID", "9");
			param.put("PackagePhoto", mBookingData.mPackagePhoto);
			param.put("PackageWeight", "" + mBookingData.mPackageInfo.mWeight);
			param.put("PackageVolume", "" + mBookingData.mPackageInfo.mVolume);
			param.put("PickupType", mBookingData.mPickupNow ? "Now" : "Later");
			param.put("IncludeInsurance", mBookingData.mInsurance ? "True" : "False");
			// TotalValue is 0 when insurance is off, whatever value was entered.
			param.put("TotalValue", (mBookingData.mInsurance ? mBookingData.mInsuranceValue : 0L));
			param.put("PaymentType", mBookingData.mPaymentType);
			param.put("UseExtraHelper", mBookingData.mUseHelper ? "True" : "False");
			// Re-booking passes the original order's GUID along with the new order.
			if (mUserOrder != null) {
				param.put("UserOrderGuid", mUserOrder.OrderGuId);
			}
			/**
			 * Show alert dialog to wait
			 */
			mWaitDialog = WaitBookingDialog.newInstance(this, REQUEST_WAIT_DIALOG);
			mWaitDialog.setCancelable(false);
			mWaitDialog.show(getActivity().getSupportFragmentManager(), "WaitBook");
			// Reset before the request so that a dialog result arriving before the response is
			// ignored.
			mIsSuccess = false;
			NetworkManager.getApi("UserOrderBooking", param, UserOrderBookingResponse.class, new DefaultListener<UserOrderBookingResponse>() {
				@Override
				public void onSuccess(retrofit.client.Response response, retrofit.client.Response raw) {
					super.onSuccess(response, raw);
					try {
						UserOrderBookingResponse r = Converter.toUserOrderBooking(response);
						r = r.UserOrderBooking;
						if (r.isValid()) {
							mIsSuccess = true;
							// The dialog gets the new order's GUID. mIsSuccess, set just above,
							// lets onActivityResult act on the dialog's result.
							mWaitDialog.setOrderUserGUid(r.UserOrderGuid);
						}
						else {
							mIsSuccess = false;
							try {
								mWaitDialog.dismiss();
							} catch (Exception e) {

							}
							showAlert(r.Message);
						}
					} catch (Exception e) {
					}
				}

				@Override
				public void onFailure(RetrofitError error) {
					super.onFailure(error);
					mIsSuccess = false;
					try {
						mWaitDialog.dismiss();
					} catch (Exception e) {

					}
					showErrorAlert(error);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Get google distance between pickup & dropoff
	 */
	public static String GMAP_URL = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=%s,%s&destinations=%s,%s&mode=driving&language=en-EN&sensor=true";
	/**
	 * Distance lookup for booking. Unlike checkEstimatePrice, it shows the wait indicator and, on
	 * a routable result, stores distance and duration in mBookingData and then calls uploadPhoto,
	 * which hides the indicator.
	 */
	public	void checkGoogleDistance(ManageAddress2 pickup, final ManageAddress2 dropoff) {
		try {
			JSONObject param = new JSONObject();
			// The departure time is sent in seconds: milliseconds divided by 1000, so 90,500 ms
			// becomes 90.
			param.put("departure_time", "" + mBookingData.mPickupTime / 1000L);
			param.put("origins", pickup.Latitude + "," + pickup.Longitude);
			param.put("destinations", dropoff.Latitude + "," + dropoff.Longitude);
			showWait();
			/**
			 * Bikes also avoid tolls and highways
			 */
			String url;
			if (isBike) {
				url = GMAP_URL + "&avoid=tolls|highways|ferries";
			}
			else {
				url = GMAP_URL + "&avoid=ferries";
			}
			param.put("url", String.format(Locale.US, url, 
					pickup.Latitude, pickup.Longitude, dropoff.Latitude, dropoff.Longitude));
			NetworkManager.getApi("GoogleAPI", null, param, GoogleDistance.class, new DefaultListener<GoogleDistance>() {
				@Override
				public void onSuccess(retrofit.client.Response response, retrofit.client.Response raw) {
					super.onSuccess(response, raw);
					try {
						GoogleDistance result = Converter.toGoogleDistance(response);
						if (result != null && result.status.equalsIgnoreCase("OK")) {
							try {
								GoogleDistance.Element el = result.rows.get(0).elements.get(0);
								if ("OK".equals(el.status)) {
									int distance = el.distance.value;
									int duration = el.duration.value;
									// The traffic-aware duration replaces the plain duration when
									// the response includes it.
									if (el.duration_in_traffic != null) {
										duration = el.duration_in_traffic.value;
									}
									mBookingData.mDistanceValue = distance;
									mBookingData.mDurationValue = duration;
									uploadPhoto();
								}
								else {
									showAlert("We are unable to route your delivery. Please check your pickup and drop off location.");
									hideWait();										
								}
							} catch (Exception e) {
								showAlert("Error : " + e.getLocalizedMessage());
								hideWait();
							}
						}
						else {
							showAlert("Please try again");
							hideWait();
						}
					} catch (Exception e) {
						hideWait();
					}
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
	}

	/**
	 * The last routable distance result. It is cleared at the start of each checkEstimatePrice, so
	 * onCreateView shows only the current lookup.
	 */
	private GoogleDistance mDistanceResponse = null;
	/**
	 * Two requests in sequence: a distance lookup, then EstimatedPrice with the distance and
	 * package details. Each view update is wrapped because this can run before onCreateView. Error
	 * markers: Err1 is a bad distance status, Err2 a failed distance request, N/A an unroutable
	 * element, Err3 a failed price request, and Err4 an invalid price response.
	 */
	public	void checkEstimatePrice(ManageAddress2 pickup, final ManageAddress2 dropoff) {
		try {
			JSONObject param = new JSONObject();
			param.put("departure_time", "" + mBookingData.mPickupTime / 1000L);
			param.put("origins", pickup.Latitude + "," + pickup.Longitude);
			param.put("destinations", dropoff.Latitude + "," + dropoff.Longitude);
			try {
				mProgressEstimate.setVisibility(View.VISIBLE);
			} catch (Exception e) {

			}
			// Both caches are cleared so that a view created mid-lookup does not show results for
			// old addresses.
			mDistanceResponse = null;
			mEstimateResponse = null;
			try {
				mLinearDistance.setVisibility(View.GONE);
			} catch (Exception e) {

			}
			JSONObject params = new JSONObject();
			Log.d("com.galdalin.user", "isBike: " + isBike);
			/**
			 * Bikes also avoid tolls and highways
			 */
			String url;
			if (isBike) {
				url = GMAP_URL + "&avoid=tolls|highways|ferries";
			}
			else {
				url = GMAP_URL + "&avoid=ferries";
			}
			params.put("url", String.format(Locale.US, url, 
					pickup.Latitude, pickup.Longitude, dropoff.Latitude, dropoff.Longitude));
			NetworkManager.getApi("GoogleAPI", null, params, GoogleDistance.class, new DefaultListener<GoogleDistance>() {
				@Override
				public void onSuccess(retrofit.client.Response response, retrofit.client.Response raw) {
					super.onSuccess(response, raw);
					GoogleDistance result = null;
					try {
						result = Converter.toGoogleDistance(response);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (result != null && result.status.equalsIgnoreCase("OK")) {
						try {
							GoogleDistance.Element el = result.rows.get(0).elements.get(0);
							if ("OK".equals(el.status)) {
								// The distance is cached before the price request so onCreateView
								// can show it even if pricing fails.
								mDistanceResponse = result;
								int distance = el.distance.value;
								int duration = el.duration.value;
								JSONObject param = new JSONObject();
								param.put("Distance", distance);
								param.put("PackageQuantity", mBookingData.mPackageInfo.mQuantity);
								param.put("PackageSize", VehiclePackage.getInstance().getTextFromIndex(mBookingData.mPackageInfo.mSize));
								param.put("PackageWeight", "" + mBookingData.mPackageInfo.mWeight);
								param.put("PackageVolume", "" + mBookingData.mPackageInfo.mVolume);
								param.put("IncludeInsurance", mBookingData.mInsurance ? "True" : "False");
								param.put("TotalValue", (mBookingData.mInsurance ? mBookingData.mInsuranceValue : 0L));
								param.put("UseExtraHelper", mBookingData.mUseHelper ? "True" : "False");
								try {
									if (distance < 1000) {
										mTxtDistance.setText("" + distance);
										mTxtDistanceSuffix.setText("m");
									}
									else {
										mTxtDistance.setText("" + distance / 1000);
										mTxtDistanceSuffix.setText("km");
									}
									mLinearDistance.setVisibility(View.VISIBLE);
								} catch (Exception e) {

								}
								NetworkManager.getApi("EstimatedPrice", param, EstimatedPrice.class, 
										new DefaultListener<EstimatedPrice>() {
											@Override
											public void onFailure(RetrofitError error) {
												super.onFailure(error);
												try {
													mTxtEstimate.setText("Err3");
												} catch (Exception e) {

												}
												try {
													mProgressEstimate.setVisibility(View.GONE);
												} catch (Exception e) {

												}
											}

											@Override
											public void onSuccess(retrofit.client.Response response, retrofit.client.Response raw) {
												super.onSuccess(response, raw);
												try {
													EstimatedPrice r = Converter.toEstimatedPrice(response);
													r = r.EstimatedPrice;
													if (r.isValid()) {
														mEstimateResponse = r;
														try {
															mTxtEstimate.setText(ProfileFragment.formatCurrency(r.Minimum) + " - "
																	+ ProfileFragment.formatCurrency(r.Maximum));
														} catch (Exception e) {

														}
														try {
															mTxtInsurance.setText("includes insurance");
														} catch (Exception e) {

														}
														try {
															mTxtHelper.setText("includes extra helper");
														} catch (Exception e) {

														}
													}
													else {
														try {
															mTxtEstimate.setText("Err4");
														} catch (Exception e) {

														}
													}
													try {
														mProgressEstimate.setVisibility(View.GONE);
													} catch (Exception e) {

													}
												} catch (Exception e) {
												}
											}
										});
							}
							else {
								try {
									mTxtEstimate.setText("N/A");
								} catch (Exception e) {

								}
								try {
									mProgressEstimate.setVisibility(View.GONE);
								} catch (Exception e) {

								}
							}
						} catch (Exception e) {
						}
					}
					else {
						try {
							mTxtEstimate.setText("Err1");
						} catch (Exception e) {

						}
						try {
							mProgressEstimate.setVisibility(View.GONE);
						} catch (Exception e) {

						}
					}
				}

				@Override
				public void onFailure(RetrofitError error) {
					super.onFailure(error);
					try {
						mTxtEstimate.setText("Err2");
					} catch (Exception e) {

					}
					try {
						mProgressEstimate.setVisibility(View.GONE);
					} catch (Exception e) {

					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whether the latest UserOrderBooking call succeeded. It gates how onActivityResult treats the
	 * wait dialog's result.
	 */
	private boolean mIsSuccess = false;
	/**
	 * Static, so it is shared by every instance of this fragment. It is set only by a valid
	 * estimate and cleared at the start of each checkEstimatePrice.
	 */
	public static EstimatedPrice mEstimateResponse = null;

}
