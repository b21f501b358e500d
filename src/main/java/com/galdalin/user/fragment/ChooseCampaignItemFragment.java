/*
 * Lists campaign items read live from a Firebase location and opens the detail screen for the
 * tapped item. The order data arrives as Gson JSON in the arguments. onActivityCreated attaches a
 * value listener, each of whose snapshots rebuilds mItemList and a new adapter, and onDestroyView
 * detaches it. A tap stores the chosen item in mCampaignData and shows CampaignItemDetailFragment
 * under the back-stack name "CampaignItemDetail", which the order screen later pops back to.
 */
package com.galdalin.user.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.adapter.CampaignItemListAdapter;
import com.galdalin.user.model.CampaignItem;
import com.galdalin.user.model.CampaignOrderData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ChooseCampaignItemFragment extends DefaultFragment implements AdapterView.OnItemClickListener {

	private CampaignItemListAdapter mCampaignItemAdapter;
	private ListView mCampaignItemList;

	/**
	 * Replaced with an empty list each time the listener is attached, then cleared and refilled in
	 * place by every snapshot.
	 */
	public List<CampaignItem> mItemList = null;
	
	CampaignOrderData mCampaignData;

	// Added with each view and removed with it.
	Firebase mItemsRef;
	/**
	 * Holds the listener instance returned by addValueEventListener, so onDestroyView removes
	 * exactly that one.
	 */
	ValueEventListener mItemsListener;

	public static final ChooseCampaignItemFragment newInstance(CampaignOrderData data) {
		ChooseCampaignItemFragment f = new ChooseCampaignItemFragment();

		Bundle args = new Bundle();
		args.putString("campaignData", new Gson().toJson(data));
		f.setArguments(args);

		return f;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		mCampaignData = new Gson().fromJson(args.getString("campaignData"), CampaignOrderData.class);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_choose_campaign_item, container, false);

		mCampaignItemList = (ListView) view.findViewById(R.id.campaign_item_lv);
		mCampaignItemList.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// A tap can only happen after a snapshot has created the adapter; the chosen item is
		// written into mCampaignData before that object is serialized for the detail screen.
		CampaignItem item = (CampaignItem) mCampaignItemAdapter.getItem(position);
		mCampaignData.campaignItem = item;
		
		CampaignItemDetailFragment f = CampaignItemDetailFragment.newInstance(mCampaignData);
		((DefaultActivity) getActivity()).showFragment("CampaignItemDetail", f, true, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		showWait();

		mItemList = new ArrayList<CampaignItem>();
		mItemsRef = new Firebase("https://shop-data.example/CampaignItem");
		// Fires once with the current data and again on every change until the listener is
		// removed.
		mItemsListener = mItemsRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				Log.d("test", "There are " + snapshot.getChildrenCount() + " Campaign Items");
				Log.d("test", snapshot.toString());

				// each snapshot holds the full item set, so rebuild the list
				mItemList.clear();
				for (DataSnapshot postSnapshot : snapshot.getChildren()) {
					mItemList.add(postSnapshot.getValue(CampaignItem.class));
				}

				mCampaignItemAdapter = new CampaignItemListAdapter(getActivity());
				
				if (mCampaignItemList != null) {
					mCampaignItemList.setAdapter(mCampaignItemAdapter);
				}

				// hideWait runs in both branches; an empty snapshot leaves the fresh adapter with
				// no list set.
				if (mItemList != null && mItemList.size() > 0) {
					hideWait();
					mCampaignItemAdapter.setCampaignItemList(mItemList);
				}else{
					hideWait();
				}
			}

			@Override
			public void onCancelled(FirebaseError _error) {
				System.out.println("The read failed: " + _error.getMessage());
				
				hideWait();
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Removed before super, so no later snapshot touches views that are being torn down.
		mItemsRef.removeEventListener(mItemsListener);
		super.onDestroyView();
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText("E-SHOP");
		return true;
	}
}
