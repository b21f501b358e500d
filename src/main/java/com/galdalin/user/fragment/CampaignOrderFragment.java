/*
 * Shows one campaign item with its price, image and description, lets the user pick a drop-off
 * contact, and hands the order to a payment browser screen. The order data arrives as Gson JSON in
 * the arguments. Tapping the drop-off field opens an address search, and onActivityResult
 * reverse-geocodes the returned address and accepts it only when its sub-admin area names one of
 * four cities. The proceed button builds a CampaignPaymentData from the accepted recipient and the
 * stored profile. A payment-done result or a successful Firebase completion shows a success dialog
 * that pops back to the item detail entry.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.CampaignOrderData;
import com.galdalin.user.model.CampaignPaymentData;
import com.galdalin.user.model.ManageAddress2;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CampaignOrderFragment extends DefaultFragment implements View.OnClickListener, Firebase.CompletionListener {

	Button mBtnOrder;

	/**
	 * Set when the last geocoded pick fell outside the accepted areas and cleared by a later
	 * accepted pick; the proceed button will not order while it is true.
	 */
	boolean invalidAddress = false;
	/**
	 * Becomes true once an address is accepted, so a recreated view or a later result can refill
	 * the drop-off text from mCampaignData.
	 */
	boolean alreadyPickAddress = false;
	
	TextView mDropoffContact;
	TextView mPrice;
	EditText mTxtMessage;

	NetworkImageView mItemImage;
	
	TextView mTxtItemInfo;
	TextView mTxtItemDesc;
	
	CampaignOrderData mCampaignData;
	
	/**
	 * Coordinates of the accepted address, kept as the strings received so they pass unchanged
	 * into the payment data; they are null until an address is accepted.
	 */
	String latitude;
	String longitude;
	
	/**
	 * Built on proceed and reused by onComplete, whose retry uploads this same object again.
	 */
	CampaignPaymentData mCampaignPaymentData;

	/**
	 * The order data travels as a JSON string in the arguments bundle so it survives fragment
	 * recreation; onCreate parses it back.
	 */
	public static final CampaignOrderFragment newInstance(CampaignOrderData data) {
		CampaignOrderFragment f = new CampaignOrderFragment();

		Bundle args = new Bundle();
		args.putString("campaignData", new Gson().toJson(data));
		f.setArguments(args);

		return f;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Gson builds a new object here, so recipient changes made later stay local to this
		// fragment's copy.
		mCampaignData = new Gson().fromJson(args.getString("campaignData"), CampaignOrderData.class);
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campaign_order, container, false);

		mDropoffContact = (TextView) v.findViewById(R.id.txt_dropoff_address);
		mDropoffContact.setOnClickListener(this);
		
		// These fields outlive the view, so when the view is rebuilt, for example after returning
		// from the address search, an already accepted recipient is shown again.
		if (alreadyPickAddress) {
	    	mDropoffContact.setText(mCampaignData.recipientName + ", " + mCampaignData.recipientAddress);
	    }
		
		mPrice = (TextView) v.findViewById(R.id.txt_price);

		mItemImage = (NetworkImageView) v.findViewById(R.id.img_package);

		mTxtMessage = (EditText) v.findViewById(R.id.txt_message);
		
		mTxtItemInfo = (TextView) v.findViewById(R.id.txt_package_info);
		mTxtItemDesc = (TextView) v.findViewById(R.id.item_desc);

		mBtnOrder = (Button) v.findViewById(R.id.btn_proceed);
		mBtnOrder.setOnClickListener(this);
		
		//init 
		mPrice.setText(mCampaignData.campaignItem.textPrice);
		mItemImage.setImageUrl(mCampaignData.campaignItem.imageURL, VolleyImageCacheManager.getInstance().getImageLoader());
		mTxtItemInfo.setText(mCampaignData.campaignItem.itemTitle);
		mTxtItemDesc.setText(mCampaignData.campaignItem.itemDesc);
		
		return v;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_proceed:
			if (invalidAddress) {
                showAlert("This promo is only available in JADETABEK.");
            }
			
			
			// The last address picked lies outside the area: the earlier one is not used.
			if(!invalidAddress && mCampaignData.recipientName != null && !mCampaignData.recipientName.equals("")){
				
				// The order time is the device's local time, formatted as hours and minutes
				// followed by day, month and four-digit year.
				DateFormat df = new SimpleDateFormat("HH:mm dd/MM/yyyy");
	            String date = df.format(Calendar.getInstance().getTime());
	            
	            // Sender name, email and phone come from the profile object stored under the
	            // "profile" key.
	            ViewProfileResponse.Profile p = DbManager.getInstance().getDbKeyObject("profile", ViewProfileResponse.Profile.class);
				
				// Arguments are positional: sender, recipient, item id, an empty string, the date,
				// longitude before latitude, the typed message, and a final empty string.
				mCampaignPaymentData = new CampaignPaymentData(p.FirstName + " " + p.LastName, p.Email, p.PhoneNumber, 
						mCampaignData.recipientName, mCampaignData.recipientPhoneNumber, mCampaignData.recipientAddress, 
						mCampaignData.campaignItem.itemID, "", date, longitude, latitude, mTxtMessage.getText().toString(), "");
				
				((HomeActivity)getActivity()).showFragment(BookingPaymentBrowserFragment.newInstance(mCampaignData.campaignItem.paymentURL, mCampaignPaymentData, true), true);
			}else{
				showAlert("Please fill drop-off contact");
			}

			
			

			break;
			
		case R.id.txt_dropoff_address:
            
            ((DefaultActivity)getActivity()).showFragment(AddressSearchFragment.newInstance("DropOff", true), true);
     
            break;
		}
	}

	@Override
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		txtTitle.setText(mCampaignData.campaignItem.itemTitle);
		return true;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("yyy", "on activity result ");
        // Refreshes the drop-off text for every result, including results that have nothing to do
        // with addresses.
        if (alreadyPickAddress) {
        	mDropoffContact.setText(mCampaignData.recipientName + ", " + mCampaignData.recipientAddress);
        }
        

        
        if( requestCode == AddressSelectFragment.REQUEST_CODE_SET_ADDRESS && resultCode == Activity.RESULT_OK) { //address
        	// The address comes back as JSON in the "address" extra; its coordinates are strings,
        	// and parseDouble throws on null or non-numeric text.
        	ManageAddress2 addr =new com.google.gson.Gson().fromJson(data.getStringExtra("address"),ManageAddress2.class);
                
            double lng = Double.parseDouble(addr.Longitude);
            double lat = Double.parseDouble(addr.Latitude);
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> addresses;
            try {
                // Blocks while the platform geocoder looks up a single match; an IOException
                // aborts the pick without changing the recipient or the flags.
                addresses=geocoder.getFromLocation(lat, lng, 1);
            } catch (IOException e) {
                e.printStackTrace();
                showAlert("ERROR " + getResourceString(R.string.no_network_connection));
                return;
            }
            // A null or empty result list falls through silently, leaving the previous recipient
            // and flags as they were.
            if(addresses != null && addresses.size() > 0) {
                // A null sub-admin area means the match has no such level, so the pick is
                // rejected.
                String area = addresses.get(0).getSubAdminArea();
                if (area == null)
                {
                    showAlert("Choose the address correctly");
                    return;
                }

                // These are case-sensitive substring checks: an area such as "Kota Bekasi" passes,
                // while "bekasi" would not.
                if(area.contains("Jakarta") || area.contains("Bekasi") || area.contains("Tangerang") || area.contains("Depok")){

                	mCampaignData.recipientName = addr.FirstName+" "+addr.LastName;
                	mCampaignData.recipientAddress = addr.Address1+", "+addr.Address2;
                	mCampaignData.recipientPhoneNumber = addr.PhoneNumber;
                	
                	mDropoffContact.setText(mCampaignData.recipientName + ", " + mCampaignData.recipientAddress);
                	alreadyPickAddress = true;
                	
                	longitude = addr.Longitude;
                	latitude = addr.Latitude;
                	
                    invalidAddress = false;
                }else {
                    // A rejected pick keeps the previously accepted recipient and coordinates but
                    // sets the flag that blocks proceeding.
                    invalidAddress = true;
                    showAlert("This promo is only available in JADETABEK.");
                }
            }
        }
        
        // resultCode is not checked here, so any return with this request code shows the success
        // dialog.
        if(requestCode==BookingPaymentBrowserFragment.REQUEST_CODE_PAYMENT_DONE){
        	try{
    	    	Dialog d = new AlertDialog.Builder(getActivity())
    	    	.setMessage(getResources().getString(R.string.txt_dialog_campaign_success))
    	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {                                        	
                            // Pops every entry down to and including the one named
                            // "CampaignItemDetail", the name ChooseCampaignItemFragment uses when
                            // it shows the item detail.
                            getActivity().getSupportFragmentManager().popBackStack("CampaignItemDetail",FragmentManager.POP_BACK_STACK_INCLUSIVE );
                        }
                    })
    	    	.create();
    	    	
    	    	// Touches outside the dialog do not dismiss it, so leaving normally goes through
    	    	// the OK handler.
    	    	d.setCanceledOnTouchOutside(false);
    	    	d.show();
        	}catch(Exception e){}
        }
    }

	@Override
	public void onComplete(FirebaseError firebaseError, Firebase firebase) {
		// A non-null error means the write failed; each attempt pushes to a new child, so every
		// retry writes under a fresh key.
		if (firebaseError != null) {
            // retry the upload until it succeeds
            Firebase campaignData = new Firebase("https://shop-data.example/").child("CampaignPaymentData");
            campaignData.push().setValue(mCampaignPaymentData,this);
        } else {
        	// Exceptions, for example from getResources() once the fragment is detached, are
        	// swallowed, and in that case the dialog is not shown.
        	try{
            	Dialog d = new AlertDialog.Builder(getActivity())
            	.setMessage(getResources().getString(R.string.txt_dialog_campaign_success))
            	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {                                        	
	                        getActivity().getSupportFragmentManager().popBackStack("CampaignItemDetail",FragmentManager.POP_BACK_STACK_INCLUSIVE );
	                    }
	                })
            	.create();
            	
            	d.setCanceledOnTouchOutside(false);
            	d.show();
        	}catch(Exception e){}
        }
		
	}
}
