/*
 * Fills side-menu rows from HomeMenu items. Each row reuses the icon and text views cached in its
 * MenuHolder tag. A row shows its selected icon when the list has it checked.
 */
package com.galdalin.user.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galdalin.user.fragment.DefaultFragment;

import java.util.List;

class MenuAdapter extends ArrayAdapter<HomeMenu> {

	LayoutInflater mInflater;
	int mResourceId;

	public MenuAdapter(Context context, int resource, List<HomeMenu> objects) {

		super(context, resource, objects);
		mInflater = LayoutInflater.from(context);
		mResourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MenuHolder h;
		if (convertView == null) {

			convertView = mInflater.inflate(mResourceId, parent, false);
			h = new MenuHolder(convertView);
			// Runs only for newly inflated rows; recycled rows already had it applied.
			DefaultFragment.initView(getContext().getAssets(), convertView);

		} else {
			h = (MenuHolder) convertView.getTag();
		}

		HomeMenu m = getItem(position);
		ListView listView = (ListView) parent;
		// The checked state is read one place further on: item 0 uses list position 1.
		if (listView.isItemChecked(position + 1)) {
			h.mImage.setImageResource(m.drawable_sel_id);
		} else {
			h.mImage.setImageResource(m.drawable_id);
		}
		h.mText.setText(m.string_id);
		return convertView;
	}
}
