/*
 * Lists the user's orders under two tabs. The "from" tab is served by GetUserOrderList and the
 * "to" tab by GetUserReceiverOrderList, ten rows per page, with paging on scroll, a refresh
 * control moved into the action bar and cancelling of rows. request(pageIndex) is the single
 * loader: page 1 empties mListData, and each valid reply appends to it. mTotalCount and
 * mRemovedCount drive onLoadMore's next page. mIsRequesting marks a call in flight and gates both
 * reply handling and the empty-list labels, while mPrevCall lets a new request cancel the previous
 * callback. Tapping a row opens a screen chosen by the order's status and the selected tab.
 */
package com.galdalin.user.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.adapter.TrackOrderListAdapter;
import com.galdalin.user.dialog.WaitBookingDialog;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.GetUserOrderListResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.CancelableCallback;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.LoadMoreListener;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class TrackOrderFragment extends DefaultFragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoadMoreListener.Callback {
	/**
	 * Passed to WaitBookingDialog as its request code and matched in onActivityResult to route the
	 * dialog's result.
	 */
	public static final int REQUEST_WAIT_DIALOG = 4609;

	/**
	 * Detached from the inflated layout in onCreateView and placed into the action bar's right
	 * frame by showActionBar.
	 */
	View mBtnRight;
	View mBtnProgress;
	View mBtnRefresh;

	View mFromTab;
	View mToTab;
	/**
	 * Chooses which list API request calls, which reply member is read and which empty-list label
	 * may show.
	 */
	boolean mIsFromTabSelected = true;
	
	View mEmptyFrom;
	View mEmptyTo;
	ListView mListView;
	TrackOrderListAdapter mListAdapter;
	/**
	 * The same list object is handed to the adapter, so it is only ever changed in place and then
	 * followed by a notify call.
	 */
	List<GetUserOrderListResponse.UserOrder> mListData;
	/**
	 * Taken from the last valid reply and compared by onLoadMore against the rows loaded so far.
	 */
	int mTotalCount;
	// Rows cancelled from the list since page 1: the server still lists them.
	int mRemovedCount;
	
	LoadMoreListener mLoadMoreListener = null;
	/**
	 * Becomes true once showActionBar has placed mBtnRight. While it is false, onActivityCreated
	 * asks the activity to recheck the fragment.
	 */
	boolean mIsNavBarUpdated = false;
	/**
	 * A tag passed to DefaultListener and later to CancelableCallback.cancel, so the next request
	 * can drop this callback.
	 */
	String mPrevCall = null;

	/**
	 * While this is false, list replies are ignored. It is set before each call and cleared after
	 * each reply or failure.
	 */
	boolean mIsRequesting = false;
	
	/**
	 * The request code and order id are read back by showAdditionalFragment to open a follow-up
	 * screen.
	 */
	public static final TrackOrderFragment newInstance(int requestCode, String userOrderGuid) {
		TrackOrderFragment f = new TrackOrderFragment();
		Bundle args = new Bundle();
		args.putInt("requestCode", requestCode);
		args.putString("UserOrderGuID", userOrderGuid);
		f.setArguments(args);
		return f;
	}
	
	public static final TrackOrderFragment newInstance(int requestCode) {
		TrackOrderFragment f = new TrackOrderFragment();
		Bundle args = new Bundle();
		args.putInt("requestCode", requestCode);
		f.setArguments(args);
		return f;
	}
	
	public TrackOrderFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListData = new ArrayList<GetUserOrderListResponse.UserOrder>();
		// Starting as true keeps both empty-list labels hidden until the first reply has arrived.
		mIsRequesting = true;
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_trackorder, container, false);
		
		mBtnRight = view.findViewById(R.id.btn_right);
		// mBtnRight is pulled out of the fragment layout so it can be added to the action bar. A
		// missing parent ends in the catch.
		try {
			ViewManager vm = (ViewManager)mBtnRight.getParent();
			vm.removeView(mBtnRight);
		} catch (Exception e) {
		}
		
		// The refresh and progress views are looked up inside mBtnRight, so they move with it into
		// the action bar.
		mBtnRefresh = mBtnRight.findViewById(R.id.btn_refresh);
		mBtnProgress = mBtnRight.findViewById(R.id.progressBar);
		mBtnRefresh.setOnClickListener(this);
		
		mFromTab = view.findViewById(R.id.txt_from);
		mToTab = view.findViewById(R.id.txt_to);
		mFromTab.setSelected(mIsFromTabSelected);
		mToTab.setSelected(!mIsFromTabSelected);
		
		mFromTab.setOnClickListener(this);
		mToTab.setOnClickListener(this);
		
		mEmptyFrom = view.findViewById(R.id.txt_empty_from);
		mEmptyTo = view.findViewById(R.id.txt_empty_to);
		
		mListView = (ListView)view.findViewById(R.id.listview);
		// The adapter exists here only when the view is rebuilt. On first creation it is attached
		// in onActivityCreated instead.
		if (mListAdapter != null)
			mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(mLoadMoreListener = new LoadMoreListener(this));
		try {
			boolean noFrom = (!mIsRequesting && mIsFromTabSelected && mListData.size() == 0);
			boolean noTo = (!mIsRequesting && !mIsFromTabSelected && mListData.size() == 0);
			mEmptyFrom.setVisibility(noFrom ? View.VISIBLE : View.GONE);
			mEmptyTo.setVisibility(noTo ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
		}
		try {
			// onResume also calls request(1). The later call cancels the earlier one through
			// mPrevCall and resets the list again.
			request(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}
	
	private void showAdditionalFragment(){
		Bundle args = getArguments();
		if(args != null){
			int requestCode = args.getInt("requestCode");
			String userOrderGuid = args.getString("UserOrderGuID");
			
			// Opens the share screen or the driver selection for the given order, depending on the
			// stored code.
			if(requestCode == WaitBookingDialog.RESULT_CODE_SHARE){
				((DefaultActivity)getActivity()).showFragment(new ShareFragment(), true);
			}else if(requestCode == WaitBookingDialog.RESULT_CODE_SELECT_DRIVER){
				((DefaultActivity)getActivity()).showFragment(SelectDriverFragment.newInstance(userOrderGuid), true);
			}
			
			// The code is overwritten with 0 once handled, so a later onActivityCreated with the
			// same arguments does not act on it again.
			args.putInt("requestCode", 0);
		}
	}
	
	private void showWaitBar() {
		// The catch covers a call made before onCreateView has found these views.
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
	public void onLoadMore(LoadMoreListener listener) {
		Log.d("xxx", "on load more "+mListData.size()+" - "+mTotalCount);
		// Works out the next page from the loaded count, cancelled rows included, assuming full
		// pages of 10 (the PageSize in request). For example, 20 items loaded gives 20 / 10 + 1 =
		// page 3.
		int loaded = mListData.size() + mRemovedCount;
		// No request is sent once loaded reaches mTotalCount. For example, with a total of 25 and
		// 20 loaded, page 3 fetches the last 5.
		if (loaded < mTotalCount) {
			request(loaded / 10 + 1);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Built over mListData itself, with this fragment as a listener. onClick's btn_delete case
		// expects the button's tag to be a TrackOrderListAdapter.ViewHolder.
		mListAdapter = new TrackOrderListAdapter(getActivity(), R.layout.fragment_trackorder_item, mListData, this);
		if (mListView != null) {
			mListView.setAdapter(mListAdapter);
		}
		
		// If showActionBar ran before onCreateView, mBtnRight was still null and was never placed,
		// so the activity is asked to run that step again.
		if (!mIsNavBarUpdated) {
			try {
				((DefaultActivity)getActivity()).forceCheckFragment();
			} catch (Exception e) {
			}
		}
		
		showAdditionalFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Reloads from page 1 every time the screen returns to the foreground.
			request(1);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		if (mBtnRight != null) {
			try {
				ViewManager vm = (ViewManager)mBtnRight.getParent();
				vm.removeView(mBtnRight);
			} catch (Exception e) {
			}
			right.addView(mBtnRight);
			mIsNavBarUpdated = true;
		} else {
			mIsNavBarUpdated = false;
		}
		txtTitle.setText("TRACK ORDER");
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case BookingPaymentFragment.REQUEST_CODE_BOOKING_DONE:
			// A finished booking reloads the list from page 1 so the new order appears.
			request(1);
			break;
		case REQUEST_WAIT_DIALOG:
			switch (resultCode) {
			case WaitBookingDialog.RESULT_CODE_SELECT_DRIVER:
				try {
					int count = data.getIntExtra("count", 0);
					// Driver selection opens only when the dialog reports at least one driver.
					if (count > 0) {
						((DefaultActivity)getActivity()).showFragment(SelectDriverFragment.newInstance(data.getStringExtra("UserOrderGuID")), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case WaitBookingDialog.RESULT_CODE_SHARE:
				try {
					((DefaultActivity)getActivity()).showFragment(new ShareFragment(), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			final GetUserOrderListResponse.UserOrder order = (GetUserOrderListResponse.UserOrder)parent.getItemAtPosition(position);
			
			// On the "from" tab, these statuses each open their own screen. Any other status, and
			// every row on the "to" tab, opens the map detail below.
			if (mIsFromTabSelected) {
				if (order.OrderStatus.equalsIgnoreCase("NO-DRIVER")
					|| order.OrderStatus.equalsIgnoreCase("EXPIRED")) {
					
					DeliveryOrderFragment f = DeliveryOrderFragment.newInstance(order);
					((DefaultActivity)getActivity()).showFragment(f, true);
					return;
				}
				if (order.OrderStatus.equalsIgnoreCase("PREBOOKED")) {
					WaitBookingDialog waitDialog = WaitBookingDialog.newInstance(this, REQUEST_WAIT_DIALOG);
					waitDialog.setCancelable(false);
					waitDialog.show(getActivity().getSupportFragmentManager(), "WaitBook");
					waitDialog.setOrderUserGUid(order.OrderGuId);
					return;
				}
				if (order.OrderStatus.equalsIgnoreCase("CHOOSE DRIVER")) {
					final SelectDriverFragment f = SelectDriverFragment.newInstance(order.OrderGuId);
					((DefaultActivity)getActivity()).showFragment(f, true);
					return;
				}
				if (order.OrderStatus.equalsIgnoreCase("DELIVERED")) {
					// A delivered order with Rating 0 opens DeliveredOrderFragment. Any other
					// rating opens CompletedOrderFragment, as cancelled orders do.
					if (order.Rating == 0) {
						DeliveredOrderFragment f = DeliveredOrderFragment.newInstance(order.OrderGuId);
						((DefaultActivity)getActivity()).showFragment(f, true);
						return;
					}
					CompletedOrderFragment f = CompletedOrderFragment.newInstance(order.OrderGuId, order.OrderStatus);
					((DefaultActivity)getActivity()).showFragment(f, true);
					return;
				}
				if (order.OrderStatus.equalsIgnoreCase("CANCELLED")) {
					CompletedOrderFragment f = CompletedOrderFragment.newInstance(order.OrderGuId, order.OrderStatus);
					((DefaultActivity)getActivity()).showFragment(f, true);
					return;
				}
			}
			
			// Records the tab on the order, so OrderDetailMapFragment receives it with the order.
			order.mIsFromTab = mIsFromTabSelected;
			
			((DefaultActivity)getActivity()).showFragment(OrderDetailMapFragment.newInstance(order), true);
			
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_delete:
				TrackOrderListAdapter.ViewHolder holder = (TrackOrderListAdapter.ViewHolder)v.getTag();
				// The order comes from the ViewHolder stored in the button's tag, not from a list
				// position.
				final GetUserOrderListResponse.UserOrder userOrder = holder.mUserOrder;
				
				showWait();
				try {
					JSONObject param = new JSONObject();
					param.put("UserOrderGuID", userOrder.OrderGuId);
					
					NetworkManager.getApi("CancelPreOrder", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {
						@Override
						public void onFailure(RetrofitError error) {
							super.onFailure(error);
							showErrorAlert(error);
							hideWait();
						}
						
						@Override
						public void onSuccess(Response successResponse, Response clientResponse) {
							super.onSuccess(successResponse, clientResponse);
							try {
								DefaultResponse response = Converter.toDefaultResponse(successResponse);
								response = response.CancelPreOrder;
								if (response.isValid()) {
									// mRemovedCount grows only when the row was really in the
									// list. This keeps onLoadMore's paging aligned: with 20 loaded
									// and one cancelled, 19 + 1 = 20 still gives page 3.
									if (mListData.remove(userOrder))
										mRemovedCount++;
									mListAdapter.notifyDataSetInvalidated();
								} else {
									showAlert(response.Message);
								}
								hideWait();
							} catch (Exception e) {
								hideWait();
							}
						}
					});
				} catch (Exception e) {
				}
				break;
			case R.id.btn_refresh:
				request(1);
				break;
			case R.id.txt_from:
				// Clicking the tab that is already selected does nothing. Switching tabs reloads
				// from page 1 against the other API.
				if (!mIsFromTabSelected) {
					mIsFromTabSelected = true;
					mToTab.setSelected(false);
					mFromTab.setSelected(true);
					request(1);
				}
				break;
			case R.id.txt_to:
				if (mIsFromTabSelected) {
					mIsFromTabSelected = false;
					mToTab.setSelected(true);
					mFromTab.setSelected(false);
					request(1);
				}
				break;
		}
	}
	
	protected void request(int pageIndex) {
		try {
			// The previous call is cancelled and the flag cleared before the new request, so only
			// the newest request's reply is handled.
			if (mPrevCall != null) {
				CancelableCallback.cancel(mPrevCall);
				mIsRequesting = false;
			}
		} catch (Exception e) {
		}
		try {
			// A fresh load clears the rows and the cancelled count together, and notifies the
			// adapter so the emptied list shows at once.
			if(pageIndex == 1){
				mListData.clear();
				mRemovedCount = 0;
				if(mListAdapter != null)
					mListAdapter.notifyDataSetChanged();
			}
			
			mIsRequesting = true;
			JSONObject param = new JSONObject();
			param.put("PageIndex", pageIndex);
			// This must match the divisor of 10 in onLoadMore, or the computed next page would
			// skip or repeat rows.
			param.put("PageSize", 10);
			param.put("OrderStatus", "BOOKED");
			showWaitBar();

			// The tag is stored before the call is made, so a request started while this one is
			// pending can cancel it.
			mPrevCall = "GetUserOrderList";
			NetworkManager.getApi((mIsFromTabSelected ? "GetUserOrderList" : "GetUserReceiverOrderList"), param, GetUserOrderListResponse.class, new DefaultListener<GetUserOrderListResponse>(mPrevCall) {
				@Override
				public void onSuccess(Response successResponse, Response clientResponse) {
					super.onSuccess(successResponse, clientResponse);
					try {
						if (mIsRequesting) {
							GetUserOrderListResponse response = Converter.toGetUserOrderList(successResponse);
							// The reply member is picked by the tab selected when the reply
							// arrives, not when the request was sent.
							if (mIsFromTabSelected) {
								response = response.GetUserOrderList;
							} else {
								response = response.GetUserReceiverOrderList;
							}
							if (response != null && response.isValid()) {
								mTotalCount = response.TotalCount;
								Log.d("xxx", "total count "+response.TotalCount);
								// Whichever list member is non-null is appended, so one path
								// serves both APIs.
								if (response.Data.GetUserOrderList != null)
									mListData.addAll(response.Data.GetUserOrderList);
								else
									mListData.addAll(response.Data.GetUserReceiverOrderList);
				
								if (mListAdapter != null)
									mListAdapter.notifyDataSetChanged();
							}
							// Releases LoadMoreListener, so further scrolling can trigger the next
							// page.
							if (mLoadMoreListener != null) {
								mLoadMoreListener.finishLoading();
							}
							mIsRequesting = false;
							hideWaitBar();
							try {
								// Evaluated after mIsRequesting is cleared, so an empty reply
								// shows the label of the current tab only.
								boolean noFrom = (!mIsRequesting && mIsFromTabSelected && mListData.size() == 0);
								boolean noTo = (!mIsRequesting && !mIsFromTabSelected && mListData.size() == 0);
								mEmptyFrom.setVisibility(noFrom ? View.VISIBLE : View.GONE);
								mEmptyTo.setVisibility(noTo ? View.VISIBLE : View.GONE);
							} catch (Exception e) {
							}
						}
					} catch (JsonSyntaxException e) {
						// A malformed reply only restores the refresh button. The list and the
						// loading flag stay as they were.
						hideWaitBar();
					}
				}
				
				@Override
				public void onFailure(RetrofitError error) {
					super.onFailure(error);
					// A failure also releases the load-more listener and clears the flag, so a
					// later scroll or refresh can try again.
					if (mLoadMoreListener != null) {
						mLoadMoreListener.finishLoading();
					}
					showErrorAlert(error);
					mIsRequesting = false;
					hideWaitBar();
				}
			});
		} catch (Exception e) {
		}
	}

}
