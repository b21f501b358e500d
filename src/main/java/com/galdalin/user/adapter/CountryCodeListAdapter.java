/*
 * Lists country names with their calling codes and narrows them by a text filter. setMCCList
 * replaces the full list and resets the filter; setFilter rebuilds the shown subset that getCount,
 * getItem and getView read.
 */
package com.galdalin.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.fragment.DefaultFragment;
import com.galdalin.user.util.MCCUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Country names with their calling codes, narrowed by a filter on either.
 */
public class CountryCodeListAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	List<MCCUtil.MCC> mMCCList = new ArrayList<MCCUtil.MCC>();
	/**
	 * Starts as the same empty list, so the adapter shows nothing until setMCCList is called.
	 */
	List<MCCUtil.MCC> mShown = mMCCList;

	public CountryCodeListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setMCCList(List<MCCUtil.MCC> list) {
		mMCCList = list;
		setFilter("");
	}

	/**
	 * Keeps the entries whose name or code contains the filter, ignoring case.
	 */
	public void setFilter(String filter) {
		// The code is tested against the lowercased filter as it is. For example, "ger" keeps
		// names such as Germany and Algeria, "49" keeps code 49, and an empty filter keeps every
		// entry.
		String f = filter.toLowerCase();
		mShown = new ArrayList<MCCUtil.MCC>();
		for (MCCUtil.MCC mcc : mMCCList) {
			if (mcc.name.toLowerCase().contains(f) || mcc.code.contains(f))
				mShown.add(mcc);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mShown.size();
	}

	@Override
	public Object getItem(int position) {
		return mShown.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the filtered list, so they change whenever the filter does.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_country_code, parent, false);
			// initView runs only on a newly inflated row; a recycled row has been through it
			// already.
			DefaultFragment.initView(convertView.getContext().getAssets(), convertView);
		}
		MCCUtil.MCC mcc = mShown.get(position);
		((TextView) convertView.findViewById(R.id.txt_name)).setText(mcc.name);
		((TextView) convertView.findViewById(R.id.txt_code)).setText(mcc.code);
		return convertView;
	}
}
