/*
 * Lets the user pick an address of one type from recent and saved addresses on the server, a
 * keyword search, a map search or the current location. onCreate reads the arguments and starts
 * two address-list requests, whose listeners render their sections through updateUI. Typing
 * schedules a delayed message that handleMessage turns into one cancellable search request, and
 * its results fill the search section. Tapping any row wraps its tagged object in a UserAddress
 * and opens AddressSelectFragment. A successful result from that screen is forwarded, and this
 * fragment pops itself.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.model.GaldalinAddressSearch;
import com.galdalin.user.model.GaldalinAddressSearch.Result;
import com.galdalin.user.model.GetUserAddressListResponse;
import com.galdalin.user.model.GetUserAddressListResponse.UserAddress;
import com.galdalin.user.model.GoogleDetails.GoogleAddress;
import com.galdalin.user.model.GooglePredictions;
import com.galdalin.user.model.GooglePredictions.Prediction;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.CancelableCallback;
import com.galdalin.user.util.Converter;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddressSearchFragment extends DefaultFragment implements
		OnClickListener, TextWatcher, Callback {

	/**
	 * Address type from the arguments; it is sent as AddressType, passed to the next screens and
	 * shown upper-cased as the title.
	 */
	private String mType;

	LinearLayout mLinearDefault;
	LinearLayout mLinearAddress;
	LinearLayout mLinearRecent;
	LinearLayout mLinearSearch;
	List<UserAddress> mListData;
	List<UserAddress> mListRecent;
	EditText mTxtSearch;
	View mViewSearchProgress;
	/**
	 * Read from arguments in onCreate and passed to AddressSelectFragment for every tapped row.
	 */
	private boolean isCampaign = false;
	/**
	 * Starts from the arguments, but onTextChanged overwrites it: true when the box is emptied
	 * with own addresses shown, false once text is typed.
	 */
	private boolean isEdit;
	/**
	 * Set only when "current_address" was supplied; when null, the use-current button is hidden
	 * and disabled.
	 */
	private GoogleAddress mCurrentAddress = null;
	private boolean isFromManageAddress;

	/**
	 * Always sets isEdit to true and gives no current address, so the use-current button stays
	 * hidden.
	 */
	public static AddressSearchFragment newInstance(String type) {
		AddressSearchFragment f = new AddressSearchFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("isEdit", true);
		f.setArguments(args);
		return f;
	}

	/**
	 * The address travels as Gson JSON under "current_address", and onCreate parses it back.
	 */
	public static AddressSearchFragment newInstance(String type,
			GoogleAddress currentAddress, boolean isEdit) {
		AddressSearchFragment f = new AddressSearchFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("current_address", new Gson().toJson(currentAddress));
		args.putBoolean("isEdit", isEdit);
		f.setArguments(args);
		return f;
	}

	public static AddressSearchFragment newInstance(String type,
			GoogleAddress currentAddress, boolean isEdit,
			boolean isFromManageAddress) {
		AddressSearchFragment f = new AddressSearchFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("current_address", new Gson().toJson(currentAddress));
		args.putBoolean("isEdit", isEdit);
		args.putBoolean("isFromManageAddress", isFromManageAddress);
		f.setArguments(args);
		return f;
	}

	/**
	 * Leaves isEdit unset, so onCreate reads it as false.
	 */
	public static AddressSearchFragment newInstance(String type,
			boolean isCampaign) {
		AddressSearchFragment f = new AddressSearchFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("isCampaign", isCampaign);
		f.setArguments(args);
		return f;
	}

	/**
	 * showOwnAddress decides whether an empty search box shows the recent and saved sections;
	 * isEdit is stored as given.
	 */
	public static AddressSearchFragment newInstance(String type,
			boolean showOwnAddress, boolean isEdit) {
		AddressSearchFragment f = new AddressSearchFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("isEdit", isEdit);
		args.putBoolean("showOwnAddress", showOwnAddress);
		args.putBoolean("isFromSetting", true);
		f.setArguments(args);
		return f;
	}

	public static AddressSearchFragment newInstance(String type,
			boolean showOwnAddress, boolean isEdit, boolean isFromManageAddress) {
		AddressSearchFragment f = new AddressSearchFragment();
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("isEdit", isEdit);
		args.putBoolean("showOwnAddress", showOwnAddress);
		args.putBoolean("isFromSetting", true);
		args.putBoolean("isFromManageAddress", isFromManageAddress);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mType = args.getString("type");
		isCampaign = args.getBoolean("isCampaign");
		mListData = new ArrayList<UserAddress>();
		isEdit = args.getBoolean("isEdit", false);
		isFromManageAddress = args.getBoolean("isFromManageAddress", false);
		// Defaults to true when absent, so an empty box shows the default sections.
		mShowOwnAddress = args.getBoolean("showOwnAddress", true);
		// The cast throws when the host is not a HomeActivity; the exception is swallowed and
		// location listening is just skipped.
		try {
			((HomeActivity) getActivity()).listeningForLocation();
		} catch (Exception e) {
		}

		try {
			// Without "current_address", getString returns null and Gson's fromJson returns null
			// for null input, so mCurrentAddress stays null.
			mCurrentAddress = new Gson().fromJson(
					args.getString("current_address"), GoogleAddress.class);
		} catch (Exception e) {
		}

		// Recent addresses are fetched as page 1 of size 5 and saved ones as page 1 of size 10.
		// When opened from address management neither is requested, and both lists stay null,
		// which updateUI treats as hidden.
		if (!isFromManageAddress) {
			getAddressList(mType, "bookaddress", 1, 5); // recent
			getAddressList(mType, "myaddress", 1, 10);
		}
	}

	private void getAddressList(String type, String filter, int index, int size) {
		try {
			JSONObject param = new JSONObject();
			// Page index and size are sent as strings, e.g. 1 becomes "1".
			param.put("PageIndex", "" + index);
			param.put("PageSize", "" + size);
			param.put("AddressType", type);
			param.put("FilterKey", filter);
			// The filter picks the listener: "bookaddress" results go to the recent section,
			// anything else to the saved section.
			DefaultListener listener = "bookaddress".equals(filter)?mRecentListener:mListener;
			NetworkManager.getApi("GetUserAddressList", "UserAddressList", param, GetUserAddressListResponse.class, listener);
		} catch (Exception e) {
		}
	}

	DefaultListener<GetUserAddressListResponse> mRecentListener = new DefaultListener<GetUserAddressListResponse>() {

		@Override
		public void onSuccess(Response httpResponse, Response rawResponse) {
			super.onSuccess(httpResponse, rawResponse);
			GetUserAddressListResponse response;
			try {
				response = Converter.toGetUserAddressList(httpResponse);
				// The parsed response wraps a second response object under UserAddressList, which
				// holds the count and the data.
				response = response.UserAddressList;
				// An empty result leaves mListRecent as it was, so the recent section keeps its
				// earlier state.
				if (response.TotalCount > 0) {
					mListRecent = response.Data.GetUserAddressList;
					// A response that arrives before onCreateView meets a null layout;
					// onActivityCreated renders the stored list again.
					if (getActivity() != null)
						updateUI(mLinearRecent, mListRecent);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onFailure(RetrofitError error) {
			super.onFailure(error);
		}
	};

	DefaultListener<GetUserAddressListResponse> mListener = new DefaultListener<GetUserAddressListResponse>() {

		@Override
		public void onSuccess(Response httpResponse, Response rawResponse) {
			super.onSuccess(httpResponse, rawResponse);
			GetUserAddressListResponse response;
			try {
				response = Converter.toGetUserAddressList(httpResponse);
				response = response.UserAddressList;
				// Unlike the recent list, this is assigned even when empty, and updateUI then
				// hides the saved section.
				mListData = response.Data.GetUserAddressList;
				if (getActivity() != null)
					updateUI(mLinearAddress, mListData);
			} catch (Exception e) {
			}
		}

		@Override
		public void onFailure(RetrofitError error) {
			super.onFailure(error);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_address_search,
				container, false);
		mViewSearchProgress = view.findViewById(R.id.progressBar);
		mLinearRecent = (LinearLayout) view.findViewById(R.id.linear_recent);
		mLinearAddress = (LinearLayout) view.findViewById(R.id.linear_address);
		mLinearSearch = (LinearLayout) view
				.findViewById(R.id.linear_search_result);
		mLinearDefault = (LinearLayout) view
				.findViewById(R.id.linear_search_default);
		mTxtSearch = (EditText) view.findViewById(R.id.txt_search);
		mTxtSearch.addTextChangedListener(this);
		view.findViewById(R.id.btn_searchmap).setOnClickListener(this);
		view.findViewById(R.id.btn_back).setOnClickListener(this);
		LinearLayout btn_use_current = (LinearLayout) view
				.findViewById(R.id.btn_use_current);
		TextView current_location_detail = (TextView) view
				.findViewById(R.id.current_location_detail);
		btn_use_current.setOnClickListener(this);
		// The button and its detail text appear only when a current address was passed in.
		if (mCurrentAddress != null) {
			btn_use_current.setVisibility(View.VISIBLE);
			btn_use_current.setEnabled(true);
			current_location_detail.setText(mCurrentAddress.formatted_address);
			current_location_detail.setVisibility(View.VISIBLE);
		} else {
			btn_use_current.setVisibility(View.GONE);
			btn_use_current.setEnabled(false);
		}
		return view;
	}

	/**
	 * A null layout or list, or an empty list, hides the section. Otherwise the inner "linear"
	 * container is rebuilt with one row per address, tagged with its UserAddress so onClick can
	 * tell the rows apart. Every row but the last shows a divider; with 3 items, rows 0 and 1 do.
	 */
	private void updateUI(LinearLayout linear, List<UserAddress> list) {
		if (linear == null || list == null) {
			if (linear != null)
				linear.setVisibility(View.GONE);
			return;
		}
		if (list.size() > 0) {
			linear.setVisibility(View.VISIBLE);
			LayoutInflater li = LayoutInflater.from(getActivity());
			LinearLayout l = (LinearLayout) linear.findViewById(R.id.linear);
			l.removeAllViews();
			UserAddress u;
			int len = list.size();
			for (int i = 0; i < len; i++) {
				u = list.get(i);
				View v = li.inflate(R.layout.fragment_address_search_item, l,
						false);
				v.setOnClickListener(this);
				v.setTag(u);
				TextView name = (TextView) v.findViewById(R.id.txt_name);
				TextView info = (TextView) v.findViewById(R.id.txt_address);

				name.setText(u.Name);
				info.setText(u.Address2);

				l.addView(v);

				v.findViewById(R.id.divider).setVisibility(
						i < len - 1 ? View.VISIBLE : View.GONE);
			}
		} else {
			linear.setVisibility(View.GONE);
		}
	}

	/**
	 * Same row building as updateUI, but only the prediction description is shown and the second
	 * text line is hidden.
	 */
	private void updatePredictionsUI(LinearLayout linear, List<Prediction> list) {
		if (linear == null || list == null) {
			if (linear != null)
				linear.setVisibility(View.GONE);
			return;
		}
		if (list.size() > 0) {
			linear.setVisibility(View.VISIBLE);
			LayoutInflater li = LayoutInflater.from(getActivity());
			LinearLayout l = (LinearLayout) linear.findViewById(R.id.linear);
			l.removeAllViews();
			Prediction u;
			int len = list.size();
			for (int i = 0; i < len; i++) {
				u = list.get(i);
				View v = li.inflate(R.layout.fragment_address_search_item, l,
						false);
				v.setOnClickListener(this);
				v.setTag(u);
				TextView name = (TextView) v.findViewById(R.id.txt_name);
				TextView info = (TextView) v.findViewById(R.id.txt_address);

				name.setText(u.description);
				info.setVisibility(View.GONE);

				l.addView(v);

				v.findViewById(R.id.divider).setVisibility(
						i < len - 1 ? View.VISIBLE : View.GONE);
			}
		} else {
			linear.setVisibility(View.GONE);
		}
	}

	/**
	 * Same row building, with each row showing title and vicinity, e.g. "Cafe, Main St".
	 */
	private void updateSearchResultsUI(LinearLayout linear, List<Result> list) {
		if (linear == null || list == null) {
			if (linear != null)
				linear.setVisibility(View.GONE);
			return;
		}
		if (list.size() > 0) {
			linear.setVisibility(View.VISIBLE);
			LayoutInflater li = LayoutInflater.from(getActivity());
			LinearLayout l = (LinearLayout) linear.findViewById(R.id.linear);
			l.removeAllViews();
			Result u;
			int len = list.size();
			for (int i = 0; i < len; i++) {
				u = list.get(i);
				View v = li.inflate(R.layout.fragment_address_search_item, l,
						false);
				v.setOnClickListener(this);
				v.setTag(u);
				TextView name = (TextView) v.findViewById(R.id.txt_name);
				TextView info = (TextView) v.findViewById(R.id.txt_address);

				name.setText(u.title + ", " + u.vicinity);
				info.setVisibility(View.GONE);

				l.addView(v);

				v.findViewById(R.id.divider).setVisibility(
						i < len - 1 ? View.VISIBLE : View.GONE);
			}
		} else {
			linear.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Renders any lists whose responses came back before the views existed.
		if (getActivity() != null) {
			updateUI(mLinearRecent, mListRecent);
			updateUI(mLinearAddress, mListData);
		}
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText(mType.toUpperCase());
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the address-select request is passed on; the fragment then
		// removes itself from the back stack.
		if (requestCode == AddressSelectFragment.REQUEST_CODE_SET_ADDRESS && resultCode == Activity.RESULT_OK) {
			setResult(requestCode, resultCode, data);
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	public static final int REQUEST_CODE_UPDATE_ADDRESS = 1101;

	@Override
	public void onClick(View v) {
		// Tagged rows are handled first. A saved address opens as it is, while a prediction or a
		// search result is wrapped in a new UserAddress whose Address is the description or
		// vicinity. Untagged views, or views where this throws, fall through to the switch on view
		// id.
		Object u;
		try {
			u = v.getTag();
			if (u != null) {
				if (u instanceof UserAddress) {
					((DefaultActivity) getActivity()).showFragment(
							AddressSelectFragment.newInstance(isCampaign,
									mType, (UserAddress) u, isEdit), true);
					return;
				} else if (u instanceof Prediction) {
					Prediction p = (Prediction) u;
					UserAddress ua = new UserAddress();
					ua.googlePrediction = p;
					ua.Address = p.description;
					((DefaultActivity) getActivity()).showFragment(
							AddressSelectFragment.newInstance(isCampaign,
									mType, ua, isEdit), true);
					return;
				} else if (u instanceof Result) {
					Result p = (Result) u;
					UserAddress ua = new UserAddress();
					ua.galdalinSearchResult = p;
					ua.Address = p.vicinity;
					((DefaultActivity) getActivity()).showFragment(
							AddressSelectFragment.newInstance(isCampaign,
									mType, ua, isEdit), true);
					return;
				}
			}
		} catch (Exception e) {
		}
		switch (v.getId()) {
		case R.id.btn_back:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.btn_searchmap:
			SearchMapFragment f = SearchMapFragment.newInstance(mType);
			((DefaultActivity) getActivity()).showFragment(f, true);
			break;
		// The current location always opens in non-edit mode through the three-argument
		// newInstance.
		case R.id.btn_use_current:
			if (mCurrentAddress != null) {
				AddressSelectFragment selectFragment = AddressSelectFragment.newInstance(
						mType, mCurrentAddress, false);
				((DefaultActivity) getActivity()).showFragment(selectFragment, true);
			}
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Drops any pending search, so only a 600 ms pause after the last keystroke fires one;
		// typing "abc" quickly yields a single request.
		mHandler.removeMessages(1);
		// With showOwnAddress false, an empty box shows the empty search section and sends no
		// request.
		if (s.length() == 0 && mShowOwnAddress) {
			mLinearDefault.setVisibility(View.VISIBLE);
			mLinearSearch.setVisibility(View.GONE);
			mViewSearchProgress.setVisibility(View.GONE);
			isEdit = true;
		} else {
			mLinearDefault.setVisibility(View.GONE);
			mLinearSearch.setVisibility(View.VISIBLE);
			mViewSearchProgress.setVisibility(View.GONE);
			if (s.length() > 0) {
				// search is delayed until typing pauses
				mHandler.sendEmptyMessageDelayed(1, 600);
				isEdit = false;
			}
		}
	}

	/**
	 * Built with this fragment as its callback, so delayed messages come back to handleMessage.
	 */
	Handler mHandler = new Handler(this);

	/**
	 * Tag of the search request in flight, or null when none is pending.
	 */
	private String previousCall = null;

	boolean mShowOwnAddress = true;

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			// Cancels the earlier request under the "webtracking" tag, the same tag
			// mGaldalinSearchListener is built with.
			if (previousCall != null) {
				CancelableCallback.cancel(previousCall);
				previousCall = null;
			}
			String search = mTxtSearch.getText().toString();
			// If encoding throws, the raw text is sent unchanged.
			try {
				search = URLEncoder.encode(search, "UTF-8");
			} catch (Exception e) {
			}
			// Latitude and longitude stay 0 when there is no last known location or the host is
			// not a HomeActivity.
			double lat = 0;
			double lon = 0;
			Location last = null;
			try {
				last = ((HomeActivity) getActivity()).getLastKnownLocation();
			} catch (Exception e) {
			}
			if (last != null)
				try {
					lat = last.getLatitude();
					lon = last.getLongitude();
				} catch (Exception e) {
					e.printStackTrace();
				}
			((LinearLayout) mLinearSearch.findViewById(R.id.linear))
					.removeAllViews();
			mViewSearchProgress.setVisibility(View.VISIBLE);

			try {
				JSONObject param = new JSONObject();
				param.put("lat", lat);
				param.put("lng", lon);
				param.put("keyword", search);
				previousCall = "webtracking";
				NetworkManager.WebTrack(param, mGaldalinSearchListener);
			} catch (Exception e) {
			}
		}
		// Returns false whether or not the message was a search message.
		return false;
	}

	/**
	 * Renders Volley predictions when status is "OK", otherwise shows the status in a toast; the
	 * spinner is hidden in both paths and on error.
	 */
	DefaultListener<GooglePredictions> mSearchListener = new DefaultListener<GooglePredictions>() {

		@Override
		public void onResponse(GooglePredictions response) {
			mViewSearchProgress.setVisibility(View.GONE);
			if ("OK".equals(response.status)) {
				if (getActivity() != null)
					updatePredictionsUI(mLinearSearch, response.predictions);
			} else {
				Toast.makeText(getActivity(), "Error: " + response.status,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mViewSearchProgress.setVisibility(View.GONE);
			Toast.makeText(getActivity(),
					"Error: " + error.getLocalizedMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	};

	DefaultListener<GaldalinAddressSearch> mGaldalinSearchListener = new DefaultListener<GaldalinAddressSearch>(
			"webtracking") {

		@Override
		public void onSuccess(Response httpResponse, Response rawResponse) {
			// The response is converted and the spinner hidden. A status of "OK" renders the
			// results, while any other status is shown in a toast. If conversion throws, only the
			// spinner is hidden.
			super.onSuccess(httpResponse, rawResponse);
			try {
				GaldalinAddressSearch response = Converter
						.toGaldalinAddressSearch(httpResponse);
				mViewSearchProgress.setVisibility(View.GONE);
				if ("OK".equals(response.status)) {
					if (getActivity() != null)
						updateSearchResultsUI(mLinearSearch, response.results);
				} else {
					Toast.makeText(getActivity(), "Error: " + response.status,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				mViewSearchProgress.setVisibility(View.GONE);
			}
		}

		@Override
		public void onFailure(RetrofitError error) {
			// Hides the spinner and reports the failure through showErrorToast.
			super.onFailure(error);
			mViewSearchProgress.setVisibility(View.GONE);
			showErrorToast(getActivity(), error);
		}
	};

}
