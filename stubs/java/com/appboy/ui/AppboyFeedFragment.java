// Stand-in for the Appboy SDK's AppboyFeedFragment: the news feed; its cards come from the Appboy servers, which are not reached, so it shows that the feed is empty.
package com.appboy.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appboy.enums.CardCategory;

import java.util.EnumSet;

public class AppboyFeedFragment extends Fragment {

	public EnumSet<CardCategory> mCategories = CardCategory.ALL_CATEGORIES;

	public void setCategories(EnumSet<CardCategory> categories) {
		mCategories = categories;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setGravity(Gravity.CENTER);
		view.setText("No news yet.");
		return view;
	}
}
