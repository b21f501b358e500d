/*
 * Offers three top-up buttons. Their labels and amounts depend on the current profile's country
 * code, read once when the view is built and kept in mCountryCode for onClick. A click sends
 * TopUp, then sends StartTopUp with the returned order id. If StartTopUp answers valid, it opens a
 * payment browser fragment at the returned url. When that browser reports back with its
 * payment-done request code, onActivityResult sends TopUpWallet with the order id from the result
 * extras and shows the server's message.
 */
package com.galdalin.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.TopupRequest;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;

import java.util.Iterator;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TopupFragment extends DefaultFragment implements View.OnClickListener {
	private Button mTopUpOne;
	private Button mTopUpTwo;
	private Button mTopUpThree;
	/**
	 * Set by initTextButton during onCreateView and read by onClick, so a click depends on the
	 * view having been built first.
	 */
	private String mCountryCode;

	public TopupFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_topup, container, false);
		mTopUpOne = (Button) v.findViewById(R.id.btn_topup50);
		mTopUpTwo = (Button) v.findViewById(R.id.btn_topup100);
		mTopUpThree = (Button) v.findViewById(R.id.btn_topup200);

		mTopUpOne.setOnClickListener(this);
		mTopUpTwo.setOnClickListener(this);
		mTopUpThree.setOnClickListener(this);

		// Runs after the three buttons are looked up, because it sets their text.
		initTextButton();
		return v;
	}

	private void initTextButton() {
		ViewProfileResponse.Profile profile = Util.getCurrentProfile();
		// CountryCode must not be null, because equals is called on it here and in every onClick
		// branch.
		mCountryCode = profile.CountryCode;

		// Only "+63" gets the first set of labels. Any other code, including an empty one, falls
		// to the Rp labels, and onClick matches the same split.
		if (mCountryCode.equals("+63")) {
			mTopUpOne.setText("TOP UP \u20B1 200");
			mTopUpTwo.setText("TOP UP \u20B1 500");
			mTopUpThree.setText("TOP UP \u20B1 1,000");
		} else {
			mTopUpOne.setText("TOP UP Rp 50.000,-");
			mTopUpTwo.setText("TOP UP Rp 100.000,-");
			mTopUpThree.setText("TOP UP Rp 200.000,-");
		}

	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText("TOP UP");
		return true;
	}

	@Override
	public void onClick(View v) {
		// Stays 0 for any view other than the three buttons, so no request is sent. For example,
		// btn_topup100 gives 500 under "+63" and 100000 otherwise.
		int topup = 0;
		switch (v.getId()) {
		case R.id.btn_topup50:
			if (mCountryCode.equals("+63")) {
				topup = 200;
			} else {
				topup = 50000;
			}
			break;
		case R.id.btn_topup100:
			if (mCountryCode.equals("+63")) {
				topup = 500;
			} else {
				topup = 100000;
			}
			break;
		case R.id.btn_topup200:
			if (mCountryCode.equals("+63")) {
				topup = 1000;
			} else {
				topup = 200000;
			}
			break;
		default:
			break;
		}

		if (topup > 0) {
			try {
				showWait();

				// Two steps. TopUp returns a TopupRequest, and its order_id is sent to StartTopUp.
				// The payment browser is then opened with the TopupRequest's url, once StartTopUp
				// has answered valid. Every failure path hides the wait indicator.
				NetworkManager.TopUp(topup, new DefaultListener<TopupRequest>() {
					@Override
					public void onFailure(RetrofitError error) {
						super.onFailure(error);
						showErrorAlert(error);
						hideWait();
					}

					@Override
					public void onSuccess(retrofit.client.Response successResponse, retrofit.client.Response clientResponse) {
						super.onSuccess(successResponse, clientResponse);
						try {
							// Kept final because the inner StartTopUp listener reads its url only
							// after the second reply arrives.
							final TopupRequest response = Converter.toTopUpRequest(successResponse);
							JSONObject param = new JSONObject();
							param.put("Order_id", response.order_id);
							NetworkManager.getApi("StartTopUp", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {
								@Override
								public void onFailure(RetrofitError error) {
									super.onFailure(error);
									showErrorAlert(error);
									hideWait();
								}

								@Override
								public void onSuccess(retrofit.client.Response successResponse, retrofit.client.Response clientResponse) {
									super.onSuccess(successResponse, clientResponse);

									try {
										DefaultResponse response = Converter.toDefaultResponse(successResponse);
										// The StartTopUp result is nested under a member of the
										// same name. If it is null, the isValid call throws and
										// the catch below shows the generic error.
										DefaultResponse startTopUp = response.StartTopUp;
										if (!startTopUp.isValid()) {
											hideWait();
											showAlert("Error " + startTopUp.Message);
											return;
										}
									} catch (Exception e) {
										hideWait();
										showAlert(getResourceString(R.string.default_request_error));
										return;
									}

									// The wait indicator is hidden before navigating, so it is not
									// left showing over the payment browser.
									hideWait();
									// The screen may have been left before the reply came.
									if (getActivity() != null)
										((HomeActivity) getActivity()).showFragment(BookingPaymentBrowserFragment.newInstance(response.url), true);
								}
							});
						} catch (Exception e) {
							// Reached when converting the TopUp reply or building the JSON
							// parameter fails. The StartTopUp request is then never sent.
							hideWait();
							showAlert(getResourceString(R.string.default_request_error));
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the payment-done code is handled here. Every other request code goes on to the
		// superclass.
		switch (requestCode) {
		case BookingPaymentBrowserFragment.REQUEST_CODE_PAYMENT_DONE:
			// The result Intent is expected to carry extras, and the order id is read from them.
			Bundle b = data.getExtras();
			Iterator<String> keys = b.keySet().iterator();
			while (keys.hasNext()) {
				String s = keys.next();
				Log.d("xxx", "finish " + s + " = " + b.get(s));
			}

			try {
				JSONObject param = new JSONObject();
				// The order id is read under the lowercase key "order_id" and sent as "Order_id",
				// the same key StartTopUp received.
				param.put("Order_id", b.getString("order_id"));
				showWait();

				NetworkManager.getApi("TopUpWallet", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {
					@Override
					public void onSuccess(retrofit.client.Response successResponse, retrofit.client.Response clientResponse) {
						super.onSuccess(successResponse, clientResponse);
						DefaultResponse response = Converter.toDefaultResponse(successResponse);
						// The outcome is nested under the TopUpWallet member.
						response = response.TopUpWallet;
						// A valid answer shows the server message as it is. An invalid one shows
						// it prefixed with "Error ".
						if (response.isValid()) {
							showAlert(response.Message);
						} else
							showAlert("Error " + response.Message);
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
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

}
