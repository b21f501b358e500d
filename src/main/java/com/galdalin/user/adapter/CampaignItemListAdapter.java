/*
 * Feeds a ListView with rows built from a list of CampaignItem objects supplied through
 * setCampaignItemList, each row showing an image, title, price and description. getView inflates
 * the row layout only when there is no recycled view to reuse, keeps the child views in a
 * ViewHolder stored as the row's tag, and rebinds every field from the item at the given position.
 * Rows can only be inflated when the Context constructor was used, because that constructor is
 * where the inflater comes from.
 */
package com.galdalin.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.model.CampaignItem;
import com.galdalin.user.model.GetUserOrderListResponse;
import com.galdalin.user.util.VolleyImageCacheManager;

import java.util.List;

public class CampaignItemListAdapter extends BaseAdapter {


    private List<CampaignItem> mItemList;
    private LayoutInflater mInflater;
    private View.OnClickListener mListener;


    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached to a list before any data
        // has arrived.
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id stays stable only until the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {

            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.fragment_campaign_item_list_adapter,
                    parent, false);


            viewHolder.mTxtPrice = (TextView) convertView.findViewById(R.id.item_price);
            viewHolder.mTxtTitle = (TextView) convertView.findViewById(R.id.item_title);
            viewHolder.mTxtDesc = (TextView) convertView.findViewById(R.id.item_desc);
            viewHolder.mImageView = (NetworkImageView) convertView.findViewById(R.id.image);
            convertView.setTag(viewHolder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView
            // and the ImageView.
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // All four views are rebound on every call, because a recycled row still shows the
        // previous item's image and text.
        viewHolder.mImageView.setImageUrl(mItemList.get(position).imageURL, VolleyImageCacheManager.
                getInstance().getImageLoader());

        viewHolder.mTxtTitle.setText(mItemList.get(position).itemTitle);
        viewHolder.mTxtPrice.setText(mItemList.get(position).textPrice);
        viewHolder.mTxtDesc.setText(mItemList.get(position).itemDesc);


        return convertView;
    }

    /**
     * Stores the caller's list reference, not a copy, and triggers a redraw. Later edits to that
     * list appear only after another notifyDataSetChanged call.
     */
    public void setCampaignItemList(List<CampaignItem> itemList) {
        this.mItemList = itemList;
        notifyDataSetChanged();
    }


    public CampaignItemListAdapter() {

    }

    public CampaignItemListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
    }


    public class ViewHolder {
        NetworkImageView mImageView;
        public TextView mTxtPrice;
        public TextView mTxtTitle;
        public TextView mTxtDesc;
        public GetUserOrderListResponse.UserOrder mUserOrder;

    }
}
