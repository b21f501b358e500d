/*
 * Shows one campaign item, with its picture, price and description, from CampaignOrderData passed
 * as JSON, and puts the item title in the action bar. The wait indicator goes up in onCreate and
 * comes down when the picture loads, or at once if there is no picture URL. Tapping the picture
 * opens it in a PictureDialog; the proceed button opens CampaignOrderFragment with the same data
 * through the host activity's showFragment.
 */
package com.galdalin.user.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.dialog.PictureDialog;
import com.galdalin.user.model.CampaignOrderData;
import com.galdalin.user.util.NetworkImageListener;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.google.gson.Gson;

public class CampaignItemDetailFragment extends DefaultFragment implements View.OnClickListener{

    NetworkImageView mImageItem;
    Button mConfirm;
    TextView mItemDesctv,mPricetv;

    /**
     * Rebuilt from the arguments in onCreate; its campaignItem supplies the picture URL, price,
     * description and title.
     */
    CampaignOrderData mCampaignData;

    public static final CampaignItemDetailFragment newInstance(CampaignOrderData campaignData) {
        CampaignItemDetailFragment f = new CampaignItemDetailFragment();
        Bundle b = new Bundle();
        b.putString("campaignData", new Gson().toJson(campaignData));
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The wait indicator is shown before the view exists; onCreateView must bring it down
        // through the image listener or the empty-URL check.
        showWait();
        Bundle b = getArguments();
        mCampaignData = new Gson().fromJson(b.getString("campaignData"), CampaignOrderData.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_campaign_item_detail,container,false);

        mImageItem = (NetworkImageView) v.findViewById(R.id.image);
        mImageItem.setOnClickListener(this);
        mPricetv = (TextView) v.findViewById(R.id.item_price);
        mItemDesctv = (TextView) v.findViewById(R.id.item_desc);
        mConfirm = (Button) v.findViewById(R.id.btn_proceed);
        mConfirm.setOnClickListener(this);

        // Registered before setImageUrl, so the listener is in place when the picture arrives.
        mImageItem.setNetworkImageListener(new NetworkImageListener(){
            @Override
            public void onImageLoadSuccessfully(View view) {
                hideWait();
            }
        });
        mImageItem.setImageUrl(mCampaignData.campaignItem.imageURL, VolleyImageCacheManager.getInstance().getImageLoader());
        // Without a picture to load there is nothing to wait for.
        if (TextUtils.isEmpty(mCampaignData.campaignItem.imageURL))
            hideWait();

        mPricetv.setText(mCampaignData.campaignItem.textPrice);
        mItemDesctv.setText(mCampaignData.campaignItem.itemDesc);

        return v;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image:
                PictureDialog dialog = PictureDialog.newInstance(mCampaignData.campaignItem.imageURL);
                // The dialog can't be dismissed by the back key or by touching outside it.
                dialog.setCancelable(false);
                dialog.show(getFragmentManager(), "ItemPicture");
                break;
            case R.id.btn_proceed:
                // The order screen gets the same campaign data this screen was built from.
                CampaignOrderFragment f = CampaignOrderFragment.newInstance(mCampaignData);
                ((DefaultActivity) getActivity()).showFragment("CampaignItemDetail", f, true, false);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        // The action bar shows the item's own title rather than a fixed label.
        txtTitle.setText(mCampaignData.campaignItem.itemTitle);
        return true;
    }

}
