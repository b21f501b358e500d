/*
 * Lists the user's saved addresses for a Pickup or DropOff tab, loading them ten at a time from
 * the GetUserAddressList API and letting each row be edited, deleted, called or messaged. onCreate
 * requests page 1 before any view exists, and results are appended to mListData, the same list the
 * adapter from onActivityCreated displays, so notifying the adapter refreshes the screen.
 * mIsRequestingApi drives the visibility of mBtnRight, a layout view that showActionBar moves into
 * the action bar. Scrolling calls onLoadMore for further pages, and edits from
 * AddressSelectFragment return through onActivityResult to replace the matching row.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

import com.android.volley.Request;
import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.model.GetUserAddressListResponse;
import com.galdalin.user.model.GoogleDetails;
import com.galdalin.user.model.ManageAddress2;
import com.galdalin.user.model.ManageAddressResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.CancelableCallback;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.LoadMoreListener;
import com.galdalin.user.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ManageAddressFragment extends DefaultFragment implements View.OnClickListener, AdapterView.OnItemClickListener, LoadMoreListener.Callback{
    ListView mListView;
    ManageAddressListAdapter mListAdapter;
    /**
     * mTabSelected points at whichever tab view is currently marked selected.
     */
    View mViewEmpty, mTabPickup, mTabDropoff, mTabSelected;

    Request mPreviousCall;
    boolean mIsRequestingApi=false;
    /**
     * Chooses the address type sent to the API and to the address screens: false means "Pickup",
     * true means "DropOff".
     */
    boolean mIsDropoffTab=false;

    /**
     * Shared with the adapter by reference; after onCreate it is only cleared, appended to or
     * edited in place, never reassigned.
     */
    List<GetUserAddressListResponse.UserAddress> mListData;

    /**
     * Device location captured once in onCreate and passed only to the Pickup add screen.
     */
    GoogleDetails.GoogleAddress currentAddress;

    LoadMoreListener mLoadMoreListener=null;

    /**
     * Server-reported total for the current tab; onLoadMore stops requesting once mListData
     * reaches it.
     */
    int mTotalCount=0;

    /**
     * Tag of the pending list request, used by getAddressList to cancel it before starting
     * another; it matches the tag given to mListener.
     */
    String previouscallTAG=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentAddress = Util.getMyLocation();
        mListData=new ArrayList<>();
        // The first page is requested before the view and adapter exist; the listener null-checks
        // them, so an early response only fills mListData.
        getAddressList(1, 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_address, container, false);

        view.findViewById(R.id.btn_add).setOnClickListener(this);
        // mBtnRight is taken out of this layout at once so showActionBar can add it to the action
        // bar's right frame, since a View can have only one parent.
        mBtnRight=view.findViewById(R.id.btn_right);
        try {
            ((ViewManager)mBtnRight.getParent()).removeView(mBtnRight);
        }catch (Exception e){}
        mTabPickup=view.findViewById(R.id.txt_pickup);
        mTabDropoff=view.findViewById(R.id.txt_dropoff);
        // Restores the tab state held in mIsDropoffTab when the view is recreated.
        mTabSelected=(mIsDropoffTab ? mTabDropoff : mTabPickup);
        (!mIsDropoffTab ? mTabDropoff : mTabPickup).setSelected(false);
        mTabSelected.setSelected(true);
        mTabPickup.setOnClickListener(this);
        mTabDropoff.setOnClickListener(this);
        mListView=(ListView)view.findViewById(R.id.listview);
        mViewEmpty=view.findViewById(R.id.txt_empty);

        // When the view is recreated the adapter already exists from an earlier onActivityCreated,
        // so it is reattached here.
        if (mListAdapter!=null)
            mListView.setAdapter(mListAdapter);

        // Visible only while a list request is pending.
        mBtnRight.setVisibility(mIsRequestingApi ? View.VISIBLE : View.GONE);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(mLoadMoreListener=new LoadMoreListener(this));
        return view;
    }

    @Override
    public void onLoadMore(LoadMoreListener loadMoreListener) {
        // The page follows from items already loaded at ten per page: with 20 loaded and a total
        // of 25, page 3 is requested; once the size reaches the total nothing is sent.
        if (mListData.size()<mTotalCount)
        getAddressList(mListData.size() / 10 + 1, 10);
    }

    /**
     * Cancels the previous list request, builds the query for the current tab and sends it to
     * mListener; a page of 1 or less clears the list first, so a tab switch starts fresh.
     */
    private void getAddressList(int page, int pageSize){
        Log.d("xxx", "get accress list "+page+" - "+pageSize);
        try {
            if (previouscallTAG!=null)
                CancelableCallback.cancel(previouscallTAG);
        }catch (Exception e){}
        try {
            String type=(mIsDropoffTab ? "DropOff" : "Pickup");
            String filter="myaddress";

            JSONObject param=new JSONObject();
            // Paging values are sent as strings.
            param.put("PageIndex", "" + page);
            param.put("PageSize", "" + pageSize);
            param.put("AddressType", type);
            param.put("FilterKey", filter);
            mIsRequestingApi = true;
            if (page <= 1)
                mListData.clear();

            if (mBtnRight != null) {
                mBtnRight.setVisibility(mIsRequestingApi ? View.VISIBLE : View.GONE);
            }
            previouscallTAG = "GetUserAddressList";
            NetworkManager.getApi("GetUserAddressList", "UserAddressList", param, GetUserAddressListResponse.class, mListener);

        }catch (Exception e){

        }
    }

    /**
     * Every outcome clears mIsRequestingApi, hides mBtnRight and calls finishLoading on the
     * load-more listener.
     */
    DefaultListener<GetUserAddressListResponse> mListener=new DefaultListener<GetUserAddressListResponse>("GetUserAddressList") {
        @Override
        public void onSuccess(Response httpResponse, Response rawResponse) {
            super.onSuccess(httpResponse, rawResponse);
            try {
                GetUserAddressListResponse r = Converter.toGetUserAddressList(httpResponse);
                // The converted body wraps the real result in UserAddressList, and TotalCount and
                // Data.GetUserAddressList are read from that inner object.
                r = r.UserAddressList;
                mTotalCount=r.TotalCount;
                // Appends rather than replaces, since a page-1 request has already cleared the
                // list in getAddressList.
                mListData.addAll(r.Data.GetUserAddressList);
                mIsRequestingApi=false;
                if (mListAdapter!=null)
                    mListAdapter.notifyDataSetChanged();

                if (mBtnRight!=null)
                    mBtnRight.setVisibility(mIsRequestingApi ? View.VISIBLE : View.GONE);
                if (mLoadMoreListener != null) {
                    mLoadMoreListener.finishLoading();
                }
            }catch (Exception e){
                // A malformed response leaves the list as it was but still resets the loading
                // state.
                mIsRequestingApi=false;
                if (mBtnRight!=null)
                    mBtnRight.setVisibility(View.GONE);
                if (mLoadMoreListener != null)
                    mLoadMoreListener.finishLoading();
            }
        }

        @Override
        public void onFailure(RetrofitError error) {
            super.onFailure(error);
            mIsRequestingApi=false;
            if (mBtnRight != null) {
                mBtnRight.setVisibility(mIsRequestingApi ? View.VISIBLE : View.GONE);
            }
            try {
                mBtnRight.setVisibility(View.GONE);
            }catch (Exception e){}
            if (mLoadMoreListener !=null)
                mLoadMoreListener.finishLoading();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built over mListData itself and is also given this fragment.
        mListAdapter=new ManageAddressListAdapter(getActivity(), R.layout.fragment_manage_address_item, mListData, this);
        if (mListView!=null)
            mListView.setAdapter(mListAdapter);

        // mIsNavBarUpdated is false when showActionBar ran before mBtnRight was assigned, so the
        // activity is asked through forceCheckFragment to check the fragment again.
        if (!mIsNavBarUpdated){
            try {
                ((DefaultActivity)getActivity()).forceCheckFragment();
            }catch (Exception e){}
        }
    }

    boolean mIsNavBarUpdated=false;
    View mBtnRight=null;

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        // The button is detached from its current parent before being added to right, because
        // addView throws if the view already has a parent.
        if (mBtnRight!=null) {
            try {
                ((ViewManager)mBtnRight.getParent()).removeView(mBtnRight);
            }catch (Exception e){}
            right.addView(mBtnRight);
            mIsNavBarUpdated=true;
        }
        else
            mIsNavBarUpdated=false;
        txtTitle.setText("MANAGE ADDRESS");
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_favorites:
            case R.id.btn_default:
                mListAdapter.notifyDataSetChanged();
                break;
            case R.id.txt_pickup:
            case R.id.txt_dropoff:
                // Clicking the tab that is already selected does nothing; a switch flips
                // mIsDropoffTab and reloads page 1 for the new type.
                if (v!=mTabSelected){
                    mTabSelected.setSelected(false);
                    mTabSelected=v;
                    v.setSelected(true);
                    mIsDropoffTab=(v.getId()==R.id.txt_dropoff);
                    getAddressList(1, 10);
                }
                break;
            case R.id.btn_add:
                AddressSearchFragment f;
                // Only the Pickup add screen receives currentAddress.
                if (mIsDropoffTab){
                    f=AddressSearchFragment.newInstance("DropOff", false, true, true);
                    ((DefaultActivity)getActivity()).showFragment(f, true);
                } else{
                    f=AddressSearchFragment.newInstance("Pickup", currentAddress, false, true);
                    ((DefaultActivity)getActivity()).showFragment(f, true);
                }
                break;
            case R.id.btn_edit:
                try {
                    // Row buttons carry their ManageAddressHolder as tag, which gives access to
                    // the row's address.
                    ManageAddressHolder h = (ManageAddressHolder) v.getTag();
                    GetUserAddressListResponse.UserAddress u = h.mUserAddress;
                    AddressSelectFragment selectFragment = AddressSelectFragment.newInstance(mIsDropoffTab ? "DropOff" : "Pickup", u, true);
                    ((DefaultActivity) getActivity()).showFragment(selectFragment, true);
                    mListAdapter.notifyDataSetChanged();
                }catch (Exception e){}
                break;
            case R.id.btn_delete:
                try {
                    final ManageAddressHolder h = (ManageAddressHolder) v.getTag();
                    final GetUserAddressListResponse.UserAddress u = h.mUserAddress;
                    // The request starts from the Gson form of the row's address and then
                    // overrides the fields ManageAddress expects, with Status false for the
                    // removal.
                    JSONObject param=new JSONObject(new Gson().toJson(u));
                    showWait();
                    param.put("Status", false);
                    param.put("AddressGUId", u.AddressGuId);
                    param.put("AddressType", mIsDropoffTab ? "DropOff" : "Pickup");
                    param.put("Address1", u.Address);
                    param.put("FirstName", u.Name);
                    param.put("Landmark", "");
                    param.put("LastName", "");
                    param.put("PhoneNumber", u.PhoneNo);
                    NetworkManager.getApi("ManageAddress", param, ManageAddressResponse.class, new DefaultListener<ManageAddressResponse>() {
                        @Override
                        public void onSuccess(Response httpResponse, Response rawResponse) {
                            super.onSuccess(httpResponse, rawResponse);
                            try {
                                ManageAddressResponse r = Converter.toManageAddress(httpResponse);
                                r = r.ManageAddress;
                                if (r.isValid()) {
                                    // On a valid reply the row object is removed from the shared
                                    // list and the adapter is invalidated.
                                    mListData.remove(u);
                                    mListAdapter.notifyDataSetInvalidated();
                                } else {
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
                }catch (Exception e){}
                break;
            case R.id.btn_call:
                ManageAddressHolder h = (ManageAddressHolder) v.getTag();
                Intent intent = new Intent(Intent.ACTION_CALL);
                // The number dialled is the row's CountryCode followed by PhoneNo, so "65" and
                // "91234567" give "tel:6591234567".
                intent.setData(Uri.parse("tel:" + h.mUserAddress.CountryCode + h.mUserAddress.PhoneNo));
                startActivity(intent);
                break;
            case R.id.btn_sms:
                h = (ManageAddressHolder) v.getTag();
                intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse("smsto:" + h.mUserAddress.CountryCode + h.mUserAddress.PhoneNo));
                intent.putExtra("compose_mode", true);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            GetUserAddressListResponse.UserAddress u=(GetUserAddressListResponse.UserAddress)parent.getItemAtPosition(position);
            AddressSelectFragment selectFragment=AddressSelectFragment.newInstance(mIsDropoffTab ? "DropOff" : "Pickup", u, true);
            ((DefaultActivity)getActivity()).showFragment(selectFragment, true);
        }catch (Exception e){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case AddressSelectFragment.REQUEST_CODE_SET_ADDRESS:
                if (resultCode == Activity.RESULT_OK) {
                    // The "address" extra holds JSON for a ManageAddress2, which is converted to a
                    // UserAddress before matching.
                    String newData = data.getStringExtra("address");

                    Gson g = new Gson();
                    ManageAddress2 manageAddress = g.fromJson(newData, ManageAddress2.class);

                    GetUserAddressListResponse.UserAddress newAddr =
                            new GetUserAddressListResponse.UserAddress(manageAddress);

                    int len = mListData.size();
                    GetUserAddressListResponse.UserAddress oldAddr;
                    // Replaces a row whose AddressGuId matches; with no match the list stays
                    // unchanged, so a new address is not inserted here.
                    for(int i=0; i<len; i++) {
                        oldAddr = mListData.get(i);
                        if (newAddr.AddressGuId.equals(oldAddr.AddressGuId)) {
                            mListData.set(i, newAddr);
                            if (mListAdapter != null) {
                                mListAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                }
                break;
        }
    }
}
