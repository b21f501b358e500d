/*
 * Fills each row of a swipeable list with one saved user address. The rows show the name, the
 * joined address, the phone number and the email. getView reuses recycled rows through a
 * ManageAddressHolder kept in the view's tag. The six row buttons share one click listener from
 * the caller, which is attached only when a row is first inflated. The swipe library finds each
 * row's swipe layout through getSwipeLayoutResourceId.
 */
package com.galdalin.user.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.galdalin.user.R;
import com.galdalin.user.model.GetUserAddressListResponse;
import com.galdalin.user.util.Util;

import java.util.List;

class ManageAddressListAdapter extends ArraySwipeAdapter<GetUserAddressListResponse.UserAddress> {

    LayoutInflater mInflater;
    int mResource;
    public int mRecentCount = 0;
    View.OnClickListener mListener;

    public ManageAddressListAdapter(Context context, int resource, List<GetUserAddressListResponse.UserAddress> objects, View.OnClickListener listener) {
        super(context, resource, objects);
        mResource = resource;
        // The inflater is cached once so that getView does not have to look it up for every row.
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public GetUserAddressListResponse.UserAddress getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ManageAddressHolder holder;

        if(view == null) {
            // A new row is inflated only when there is no recycled view, and it is prepared and
            // wired at that point. Recycled rows keep their tag and their listeners, so the else
            // branch only reads the holder back.
            view = mInflater.inflate(mResource, parent, false);
            DefaultFragment.initView(getContext().getAssets(), view);

            holder = new ManageAddressHolder(view);
            view.setTag(holder);

            holder.mBtnDef.setOnClickListener(mListener);
            holder.mBtnFav.setOnClickListener(mListener);
            holder.mBtnEdit.setOnClickListener(mListener);
            holder.mBtnDel.setOnClickListener(mListener);
            holder.mBtnCall.setOnClickListener(mListener);
            holder.mBtnSms.setOnClickListener(mListener);
        }
        else {
            holder = (ManageAddressHolder) view.getTag();
        }

        try {
            GetUserAddressListResponse.UserAddress userAddress = getItem(position);
            // The listeners are attached once per view and not per position, so the holder is
            // updated on every bind to point at the address now shown in the row.
            holder.mUserAddress = userAddress;

            holder.mTxtName.setText(userAddress.Name);
            // A missing part is left out with its comma, for example "Street, State, Country".
            String text = userAddress.Address;
            for (String part : new String[] { userAddress.Address2, userAddress.State, userAddress.Country })
                text += part == null ? "" : ", " + part;
            holder.mTxtAddress.setText(text);
            // The country code and the number are joined with a hyphen, so "65" and "91234567"
            // show as "65-91234567".
            holder.mTxtMobile.setText(userAddress.CountryCode + "-" + userAddress.PhoneNo);
            holder.mTxtMobile.setHint(Util.mTxtMobileHint);
            holder.mTxtEmail.setText(userAddress.EmailId);
        }catch(Exception e) {
        }

        return view;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every position uses the same swipe layout id, so the index is ignored.
        return R.id.swipe;
    }
}
