/*
 * Shows a user's orders in a swipeable list, with one row per UserOrder showing its name, address,
 * status, time and profile picture. The array-backed swipe adapter holds the orders. getView
 * inflates the row layout given to the constructor, keeps the row's views in a ViewHolder, and on
 * each call rebinds the fields and colours the status. The click listener passed in is attached to
 * each row's delete button. That button's tag is the row's holder, so the listener can reach the
 * order currently shown in the row through the holder's mUserOrder.
 */
package com.galdalin.user.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.galdalin.user.R;
import com.galdalin.user.fragment.DefaultFragment;
import com.galdalin.user.model.GetUserOrderListResponse;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.galdalin.user.view.RoundedImageView;

import java.util.List;

public class TrackOrderListAdapter extends
        ArraySwipeAdapter<GetUserOrderListResponse.UserOrder> {

    LayoutInflater mInflater;
    public int mResource;
    private View.OnClickListener mListener;


    public TrackOrderListAdapter(Context context, int resource,
                                 List<GetUserOrderListResponse.UserOrder> objects, View.OnClickListener listener) {
        super(context, resource, objects);
        this.mInflater = LayoutInflater.from(context);
        this.mResource = resource;
        mListener = listener;
    }

    @Override
    public GetUserOrderListResponse.UserOrder getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);
            // Only newly inflated rows pass through this step. Recycled rows had it applied when
            // they were first created.
            DefaultFragment.initView(getContext()
                    .getAssets(), convertView);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GetUserOrderListResponse.UserOrder order = getItem(position);
        // Kept on the holder so that the delete button's listener, which receives the holder as
        // the button's tag, sees the order now shown in this row and not the one bound when the
        // row was created.
        holder.mUserOrder = order;
        holder.mTxtName.setText(order.Name);
        holder.mTxtAddress.setText(order.Address);
        holder.mTxtStatus.setText(order.OrderStatus);
        holder.mTxtTime.setText(order.ModifiedDate);
        // Every branch below sets a text colour, because recycled rows would otherwise keep the
        // previous order's colour. Matching ignores case. For example, "notassigned" is shown red
        // as "UNASSIGNED", "Expired" turns grey, "Delivered" turns green, and any other status
        // turns orange with the text set above.
        if(order.OrderStatus.equalsIgnoreCase("NO-DRIVER") || order.OrderStatus.equalsIgnoreCase("NOTASSIGNED")) {
            //set text colour red
            holder.mTxtStatus.setTextColor(Color.rgb(255,90,96));
            if(order.OrderStatus.equalsIgnoreCase("NOTASSIGNED")){
                holder.mTxtStatus.setText("UNASSIGNED");
            }
            else
                holder.mTxtStatus.setText(order.OrderStatus);
        }
        else{
            if(order.OrderStatus.equalsIgnoreCase("EXPIRED")){
                holder.mTxtStatus.setTextColor(Color.rgb(162,172,177));
            }
            else if(order.OrderStatus.equalsIgnoreCase("DELIVERED")){
                //set green
                holder.mTxtStatus.setTextColor(Color.rgb(55,180,148));
            }
            else{
                //set orange
                holder.mTxtStatus.setTextColor(Color.rgb(254,150,77));
            }
        }
        // The placeholder is set before the URL, so it is already in place when this row's image
        // request starts.
        holder.mImageView.setDefaultImageResId(R.drawable.img_profpic_placeholder);
        holder.mImageView.setImageUrl(order.ProfilePicture, VolleyImageCacheManager.
                getInstance().getImageLoader());


        return convertView;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {

        // Every row returns the same swipe layout id, so the row resource must contain a view with
        // that id.
        return R.id.swipe;
    }

    public class ViewHolder {
        public TextView mTxtStatus;
        public TextView mTxtName;
        public TextView mTxtAddress;
        public TextView mTxtCancel;
        public GetUserOrderListResponse.UserOrder mUserOrder;
        public TextView mTxtTime;
        RoundedImageView mImageView;
        View mBtnDelete;

        /**
         * Runs once per inflated row. The listener it attaches is the enclosing adapter's field,
         * which this inner class can read directly.
         */
        public ViewHolder(View view) {
            mTxtStatus = (TextView) view
                    .findViewById(R.id.txt_status);
            mTxtName = (TextView) view
                    .findViewById(R.id.txt_name);
            mTxtAddress = (TextView) view
                    .findViewById(R.id.txt_address);

            mTxtCancel = (TextView) view
                    .findViewById(R.id.txt_cancel);

            mTxtTime = (TextView) view
                    .findViewById(R.id.txt_time);


            mImageView = (RoundedImageView) view.
                    findViewById(R.id.image);
            mBtnDelete = view.findViewById(R.id.btn_delete);
            mBtnDelete.setTag(this);
            mBtnDelete.setOnClickListener(mListener);


        }
    }

}
