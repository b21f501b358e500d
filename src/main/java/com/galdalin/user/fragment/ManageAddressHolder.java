/*
 * Caches the text and button views of one address row and tags each of its six buttons with the
 * holder, so a click handler can get from the clicked button back to the row's address.
 */
package com.galdalin.user.fragment;

import android.view.View;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.model.GetUserAddressListResponse;

class ManageAddressHolder {
    /**
     * Set by the code that binds the row; ManageAddressFragment.onClick reads it through the
     * button tag.
     */
    public GetUserAddressListResponse.UserAddress mUserAddress;
    TextView mTxtName, mTxtAddress, mTxtMobile, mTxtEmail;
    View mBtnFav, mBtnDef, mBtnEdit, mBtnDel, mBtnCall, mBtnSms;

    public ManageAddressHolder(View v) {
        mTxtName=(TextView)v.findViewById(R.id.txt_name);
        mTxtAddress=(TextView)v.findViewById(R.id.txt_address);
        mTxtMobile=(TextView)v.findViewById(R.id.txt_mobile);
        mTxtEmail=(TextView)v.findViewById(R.id.txt_email);

        mBtnFav=v.findViewById(R.id.btn_favorites);
        mBtnDef=v.findViewById(R.id.btn_default);
        mBtnEdit=v.findViewById(R.id.btn_edit);
        mBtnDel=v.findViewById(R.id.btn_delete);
        mBtnCall=v.findViewById(R.id.btn_call);
        mBtnSms=v.findViewById(R.id.btn_sms);

        mBtnFav.setTag(this);
        mBtnDef.setTag(this);
        mBtnEdit.setTag(this);
        mBtnDel.setTag(this);
        mBtnCall.setTag(this);
        mBtnSms.setTag(this);
    }
}
