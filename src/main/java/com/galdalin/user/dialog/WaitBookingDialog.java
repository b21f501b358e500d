/*
 * Shows a full-screen wait screen while an order looks for drivers, polls the server for drivers
 * and runs a 60-second countdown per search attempt. Polling starts once setOrderUserGUid supplies
 * an id: each message on mHandler calls getDriver, whose callbacks post the next message while the
 * dialog shows and fewer than MAX_ATTEMPT countdowns have run out. The countdown ticks through
 * update on mTimeHandler; when it ends with no driver found, the view switches to the end group,
 * which clears mIsMainView and so also halts polling. On dismiss the driver count, order id and
 * mResultCode go back to the target fragment.
 */
package com.galdalin.user.dialog;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.model.CompanyLogoData;
import com.galdalin.user.model.GetDriverForPreOrderResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.galdalin.user.view.RoundedImageView;
import com.skyfishjy.library.RippleBackground;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WaitBookingDialog extends DialogFragment implements
		View.OnClickListener, Handler.Callback {
	/**
	 * Request code under which this fragment receives CancelOrderConfirmDialog's result.
	 */
	public static final int REQUEST_CODE_CANCEL_ORDER = 0;
	/**
	 * Result codes passed to the target fragment on dismiss; mResultCode stays 0 when the dialog
	 * is closed by btn_dismiss or contact us.
	 */
	public static final int RESULT_CODE_SELECT_DRIVER = -81;
	public static final int RESULT_CODE_SHARE = -80;

	private LinearLayout mLinearSlider;

	/**
	 * Countdowns that may run out before search again is replaced by contact us and cancel, and
	 * before polling stops rescheduling itself.
	 */
	public static final int MAX_ATTEMPT = 2;
	/**
	 * Ticks per countdown; one tick is posted each second, so an attempt lasts about 60 seconds.
	 */
	public static final int MAX_COUNTER = 60;

	public static final WaitBookingDialog newInstance(Fragment target,
			int requestCode) {
		WaitBookingDialog f = new WaitBookingDialog();
		// The target fragment receives the result in onDismiss through onActivityResult with this
		// request code.
		f.setTargetFragment(target, requestCode);
		return f;
	}

	private ViewPager mCompanyImageSlider;

	private LinearLayout mLinearFound;
	private View mBtnDismiss;
	private View mBtnShare;
	private View mBtnContactUs;
	private TextView mTxtDriver;
	private View mBtnCancel2;
	private View mBtnCancel;
	private View mBtnChooseDriver;
	private Button mBtnSearch;
	private TextView mTxtSearch;
	private View mCancelProgress;

	private View mGroupContactUs;
	private View mGroupCancel;
	private LinearLayout mGroupBottomBtns;
	private View mGroupMainButtons;
	private View mGroupMainFrame;
	private View mGroupBookEnds;
	private View mGroupSearchAgain;

	/**
	 * Ticks elapsed in the current countdown, from 0 to MAX_COUNTER; also drives the logo slider
	 * page.
	 */
	private int mCounter;

	private Timer mTimer;
	private Handler mTimeHandler = new Handler();

	private TextView mTxtCounter;

	private int mCurrentPage;
	private RippleBackground mRipple;
	/**
	 * Null until setOrderUserGUid gives an id; polling and the dismiss button both wait for it.
	 */
	private String mOrderUserGUid = null;
	/**
	 * Messages to this handler, all with what = 1, reach handleMessage and trigger one poll each.
	 */
	private Handler mHandler = new Handler(this);
	private boolean mIsFound = false;
	private Handler mCancelHandler = new Handler();
	private Runnable mCancelPost;

	/**
	 * False while the end group shows; handleMessage then skips polling.
	 */
	private boolean mIsMainView = true;
	/**
	 * Driver count from the last successful poll, compared with the next one to decide whether to
	 * notify.
	 */
	private int mLastDriverCount = 0;
	/**
	 * Number of countdowns that ran out; compared with MAX_ATTEMPT.
	 */
	private int mSearchAttempt = 0;
	private int mResultCode = 0;
	private RoundedImageView[] mImgViews;
	/**
	 * Set in onCreate and cleared in onDismiss; pending poll callbacks check it before
	 * rescheduling.
	 */
	private boolean mIsShowing;
	/**
	 * Kept so views built again in onCreateView can be refilled with the last driver pictures.
	 */
	GetDriverForPreOrderResponse mLastResponse;
	/**
	 * Registered only between onResume and onPause; a broadcast puts its message extra into the
	 * search text and relabels the search button, which still runs search again on click.
	 */
	private BroadcastReceiver mDriverAvailableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getStringExtra("message");
			if (mTxtSearch != null && mBtnSearch != null) {
				mTxtSearch.setText(msg);
				mBtnSearch.setText("SHOW");
			}
		}
	};

	private Callback<List<CompanyLogoData>> companyLogoCallback = new Callback<List<CompanyLogoData>>() {
		@Override
		public void success(List<CompanyLogoData> companyLogoData,
				Response response) {
			generateCompanyLogo(companyLogoData);
		}

		@Override
		public void failure(RetrofitError error) {

		}
	};

	private void generateCompanyLogo(List<CompanyLogoData> companyLogoDataList) {
		ImageAdapter imageAdapter = new ImageAdapter(getActivity(),
				companyLogoDataList);
		mCompanyImageSlider.setAdapter(imageAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mDriverAvailableReceiver, new IntentFilter("DRIVER-AVAILABLE"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mDriverAvailableReceiver);
	}

	/**
	 * One page per logo; each page's view is also its key, which is why isViewFromObject compares
	 * by identity.
	 */
	class ImageAdapter extends PagerAdapter {
		Context mContext;
		public List<CompanyLogoData> companyLogoDataList;

		public ImageAdapter(Context c, List<CompanyLogoData> companyLogoDatas) {
			mContext = c;
			companyLogoDataList = companyLogoDatas;
		}

		@Override
		public int getCount() {
			return companyLogoDataList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// A new NetworkImageView is made per page and loads its URL through the shared Volley
			// image loader.
			NetworkImageView imageView = new NetworkImageView(mContext);
			imageView.setImageUrl(
					companyLogoDataList.get(position).getUrl(),
					VolleyImageCacheManager.getInstance().getImageLoader());
			((ViewPager) container).addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((NetworkImageView) object);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFullscreen);
		// Set here, not in onCreateView, so messages handled after creation can poll until
		// dismiss.
		mIsShowing = true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * May be called before or after the view exists; onCreateView reads the same field to enable
	 * the dismiss button. A null id disables dismiss and starts no polling.
	 */
	public void setOrderUserGUid(String orderUserGUid) {
		mOrderUserGUid = orderUserGUid;
		try {
			if (mBtnDismiss != null) {
				mBtnDismiss.setEnabled(mOrderUserGUid != null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("xxx", "here 1");
		if (mOrderUserGUid != null) {
			Log.d("xxx", "here 2");
			// Starts polling for drivers via handleMessage
			mHandler.sendEmptyMessageDelayed(1, 1000L);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_wait_booking, container,
				false);

		Window window = getDialog().getWindow();

		// Window fills the screen with no dimming and a transparent background, so the layout
		// draws the whole screen.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		mTxtDriver = (TextView) v.findViewById(R.id.txt_driver);
		mBtnChooseDriver = v.findViewById(R.id.btn_choose_driver);
		mBtnChooseDriver.setOnClickListener(this);

		mBtnDismiss = v.findViewById(R.id.btn_dismiss);
		mBtnDismiss.setOnClickListener(this);

		mBtnDismiss.setEnabled(mOrderUserGUid != null);

		mBtnShare = v.findViewById(R.id.btn_waitbook_share);
		mBtnShare.setOnClickListener(this);

		mRipple = (RippleBackground) v.findViewById(R.id.ripple);
		mRipple.startRippleAnimation();

		// Starts from the last known count, which is 0 until a poll succeeds.
		mTxtDriver.setText(Html.fromHtml("We found <font color='red'>"
				+ mLastDriverCount + "</font> drivers"));

		mLinearSlider = (LinearLayout) v.findViewById(R.id.linear_slider);
		mLinearFound = (LinearLayout) v.findViewById(R.id.linear_found);
		mTxtCounter = (TextView) v.findViewById(R.id.txt_counter);

		mImgViews = new RoundedImageView[] {
				(RoundedImageView) v.findViewById(R.id.img1),
				(RoundedImageView) v.findViewById(R.id.img2),
				(RoundedImageView) v.findViewById(R.id.img3),
				(RoundedImageView) v.findViewById(R.id.img4) };

		if (mLastResponse != null) {
			updateGetDriver(mLastResponse);
		}

		mCompanyImageSlider = (ViewPager) v
				.findViewById(R.id.image_slider);

		// The slider is driven by the timer only, so user swipes are swallowed
		mCompanyImageSlider.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mGroupMainFrame = v.findViewById(R.id.wait_book_main_frame);
		mGroupMainButtons = v.findViewById(R.id.wait_book_buttons);
		mGroupBookEnds = v.findViewById(R.id.wait_book_end_group);
		mGroupSearchAgain = v.findViewById(R.id.wait_book_search_again);
		mGroupContactUs = v.findViewById(R.id.wait_book_contact_us);
		mGroupCancel = v.findViewById(R.id.wait_book_cancel_buttons);

		mGroupBottomBtns = (LinearLayout) v.findViewById(R.id.layout_button);

		mTxtSearch = (TextView) v.findViewById(R.id.txt_search_again);
		mBtnSearch = (Button) v.findViewById(R.id.btn_search_again);
		mBtnSearch.setOnClickListener(this);

		mBtnContactUs = v.findViewById(R.id.btn_contact_us);
		mBtnContactUs.setOnClickListener(this);

		mBtnCancel = v.findViewById(R.id.btn_wait_cancel);

		mBtnCancel2 = v.findViewById(R.id.btn_end_cancel);
		mBtnCancel2.setOnClickListener(this);
		// This end-group cancel button starts hidden and disabled.
		mBtnCancel2.setVisibility(View.GONE);
		mBtnCancel2.setEnabled(false);

		// Starts in the not-found layout: share and logo slider shown, driver buttons hidden.
		showSearchResult(false);

		mCancelProgress = v.findViewById(R.id.cancel_progress);

		mCancelHandler = new Handler();
		mCancelPost = new Runnable() {
			@Override
			public void run() {
				cancelRequestPreOrder(mIsFound);
			}
		};
		// Cancel requires holding the button for 1.5 seconds
		mBtnCancel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isTouched = false;

				// Returning true on ACTION_DOWN keeps the following UP or CANCEL coming to this
				// listener; lifting the finger before 1.5 seconds removes the pending cancel.
				// Other actions return false.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCancelProgress.setVisibility(View.VISIBLE);
					mCancelHandler.postDelayed(mCancelPost, 1500L);
					isTouched = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					mCancelProgress.setVisibility(View.GONE);
					mCancelHandler.removeCallbacks(mCancelPost);
					isTouched = true;
				}

				return isTouched;
			}
		});

		// The countdown starts as the view is built, even before an order id arrives.
		prepareTimer();

		// Logos are fetched only when the country code is +62; otherwise the slider has no
		// adapter.
		if (Util.mCountryCode.equalsIgnoreCase("+62")) {
			Util.getLogisticLogos(companyLogoCallback);
		} else if (Util.mCountryCode.equalsIgnoreCase("+63")) {

		}

		return v;
	}

	private void cancelRequestPreOrder(boolean isDriverFound) {

		// The confirm dialog receives the order id and whether drivers were found, and reports
		// back to this fragment with REQUEST_CODE_CANCEL_ORDER.
		CancelOrderConfirmDialog preOrderCancelOrder = CancelOrderConfirmDialog
				.newInstance(mOrderUserGUid, isDriverFound);
		preOrderCancelOrder.setTargetFragment(this,
				REQUEST_CODE_CANCEL_ORDER);
		preOrderCancelOrder.show(getFragmentManager(), "WaitBook");

		try {
			FragmentActivity activity = getActivity();
			// Runs the show transaction at once; if the fragment is detached, getActivity returns
			// null and the exception is caught and printed.
			activity.getSupportFragmentManager().executePendingTransactions();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_waitbook_share:
			mResultCode = RESULT_CODE_SHARE;
			dismiss();
			break;

		case R.id.btn_choose_driver:
			mResultCode = RESULT_CODE_SELECT_DRIVER;
			dismiss();
			break;

		case R.id.btn_dismiss:
			dismiss();
			break;

		case R.id.btn_end_cancel:
			cancelRequestPreOrder(mIsFound);
			break;

		case R.id.btn_search_again:
			// Resets the countdown and shows the main frame, which sets mIsMainView again so the
			// message sent a second later polls.
			prepareTimer();

			mHandler.sendEmptyMessageDelayed(1, 1000L);
			break;

		case R.id.btn_contact_us:
			Intent i = new Intent(getContext(), ContactZendeskActivity.class);
			startActivity(i);
			dismiss();
			break;

		case R.id.btn_wait_cancel:
			cancelRequestPreOrder(mIsFound);
			break;

		default:
			break;
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mIsShowing = false;
		try {
			// Drops pending polls; in-flight callbacks then see mIsShowing false and do not
			// reschedule. Exceptions such as a null timer are swallowed.
			mHandler.removeMessages(1);
			// Ends the countdown with the dialog.
			mTimer.cancel();
			mTimeHandler.removeCallbacks(update);
		} catch (Exception ex) {

		}

		try {
			// Extras carry the last driver count and order id; without a target fragment the call
			// throws and is silently caught.
			Intent intent = new Intent();
			intent.putExtra("count", mLastDriverCount);
			intent.putExtra("UserOrderGuID", mOrderUserGUid);
			getTargetFragment().onActivityResult(getTargetRequestCode(),
					mResultCode, intent);
		} catch (Exception ex) {

		}
	}

	private void getDriver() {
		try {
			JSONObject param = new JSONObject();
			param.put("UserOrderGuID", mOrderUserGUid);

			NetworkManager
					.getApi(
							"GetDriverForPreOrder",
							param,
							GetDriverForPreOrderResponse.class,
							new DefaultListener<GetDriverForPreOrderResponse>() {
								@Override
								public void onSuccess(
										final Response result,
										final Response httpResponse) {

									super.onSuccess(result, httpResponse);
									try {

										// The converted response wraps the real payload in its own
										// GetDriverForPreOrder field, which is unwrapped here.
										GetDriverForPreOrderResponse res = Converter
												.toGetDriverForPreOrder(result);

										res = res.GetDriverForPreOrder;

										if (res != null && res.Data != null
												&& res.Data.GetDriverForPreOrder != null
												&& res.Data.GetDriverForPreOrder.DriverList != null) {

											int newDriverCount = res.Data.GetDriverForPreOrder.DriverList
													.size();

											// Notifies only when the count rises, e.g. 2 to 3
											// notifies, 3 to 1 or 3 to 3 does not.
											if (newDriverCount > mLastDriverCount) {
												showNotification(newDriverCount);
											}

											mLastDriverCount = newDriverCount;
											mIsFound = mLastDriverCount <= 0 ? false
													: true;

											mBtnChooseDriver
													.setEnabled(mIsFound);

											showSearchResult(mIsFound);
											mTxtDriver
													.setText(Html
															.fromHtml("We found <font color='red'>"
																	+ mLastDriverCount
																	+ "</font> drivers"));

											updateGetDriver(res);
										}

										// Successful polls repeat every 5 seconds and failed ones
										// every second, both only while showing and under
										// MAX_ATTEMPT expired countdowns; a response without a
										// driver list still reschedules.
										if (mIsShowing
												&& mSearchAttempt < MAX_ATTEMPT) {
											mHandler.sendEmptyMessageDelayed(1,
													5000L);
										}
									} catch (Exception ex) {
									}
								}

								@Override
								public void onFailure(
										final RetrofitError error) {
									super.onFailure(error);
									if (mIsShowing
											&& mSearchAttempt < MAX_ATTEMPT) {
										mHandler.sendEmptyMessageDelayed(1,
												1000L);
									}
								}
							});

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fills the four avatar slots in driver-list order and hides the slots left over; e.g. 2
	 * drivers show img1 and img2 and hide img3 and img4. Any exception, such as a null Data field,
	 * is swallowed and leaves the slots as they were.
	 */
	private void updateGetDriver(GetDriverForPreOrderResponse res) {

		if (res != null) {
			try {
				mLastResponse = res;

				int count = 0;

				for (GetDriverForPreOrderResponse.Driver driver : res.Data.GetDriverForPreOrder.DriverList) {
					mImgViews[count].setDefaultImageResId(R.drawable.img_profpic_placeholder);
					mImgViews[count]
							.setImageUrl(
									driver.ProfilePicture,
									VolleyImageCacheManager.getInstance()
											.getImageLoader());
					mImgViews[count].setVisibility(View.VISIBLE);

					count++;
				}

				for (int i = count; i < 4; i++) {
					mImgViews[i].setVisibility(View.GONE);
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Found shows the bottom buttons, choose driver and the avatar row; not found shows share and
	 * the logo slider instead.
	 */
	private void showSearchResult(boolean isFound) {

		if (isFound) {
			mBtnShare.setVisibility(View.GONE);
			mGroupBottomBtns.setVisibility(View.VISIBLE);

			mBtnChooseDriver.setVisibility(View.VISIBLE);
			mLinearSlider.setVisibility(View.GONE);
			mLinearFound.setVisibility(View.VISIBLE);
		} else {
			mBtnShare.setVisibility(View.VISIBLE);
			mGroupBottomBtns.setVisibility(View.GONE);
			mBtnChooseDriver.setVisibility(View.GONE);

			mLinearSlider.setVisibility(View.VISIBLE);
			mLinearFound.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean handleMessage(final Message msg) {
		if (mIsShowing && mIsMainView) {
			getDriver();
		}
		return false;
	}

	/**
	 * With 4 logos, mCounter 7 gives (7 / 3) % 4 = 2, so each logo stays for 3 ticks and the
	 * slider wraps after 12.
	 */
	private void updateSlider() {
		if (mCompanyImageSlider != null) {
			if (mCompanyImageSlider.getAdapter() != null) {
				int tSecond = 3;
				int count = mCompanyImageSlider.getAdapter().getCount();

				if (count > 0) {
					// Advance one logo every tSecond ticks
					mCurrentPage = (mCounter / tSecond) % count;

					mCompanyImageSlider.setCurrentItem(mCurrentPage, true);
				}
			}
		}
	}

	/**
	 * Runs once per second on mTimeHandler. mCounter 0 shows 60 and ends at 1; mCounter 59 shows
	 * 1; at mCounter 60 the remainder is 0, so the attempt ends, the timer stops and mCounter
	 * resets.
	 */
	private Runnable update = new Runnable() {
		@Override
		public void run() {

			int remainCounter = (MAX_COUNTER - mCounter);
			if (remainCounter > 0) {
				mCounter++;
				mTxtCounter.setText(String.valueOf(remainCounter));
				updateSlider();
			} else {
				mSearchAttempt++;
				stopTimer();
				mCounter = 0;
			}
		}
	};

	/**
	 * A new Timer is created on every call and replaces the previous one. Its first tick has no
	 * delay, so 60 shows at once. Ticks are posted to mTimeHandler so views are touched only on
	 * that handler's thread.
	 */
	private void prepareTimer() {
		mCounter = 0;

		if (mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mTimeHandler.post(update);
			}
		}, 0, 1000);

		// Also sets mIsMainView, so polling is allowed again after an expired attempt.
		showFrames(true);
	}

	/**
	 * Called when a countdown expires; if drivers were found the main frame stays and only the
	 * timer stops.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}

		if (!mIsFound) {
			// After the first expiry mSearchAttempt is 1, so search again is offered; after the
			// second it is 2, and contact us and cancel are shown instead.
			showFrames(false, true, mSearchAttempt < MAX_ATTEMPT);
		}
	}

	private void showFrames(boolean isShowMain) {
		mIsMainView = isShowMain;

		if (isShowMain) {
			mGroupMainFrame.setVisibility(View.VISIBLE);
			mGroupMainButtons.setVisibility(View.VISIBLE);

			mGroupBookEnds.setVisibility(View.GONE);
		} else {
			mGroupMainFrame.setVisibility(View.GONE);
			mGroupMainButtons.setVisibility(View.GONE);

			mGroupBookEnds.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * isRemains matters only when search again is offered, where it sets choose driver from
	 * mIsFound; otherwise the contact-us and cancel groups are shown.
	 */
	private void showFrames(boolean isShowMain, boolean isRemains,
			boolean enableSearchAgain) {
		showFrames(isShowMain);

		if (enableSearchAgain) {
			mGroupContactUs.setVisibility(View.GONE);
			mGroupCancel.setVisibility(View.GONE);

			if (isRemains) {
				if (mIsFound) {
					mBtnChooseDriver.setVisibility(View.VISIBLE);
				} else {
					mBtnChooseDriver.setVisibility(View.GONE);
				}
			}
		} else {
			mGroupContactUs.setVisibility(View.VISIBLE);
			mGroupCancel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Skipped when detached. Notification id 0 is fixed, so each new alert replaces the last one;
	 * the text matches the on-screen driver count.
	 */
	private void showNotification(int count) {
		if (getActivity() != null) {
			Spanned text = Html.fromHtml("We found <font color='red'>" + count
					+ "</font> drivers");

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					getActivity())
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(
							getResources().getString(R.string.app_name))
					.setSound(
							Uri.parse("android.resource://"
									+ getActivity().getPackageName() + "/"
									+ R.raw.impressedbell)).setContentText(text);

			// The vibration pattern alternates 1000 ms of waiting and 1000 ms of vibration,
			// starting with a wait.
			builder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });

			// The content intent wraps an empty Intent, and auto-cancel removes the notification
			// when it is tapped.
			PendingIntent resultPendingIntent = PendingIntent
					.getActivity(getActivity(), 0, new Intent(), 0);

			builder.setContentIntent(resultPendingIntent);
			builder.setAutoCancel(true);

			NotificationManager notificationManager = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(0, builder.build());
		}
	}
}
