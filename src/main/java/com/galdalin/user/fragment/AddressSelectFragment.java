/*
 * Collects the contact name, mobile number and address line for one pickup or drop-off point, then
 * saves it through the ManageAddress API and hands the saved address back to the caller. In
 * onCreate, the arguments choose where the location fields come from: a ready Google place, a
 * Google prediction that needs a place-details fetch, an in-app search result, or an already saved
 * address. That source fills the shared JSON map mParamToUpdate with coordinates and region
 * fields. update() later adds the typed-in fields to the same map and posts it. A picked phone
 * contact flows through a CursorLoader into the name and mobile fields, with the number cut down
 * by checkMobileNumber.
 */
package com.galdalin.user.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.GaldalinAddressSearch;
import com.galdalin.user.model.GetUserAddressListResponse;
import com.galdalin.user.model.GoogleDetails;
import com.galdalin.user.model.ManageAddressResponse;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.google.gson.Gson;

import java.util.Locale;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The lint suppression covers showActionBar, whose toUpperCase uses the default locale; update()
 * passes Locale.US for the value sent to the server.
 */
@SuppressLint("DefaultLocale")
public class AddressSelectFragment extends DefaultFragment implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * REQUEST_CODE_SET_ADDRESS tags the result this screen returns from update() and also a
	 * returned country code in onActivityResult. REQUEST_CODE_CONTACT_REQUEST tags the
	 * phone-contact picker.
	 */
	public static final int REQUEST_CODE_SET_ADDRESS = 1001, REQUEST_CODE_CONTACT_REQUEST = 1002;
	/**
	 * The place reference from a Google prediction is put into the %s through String.format with
	 * Locale.US.
	 */
	private final String GMAP_URL = "https://maps.googleapis.com/maps/api/place/details/json?reference=%s&sensor=true";

	/**
	 * Passes the type and a UserAddress serialized to JSON; isEdit and isFromSetting are left
	 * unset, so onCreate reads them as false.
	 */
	public static AddressSelectFragment newInstance(String type,
			GetUserAddressListResponse.UserAddress address) {

		AddressSelectFragment f = new AddressSelectFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("address", new Gson().toJson(address));
		f.setArguments(args);
		return f;

	}
	
	/**
	 * Same as the type-and-address factory, plus the campaign flag and the edit flag.
	 */
	public static AddressSelectFragment newInstance(boolean isCampaign, String type, GetUserAddressListResponse.UserAddress address, boolean isEdit) {

		AddressSelectFragment f = new AddressSelectFragment();
		Bundle args = new Bundle();
		args.putBoolean("isCampaign", isCampaign);
		args.putString("type", type);
		args.putString("address", new Gson().toJson(address));
		args.putBoolean("isEdit", isEdit);
		f.setArguments(args);
		return f;

	}

	/**
	 * Stores the place under "googleAddress" and sets no "address" key, so onCreate leaves
	 * mAddress null and takes the Google-place branch.
	 */
	public static AddressSelectFragment newInstance(String type,
			GoogleDetails.GoogleAddress address, boolean isEdit) {

		AddressSelectFragment f = new AddressSelectFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("googleAddress", new Gson().toJson(address));
		args.putBoolean("isEdit", isEdit);
		f.setArguments(args);
		return f;

	}

	/**
	 * Same as the two-argument address factory, plus the edit flag and isFromSetting, which it
	 * always sets to true.
	 */
	public static AddressSelectFragment newInstance(String type,
			GetUserAddressListResponse.UserAddress address, boolean isEdit) {

		AddressSelectFragment f = new AddressSelectFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("address", new Gson().toJson(address));
		args.putBoolean("isEdit", isEdit);
		args.putBoolean("isFromSetting", true);
		f.setArguments(args);
		return f;

	}

	// ////////////////////////////////////////////////////////////
	// Attributes
	// ////////////////////////////////////////////////////////////
	String mType;
	CheckBox mChkAddPhone;
	View mLinearPhoneInfo, mTxtPhoneInfo;
	EditText mTxtName, mTxtAddress, mTxtMobile;
	TextView mTxtInfo, mTxtCountryCode;
	/**
	 * Exactly one source drives onCreate: mGoogleAddress when it was passed, otherwise mAddress
	 * and whichever of its prediction, search result or saved fields is present.
	 */
	GetUserAddressListResponse.UserAddress mAddress;
	GoogleDetails.GoogleAddress mGoogleAddress;
	ImageView btn_contact;
	/**
	 * The ManageAddress request body. onCreate and the place-details listener write the location
	 * keys into it, and update() adds the user-entered keys. Because put replaces existing keys, a
	 * retried save or a refetch overwrites values instead of duplicating them.
	 */
	private JSONObject mParamToUpdate = new JSONObject();
	/**
	 * mIsRequesting is true from the start of a place-details fetch until its reply or failure. It
	 * lets onCreateView show the wait dialog for a fetch that began before the view existed.
	 */
	boolean mIsRequesting = false, mIsEdit = false, mIsFromSetting = false;
	/**
	 * One listener serves both the onCreate fetch and the refetch after a new prediction is
	 * chosen, so both write into mParamToUpdate the same way.
	 */
	DefaultListener<GoogleDetails> mSearchListener;
	boolean isCampaign = false;

	// Leaves this screen when the place lookup fails
	private View.OnClickListener errorClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			getFragmentManager().popBackStack();
		}
	};

	// ////////////////////////////////////////////////////////////
	// Inherited Methods
	// ////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing booleans default to false. A missing JSON string makes Gson return null, which
		// the branch at the end of this method relies on.
		Bundle args = this.getArguments();
		mType = args.getString("type");

		mIsEdit = args.getBoolean("isEdit", false);
		mIsFromSetting = args.getBoolean("isFromSetting", false);
		isCampaign = args.getBoolean("isCampaign", false);
		
		try {
			mAddress = new Gson().fromJson(args.getString("address"),
					GetUserAddressListResponse.UserAddress.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			mGoogleAddress = new Gson().fromJson(
					args.getString("googleAddress"),
					GoogleDetails.GoogleAddress.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Copies latitude, longitude and formatted address from a place-details result into
		// mParamToUpdate, then maps address components onto City, State, ZipCode and Country.
		mSearchListener = new DefaultListener<GoogleDetails>() {

			@Override
			public void onResponse(GoogleDetails response) {
				super.onResponse(response);

				try {
					mIsRequesting = false;
					mParamToUpdate.put("Latitude",
							response.result.geometry.location.lat);
					mParamToUpdate.put("Longitude",
							response.result.geometry.location.lng);
					mParamToUpdate.put("Address2",
							response.result.formatted_address);

					// For each component, the first of its types that matches one of the four wins
					// and stops the inner loop. A later component with the same type overwrites
					// the earlier value. For example, types
					// ["administrative_area_level_2","political"] set City from that component's
					// long_name.
					for (GoogleDetails.GoogleAddressComponents c : response.result.address_components) {

						for (String t : c.types) {
							if (t.equalsIgnoreCase("administrative_area_level_2")) {
								mParamToUpdate.put("City", c.long_name);
								break;
							} else if (t
									.equalsIgnoreCase("administrative_area_level_1")) {
								mParamToUpdate.put("State", c.long_name);
								break;
							} else if (t.equalsIgnoreCase("postal_code")) {
								mParamToUpdate.put("ZipCode", c.long_name);
								break;
							} else if (t.equalsIgnoreCase("country")) {
								mParamToUpdate.put("Country", c.long_name);
								break;
							}
						}

					}

					hideWait();
				} catch (Exception e) {
				}
			}

			@Override
			public void onSuccess(Response httpResponse, Response rawResponse) {
				super.onSuccess(httpResponse, rawResponse);

				try {
					// Here the reply is rebuilt from the raw HTTP response by Converter. Any
					// exception on this path still hides the wait, unlike in onResponse above.
					GoogleDetails response = Converter
							.toGoogleDetails(httpResponse);
					mIsRequesting = false;
					mParamToUpdate.put("Latitude",
							response.result.geometry.location.lat);
					mParamToUpdate.put("Longitude",
							response.result.geometry.location.lng);
					mParamToUpdate.put("Address2",
							response.result.formatted_address);

					for (GoogleDetails.GoogleAddressComponents c : response.result.address_components) {

						for (String t : c.types) {
							if (t.equalsIgnoreCase("administrative_area_level_2")) {
								mParamToUpdate.put("City", c.long_name);
								break;
							} else if (t
									.equalsIgnoreCase("administrative_area_level_1")) {
								mParamToUpdate.put("State", c.long_name);
								break;
							} else if (t.equalsIgnoreCase("postal_code")) {
								mParamToUpdate.put("ZipCode", c.long_name);
								break;
							} else if (t.equalsIgnoreCase("country")) {
								mParamToUpdate.put("Country", c.long_name);
								break;
							}
						}

					}

					hideWait();
				} catch (Exception e) {
					hideWait();
				}
			}

			@Override
			public void onFailure(RetrofitError error) {
				super.onFailure(error);
				mIsRequesting = false;
				// The alert gets errorClickListener, so dismissing it leaves this screen instead
				// of keeping a form with no coordinates.
				DefaultFragment.showErrorAlert(getActivity(), error, errorClickListener);
				hideWait();
			}

		};

		// An empty AddressGUId marks every branch except the saved-address one as a new address.
		if (mGoogleAddress != null) {
			Log.d("xxx", "search result here 4");
			try {
				mParamToUpdate.put("AddressGUId", "");
			} catch (Exception e) {
			}

			// Wraps the given place in a GoogleDetails and feeds it to the listener directly,
			// filling the same keys without a network call.
			GoogleDetails response = new GoogleDetails();
			response.result = mGoogleAddress;
			mSearchListener.onResponse(response);
		} else if (mAddress.googlePrediction != null) {
			Log.d("xxx", "search result here 3");

			try {
				mParamToUpdate.put("AddressGUId", "");
			} catch (Exception e) {
			}

			// The fetch is asynchronous. The wait is shown in onCreateView, because this view is
			// not created yet.
			mIsRequesting = true;

			JSONObject params = new JSONObject();

			try {
				params.put("url", String.format(Locale.US, GMAP_URL,
						mAddress.googlePrediction.reference));
			} catch (Exception e) {
				e.printStackTrace();
			}
			NetworkManager.getApi("GoogleAPI", null, params,
					GoogleDetails.class, mSearchListener);
		} else if (mAddress.galdalinSearchResult != null) {
			Log.d("xxx", "search result here 1");

			try {
				GaldalinAddressSearch.Result r = mAddress.galdalinSearchResult;
				mParamToUpdate.put("AddressGUId", "");
				// The search result's position list holds latitude at index 0 and longitude at
				// index 1. Region fields are set to empty strings because this source gives none.
				mParamToUpdate.put("Latitude", r.position.get(0));
				mParamToUpdate.put("Longitude", r.position.get(1));
				mParamToUpdate.put("Address2", r.title + ", " + r.vicinity);
				mParamToUpdate.put("City", "");
				mParamToUpdate.put("State", "");
				mParamToUpdate.put("ZipCode", "");
				mParamToUpdate.put("Country", "");

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Log.d("xxx", "search result here 2");
			try {
				// A saved address already has all location fields, so they are copied as they are,
				// keeping its GUID so the save updates that address.
				mParamToUpdate.put("AddressGUId", mAddress.AddressGuId);
				mParamToUpdate.put("Latitude", mAddress.Latitude);
				mParamToUpdate.put("Longitude", mAddress.Longitude);
				mParamToUpdate.put("Address2", mAddress.Address2);
				mParamToUpdate.put("City", mAddress.City);
				mParamToUpdate.put("State", mAddress.State);
				mParamToUpdate.put("ZipCode", mAddress.ZipCode);
				mParamToUpdate.put("Country", mAddress.Country);
			} catch (Exception e) {
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Binds the views and fills the form from the same source chosen in onCreate, then applies
		// the type and edit-mode rules.
		View view = inflater.inflate(R.layout.fragment_address_select,
				container, false);

		mChkAddPhone = (CheckBox) view.findViewById(R.id.chk_addphone);
		mLinearPhoneInfo = view.findViewById(R.id.linear_phone);
		mTxtPhoneInfo = view.findViewById(R.id.txt_phone_info);

		mTxtName = (EditText) view.findViewById(R.id.txt_name);
		mTxtAddress = (EditText) view.findViewById(R.id.txt_address);
		mTxtMobile = (EditText) view.findViewById(R.id.txt_mobile);
		mTxtInfo = (TextView) view.findViewById(R.id.txt_info);
		mTxtCountryCode = (TextView) view.findViewById(R.id.txt_countrycode);

		btn_contact = (ImageView) view.findViewById(R.id.btn_contact);
		btn_contact.setOnClickListener(this);
		btn_contact.setVisibility(View.VISIBLE);

		// Hint and default country code come from shared values in Util. The country code may be
		// replaced below by the current profile's code.
		mTxtMobile.setHint(Util.mTxtMobileHint);

		mTxtCountryCode.setText(Util.mCountryCode);
		mTxtCountryCode.setOnClickListener(this);

		view.findViewById(R.id.btn_next_address).setOnClickListener(this);

		if (!"Pickup".equalsIgnoreCase(mType)) {
			mTxtName.setHint("Recipient Name");
		}

		// For a new pickup address, the name and phone are prefilled from the stored profile; null
		// first or last names become empty strings around the space.
		if (mGoogleAddress != null) {
			if ("Pickup".equalsIgnoreCase(mType)) {
				ViewProfileResponse.Profile p = DbManager
						.getInstance()
						.getDbKeyObject("profile",
								ViewProfileResponse.Profile.class);
				if (p != null) {
					mTxtName.setText((p.FirstName != null ? p.FirstName : "")
							+ " "
							+ (p.LastName != null ? p.LastName : ""));
					mTxtMobile.setText(p.PhoneNumber);
				}
			}
			mTxtInfo.setText(mGoogleAddress.formatted_address);
		} else {
			// A non-empty AddressGuId means a saved address, so its own name, address line, info
			// text and phone are shown.
			if (mAddress.AddressGuId != null
					&& mAddress.AddressGuId.length() > 0) {
				mTxtName.setText(mAddress.Name);
				mTxtAddress.setText(mAddress.Address);
				mTxtInfo.setText(mAddress.Address2);
				mTxtMobile.setText(mAddress.PhoneNo);
			} else {
				if ("Pickup".equalsIgnoreCase(mType)) {
					ViewProfileResponse.Profile p = DbManager
							.getInstance()
							.getDbKeyObject("profile",
									ViewProfileResponse.Profile.class);
					if (p != null) {
						mTxtName.setText((p.FirstName != null ? p.FirstName
								: "")
								+ " "
								+ (p.LastName != null ? p.LastName : ""));
						mTxtMobile.setText(p.PhoneNumber);
					}
				}

				// The info line shows the prediction's description or the search result's "title,
				// vicinity", matching the Address2 value onCreate stored.
				if (mAddress.googlePrediction != null) {
					mTxtInfo.setText(mAddress.googlePrediction.description);
				} else if (mAddress.galdalinSearchResult != null) {
					mTxtInfo.setText(mAddress.galdalinSearchResult.title + ", "
							+ mAddress.galdalinSearchResult.vicinity);
				}
			}
		}

		// Covers the place-details fetch started in onCreate that has not answered yet.
		if (mIsRequesting) {
			showWait();
		}

		// Drop-off checks for a new address, or sets the box from whether the saved address has a
		// phone number. Both paths end with the box hidden. Other types set it checked and hidden.
		if ("DropOff".equalsIgnoreCase(mType)) {
			if (mAddress == null
					|| mAddress.AddressGuId == null
					|| mAddress.AddressGuId.length() <= 0) {
				mChkAddPhone.setVisibility(View.VISIBLE);
				onCheckedChanged(mChkAddPhone, mChkAddPhone.isChecked());
				mChkAddPhone.setOnCheckedChangeListener(this);
			} else {
				mChkAddPhone
						.setChecked(mAddress.PhoneNo != null
								&& mAddress.PhoneNo.length() > 0 ? true
								: false);
				mChkAddPhone.setVisibility(View.GONE);
				onCheckedChanged(mChkAddPhone, mChkAddPhone.isChecked());
			}

			mChkAddPhone.setVisibility(View.GONE);
		} else {
			mChkAddPhone.setChecked(true);
			mChkAddPhone.setVisibility(View.GONE);
			onCheckedChanged(mChkAddPhone, true);
		}

		// The logged-in profile's country code, when present, wins over the Util default set
		// above.
		ViewProfileResponse.Profile currentProfile = Util
				.getCurrentProfile();
		if (currentProfile != null && currentProfile.CountryCode != null) {
			mTxtCountryCode.setText(currentProfile.CountryCode);
		}

		// In edit mode, the name, mobile, country code and phone area are disabled and the contact
		// picker is hidden, so only the address line stays editable.
		if (mIsEdit) {
			mTxtMobile.setEnabled(false);
			mTxtName.setEnabled(false);
			mTxtCountryCode.setEnabled(false);
			view.findViewById(R.id.separator).setEnabled(false);
			mLinearPhoneInfo.setEnabled(false);
			btn_contact.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {

		// Shows the address type as the title, for example "PICKUP" for type "Pickup".
		txtTitle.setText(mType.toUpperCase());

		return true;
	}

	@Override
	public void onClick(View v) {
		Intent pickContactIntent;
		// Handles the contact picker, the country code list, the save button and the edit button.
		switch (v.getId()) {
		case R.id.btn_contact:
			if ("Pickup".equalsIgnoreCase(mType)) {

			}
			// Setting the phone-data MIME type makes the picker return a phone row URI, whose
			// NUMBER and DISPLAY_NAME columns onLoadFinished reads.
			pickContactIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			pickContactIntent
					.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
			startActivityForResult(pickContactIntent, REQUEST_CODE_CONTACT_REQUEST);
			break;

		case R.id.txt_countrycode:
			if ("Pickup".equalsIgnoreCase(mType)) {

			}
			// The country code list opens as a new fragment. A code returned under
			// REQUEST_CODE_SET_ADDRESS with a countryCode extra is written to the field in
			// onActivityResult.
			CountryCodeListFragment f = new CountryCodeListFragment();
			((DefaultActivity) getActivity()).showFragment(f, true);
			break;

		case R.id.btn_next_address:

			if ("Pickup".equalsIgnoreCase(mType)) {

			}
			update();
			break;

		case R.id.btn_edit:
			// In edit mode, this opens the address search for the same type. Otherwise it returns
			// to the previous screen.
			if (mIsEdit) {
				AddressSearchFragment searchFragment = AddressSearchFragment.newInstance(
						mType, false, true);
				((DefaultActivity) getActivity()).showFragment(searchFragment, true);
			} else {
				getActivity().getSupportFragmentManager().popBackStack();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Routes results from the country list, the contact picker and the address search by
		// request code. Results that are not RESULT_OK are ignored for the first two.
		switch (requestCode) {
		case REQUEST_CODE_SET_ADDRESS:
			if (resultCode == Activity.RESULT_OK) {

				mTxtCountryCode.setText(data.getStringExtra("countryCode"));

			}
			break;

		case REQUEST_CODE_CONTACT_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				// Get only contact uri from intent
				Uri contactData = data.getData();

				// The contact URI is passed to the loader through its args bundle, because
				// onCreateLoader receives only the ID and that bundle.
				Bundle args = new Bundle();
				args.putString("contact", contactData.toString());
				getLoaderManager().initLoader(URL_CONTACT_LOADER, args, this);

			}
			break;

		case AddressSearchFragment.REQUEST_CODE_UPDATE_ADDRESS:
			try {

				GetUserAddressListResponse.UserAddress u = new Gson()
						.fromJson(data.getStringExtra("address"),
								GetUserAddressListResponse.UserAddress.class);
				// Only a prediction result is acted on. It replaces mAddress and refetches place
				// details through the same listener, which overwrites the coordinates and region
				// keys; the wait shows until then.
				if (u.googlePrediction != null) {
					mAddress = u;
					mTxtInfo.setText(mAddress.googlePrediction.description);
					mIsRequesting = true;
					showWait();

					JSONObject params = new JSONObject();

					try {
						params.put("url",
								String.format(Locale.US, GMAP_URL,
										mAddress.googlePrediction.reference));
					} catch (Exception e) {
						e.printStackTrace();
					}
					NetworkManager.getApi("GoogleAPI", null, params,
							GoogleDetails.class, mSearchListener);
				}
			} catch (Exception e) {

			}
			break;

		default:
			break;
		}

	}

	/*
	 * Give a loader ID for querying the particular column which you want to
	 * query in content provider
	 */
	private static final int URL_CONTACT_LOADER = 1;

	/**
	 * Only URL_CONTACT_LOADER builds a loader, and it queries the picked contact URI with all
	 * columns, no filter and default order. Any other ID returns null.
	 */
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {

		Loader<Cursor> loader = null;

		switch (loaderID) {

		case URL_CONTACT_LOADER:

			// Returns a new CursorLoader

			loader = new CursorLoader(getActivity(),
					// Parent activity context

					Uri.parse(bundle.getString("contact")), // Table to query

					null, // Projection to return

					null, // No selection clause

					null, // No selection arguments

					null // Default sort order

			);
		}

		return loader;

	}

	/**
	 * Fills the name and mobile fields from the first row of the picked contact, with the number
	 * cleaned by checkMobileNumber.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

		// Move to first row. Returns true if exist

		if (c.moveToFirst()) {

			// Get the contact ID from row

			String id = c.getString(c.getColumnIndexOrThrow(Phone._ID));
			Log.d("xxx", "contact " + id);

			int numberColumnIndex = c.getColumnIndex(Phone.NUMBER);

			String number = c.getString(numberColumnIndex);

			Log.d("xxx", " phone number => " + number);

			String name = c
					.getString(c.getColumnIndex(Phone.DISPLAY_NAME));

			// Logging the Contact name to check

			Log.d("xxx", "contact name " + name);

			// Setting the name to textview

			mTxtName.setText(name);

			// Setting the contact number to TextView

			mTxtMobile.setText(checkMobileNumber(number));

		}

		// Destroying the loader matters: initLoader with an existing ID reuses the old loader and
		// ignores the new args, so without it a second pick would show the first contact again.
		c.close();

		// Destroying the loader to load anew each time

		getLoaderManager().destroyLoader(URL_CONTACT_LOADER);

	}

	/*
	 * This method check for if, number is correct mobile number. <br> 1. Remove
	 * every non-digit char <br> 2. Remove the first "0" if exist <br> 3. Check
	 * if we already have country code in the number
	 */
	private String checkMobileNumber(String mobileNumber) {

		// Remove unwanted chars.

		StringBuffer mobileNumberBuffer = new StringBuffer(mobileNumber);

		// Removes every character outside '0'..'9'. The index advances only when a character is
		// kept, because deleting shifts the next character into the same slot.
		int index = 0;

		while (index < mobileNumberBuffer.length()) {

			char character = mobileNumberBuffer.charAt(index);

			if (character < 48 || character > 57) {

				mobileNumberBuffer.deleteCharAt(index);

			} else {

				index++;

			}

		}

		mobileNumber = mobileNumberBuffer.toString();

		// check first digit if '0', remove it
		if (mobileNumber.charAt(0) == '0') {
			// A leading trunk zero is dropped, for example "0987 654 3210" becomes "9876543210".
			return mobileNumber.substring(1).trim();
		} else {

			// Otherwise, the country code shown on screen is stripped. For example, with code text
			// "+91", "+91 98765-43210" becomes "919876543210". It does not start with "+91" but
			// does start with "91", so it becomes "9876543210". A code with no leading sign, such
			// as "91", matches the first test directly.
			String strCountryCode = mTxtCountryCode.getText().toString();

			// Check if number has country code

			if (mobileNumber.startsWith(strCountryCode))

				return mobileNumber.substring(strCountryCode.length()).trim();

			// Check the country code without its leading char

			if (mobileNumber.startsWith(strCountryCode.substring(1)))

				return mobileNumber
						.substring(strCountryCode.length() - 1).trim();

		}

		// A number that matches none of the prefixes is returned with only its non-digits removed.
		return mobileNumber.trim();

	}

	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Validates the form, completes mParamToUpdate and posts it to ManageAddress. On success, it
	 * returns the map as the "address" result and leaves the screen.
	 */
	private void update() {
		String address = mTxtAddress.getText().toString();

		String name = mTxtName.getText().toString().trim();
		String phone = mTxtMobile.getText().toString();
		String countryCode = mTxtCountryCode.getText().toString();

		try {
			// Checks run in order and only the first failure is shown. The name is trimmed but the
			// phone is not, and the phone needs at least 9 characters before Util's format check.
			if (name.length() == 0) {
				showAlert("Please input name");

			} else if (!Util.isValidName(name)) {
				showAlert("Please input a valid name (only alphabet)");
			} else if (address.length() == 0) {
				showAlert("Please input location details");

			} else if (phone.length() == 0) {
				showAlert("Please input mobile number");
			} else if (phone.length() < 9) {
				showAlert("Please input valid mobile number");
			} else if (!Util.isPhoneNumberValid(phone)) {
				showAlert("Please put a valid phone number");
			} else {

				// Adds the typed-in and fixed fields next to the location keys already set in
				// onCreate. AddressType is upper-cased with Locale.US so the value sent does not
				// depend on the device locale.
				mParamToUpdate.put("Address1", address);
				mParamToUpdate.put("AddressType", mType.toUpperCase(Locale.US));
				mParamToUpdate.put("CountryCode", countryCode);

				mParamToUpdate.put("FirstName", name);
				mParamToUpdate.put("Landmark", "");
				mParamToUpdate.put("LastName", "");
				mParamToUpdate.put("PhoneNumber", phone);
				mParamToUpdate.put("Status", true);
				mParamToUpdate.put("Email", "email@email.com");

				showWait();
				NetworkManager.getApi("ManageAddress", mParamToUpdate,
						ManageAddressResponse.class,
						new DefaultListener<ManageAddressResponse>() {

							@Override
							public void onSuccess(Response httpResponse,
									Response rawResponse) {
								super.onSuccess(httpResponse, rawResponse);
								ManageAddressResponse response;
								try {
									response = Converter.toManageAddress(httpResponse);
									// The useful payload is the nested ManageAddress object. An
									// invalid one shows the server message and keeps the user on
									// the form.
									response = response.ManageAddress;

									if (!response.isValid()) {
										showAlert(response.Message);
										hideWait();
										return;
									}
								} catch (Exception e) {
									hideWait();
									return;
								}

								// A new address starts with an empty AddressGUId, so the GUID the
								// server returns is copied in and the caller receives the saved
								// ID.
								try {
									if (response.AddressGUId != null
											&& response.AddressGUId.length() > 0)
										mParamToUpdate.put("AddressGUId",
												response.AddressGUId);
									Intent data = new Intent();
									data.putExtra("address",
											mParamToUpdate.toString());
									data.putExtra("type", mType);
									// The caller gets the whole request map as a JSON string under
									// "address", plus the type, so it can tell pickup and drop-off
									// apart.
									setResult(REQUEST_CODE_SET_ADDRESS, Activity.RESULT_OK,
											data);
									
									getActivity().getSupportFragmentManager().popBackStack();
								} catch (Exception e) {

								}
							}

							@Override
							public void onFailure(RetrofitError error) {
								super.onFailure(error);

								// Unlike the place-lookup failure, this alert has no listener that
								// leaves the screen, so the user can retry the save.
								showErrorAlert(error);
								hideWait();
							}

						});
			}
		} catch (Exception e) {
		}

	}

}
