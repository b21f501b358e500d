/*
 * Shows and edits the package part of a delivery booking, then hands the booking to the order
 * screen. The BookingData arrives as JSON in the fragment arguments and is decoded in onCreate.
 * onCreateView fills the screen from it and sets the weight or volume stepper from the package
 * size index. Stepper taps, the payment toggle, the pickup-time dialog and the photo picker change
 * only this fragment's fields until Proceed copies them into mBookingData and opens
 * DeliveryOrderFragment. Choosing Wallet runs two requests, a Google distance lookup and then a
 * price estimate, and Wallet stays selected only when the stored profile balance covers the
 * estimate's Maximum.
 */
package com.galdalin.user.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.dialog.DateTimePickerDialog;
import com.galdalin.user.model.BookingData;
import com.galdalin.user.model.EstimatedPrice;
import com.galdalin.user.model.GoogleDistance;
import com.galdalin.user.model.ManageAddress2;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.AppBoyUtil;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles clicks on every tappable view, told apart by view id in onClick. It also listens to the
 * insurance checkbox, whose state shows or hides the insured-value box.
 */
public class PackageDetailsFragment extends DefaultFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Root of the inflated layout. onClick and checkPromoCodeApplied look up more views through
     * it, so both need onCreateView to have run first.
     */
    View view;

    /**
     * Gate for the whole promo-code block. While it is false, checkPromoCodeApplied hides the
     * label, the applied row and the editor, whatever promoCodeApplied holds.
     */
    boolean isPromoCodeActive = false;
    TextView mTxtPickupType;
    TextView mTxtPickupTime;
    /**
     * This fragment's own copy, decoded from the JSON argument. Changes reach it only through
     * Proceed and through the pickup-time result.
     */
    BookingData mBookingData;
    ImageView mPackageImageView;
    /**
     * Bitmap now shown as the package photo. Proceed takes null to mean no photo and then clears
     * mCurrentPhotoPath.
     */
    Bitmap mPackageBitmap;
    EditText mTxtMessage;

    CheckBox mChkInsurance;
    CheckBox mChkHelper;
    View mLinearInsurance;
    EditText mTxtInsurance;

    View mBtnWallet;
    View mBtnCod;

    TextView mTxtQuantity;
    TextView mTxtValue;

    String[] KSizeInfo;
    int[] KSizeImage = { R.drawable.van, R.drawable.bike, R.drawable.truck };

    /**
     * Stepper state for the weight or volume: step size, upper limit, current value and the unit
     * text shown after the number. onCreateView sets all four from the package size index, and the
     * value buttons keep mValue above 0 and at most mMax.
     */
    int mDelta = 1;
    int mMax = 1;
    int mValue = 1;
    String mValueSuffix = "";

    /**
     * Item count, which the quantity buttons keep between 1 and mMaxQuantity.
     */
    int mQuantity;
    int mMaxQuantity = 10;

    /**
     * The four %s slots take origin latitude, origin longitude, destination latitude and
     * destination longitude, in that order, as checkEstimatePrice fills them.
     */
    public static String GMAP_URL = "https://maps.googleapis.com/maps/api/distancematrix/json?origins=%s,%s&destinations=%s,%s&mode=driving&language=en-EN&sensor=true";

    /**
     * Last accepted distance and price results. The estimate is also copied into a static field of
     * DeliveryOrderFragment, and hasBalance compares against it.
     */
    private GoogleDistance mDistanceResponse = null;
    private EstimatedPrice mEstimateResponse = null;

    LinearLayout promo_code_applied;
    RelativeLayout promo_code_editor_container;
    /**
     * Set by the two buttons of the promo dialog and read only by checkPromoCodeApplied.
     */
    private boolean promoCodeApplied = false;
    EditText txt_promo_code;
    Button button_order_promo_code;

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    public static final int REQUEST_CODE_CAMERA = 1337;
    public static final int REQUEST_CODE_GALLERY = 1339;

    /**
     * Formats pickup times as 24-hour time, then month abbreviation, day and year, in the device's
     * default locale.
     */
    SimpleDateFormat mDateFormatter = new SimpleDateFormat("HH:mm MMM dd, yyyy");

    /**
     * Photo location with a file: prefix. Camera results drop those five characters before
     * decoding, and the order screen receives the whole string.
     */
    String mCurrentPhotoPath;

    /**
     * Makes a new empty JPEG file in the shared Pictures directory and records its path in
     * mCurrentPhotoPath. The name is JPEG_ plus a timestamp to the second, and createTempFile adds
     * its own digits, so two calls in the same second still get distinct files. If the file cannot
     * be made it throws IOException, and the camera path then launches nothing.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Turns the booking into JSON under the bookingData argument key. The fragment can rebuild it
     * from there when it is recreated, and it works on a decoded copy rather than on the caller's
     * object.
     */
    public final static PackageDetailsFragment newInstance(BookingData bookingData) {
        PackageDetailsFragment f = new PackageDetailsFragment();

        Bundle args = new Bundle();

        args.putString("bookingData", new Gson().toJson(bookingData));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mBookingData = new Gson().fromJson(args.getString("bookingData"),
                BookingData.class);
        KSizeInfo = this.getResources().getStringArray(R.array.packages_info);

        // default 1 hour from now
        mBookingData.mPickupTime = new Long(System.currentTimeMillis() + 3600000L);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_packagedetails, container,
                false);
        view.findViewById(R.id.btn_proceed).setOnClickListener(this);

        mPackageImageView = (ImageView) view.findViewById(R.id.btn_camera);
        mTxtMessage = (EditText) view.findViewById(R.id.txt_message);
        mPackageImageView.setOnClickListener(this);

        mBtnCod = view.findViewById(R.id.btn_cod);
        mBtnWallet = view.findViewById(R.id.btn_wallet);

        // COD starts selected. Wallet only becomes selected after a successful estimate with
        // enough balance.
        mBtnCod.setSelected(true);
        mBtnWallet.setSelected(false);
        mBtnCod.setOnClickListener(this);
        mBtnWallet.setOnClickListener(this);

        // Package size index. It picks the vehicle text, the value caption, whether the helper
        // checkbox shows, and the stepper limits below.
        int idx = mBookingData.mPackageInfo.mSize;

        mTxtPickupType = (TextView) view.findViewById(R.id.txt_pickup_type);
        mTxtPickupTime = (TextView) view.findViewById(R.id.txt_pickup_time);
        mChkInsurance = (CheckBox) view.findViewById(R.id.chk_insurance);

        mLinearInsurance = view.findViewById(R.id.linear_insurance);
        mTxtInsurance = (EditText) view.findViewById(R.id.txt_insurance);

        mChkHelper = (CheckBox) view.findViewById(R.id.chk_helper);
        // Appends the helper fee for country code +63, and the other fee for any other code.
        final String helperText = getResources().getString(R.string.need_helper_question) + 
        	(Util.mCountryCode.equals("+63")?Util.mHelperFeePh:Util.mHelperFeeId);
        mChkHelper.setText(helperText);

        // Only a later pickup shows the time and makes the time row tappable to open the date-time
        // picker.
        if (mBookingData.mPickupNow) {
            mTxtPickupType.setText("Pickup Now");
            mTxtPickupTime.setText("");
        } else {
            // Change text for pickup type here
            mTxtPickupType.setText("Pickup Later");
            try {
                Date d = new Date(mBookingData.mPickupTime);
                mTxtPickupTime.setText(mDateFormatter.format(d));
            } catch (Exception ex) {}
            view.findViewById(R.id.linear_pickup_time).setOnClickListener(
                    this);
        }

        // The vehicle text and its description come from the same index. An index past the end of
        // packages_info throws, the empty catch skips it, and the layout's own text stays.
        try {
            TextView txtVehicle = (TextView)view.findViewById(R.id.txt_vehicle_type);
            String[] info = getResources().getStringArray(R.array.packages_info);
            txtVehicle.setText(String.format("%s - %s", 
            		VehiclePackage.getInstance().getTextFromIndex(idx), 
            		info[idx]));
        } catch (Exception ex) {}
        
        
        mTxtQuantity = (TextView) view.findViewById(R.id.txt_quantity);
        mTxtValue = (TextView) view.findViewById(R.id.txt_value);
        
        try {
            TextView txt = (TextView) view.findViewById(R.id.txt_value_caption);
            // Sizes 0 and 3 are measured by weight and get no helper option. Every other size is
            // measured by volume and shows the option.
            if (idx == 0 || idx == 3 )
            {
            	txt.setText("ESTIMATED WEIGHT UP TO");
            	mChkHelper.setVisibility(View.GONE);
            }
            else
            {
            	txt.setText("ESTIMATED VOLUME UP TO");
            	mChkHelper.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {}

        view.findViewById(R.id.btn_plus_quantity).setOnClickListener(this);
        view.findViewById(R.id.btn_minus_quantity).setOnClickListener(this);
        view.findViewById(R.id.btn_plus_value).setOnClickListener(this);
        view.findViewById(R.id.btn_minus_value).setOnClickListener(this);

        promo_code_applied = (LinearLayout) view
                .findViewById(R.id.promo_code_applied);
        promo_code_applied.setVisibility(View.GONE);

        promo_code_editor_container = (RelativeLayout) view
                .findViewById(R.id.promo_code_editor_container);
        promo_code_editor_container.setVisibility(View.VISIBLE);

        txt_promo_code = (EditText) view.findViewById(R.id.txt_promo_code);
        button_order_promo_code = (Button) view
                .findViewById(R.id.button_order_promo_code);
        button_order_promo_code.setEnabled(true);
        button_order_promo_code.setOnClickListener(this);

        // Runs after the promo views have been found, since it only toggles their visibility.
        checkPromoCodeApplied();

        // For example, size 0 steps 3 KG up to 20 and size 3 steps 1 KG up to 15. Size 1 steps 1
        // CBM up to 2, and any other size steps 1 CBM up to 5.
        if (idx == 0) {
            mValue = mBookingData.mPackageInfo.mWeight;
            mValueSuffix = " KG";
            mDelta = 3;
            mMax = 20;
        } else if (idx == 3) {
            mValue = mBookingData.mPackageInfo.mWeight;
            mValueSuffix = " KG";
            mDelta = 1;
            mMax = 15;
        } else {
            mValue = mBookingData.mPackageInfo.mVolume;
            mValueSuffix = " CBM";
            mDelta = 1;
            mMax = idx == 1 ? 2 : 5;
        }

        mTxtValue.setText(mValue + mValueSuffix);

        mQuantity = mBookingData.mPackageInfo.mQuantity;
        mTxtQuantity.setText("" + mQuantity);

        // The listener is set first, and then one direct call makes the insurance box match the
        // checkbox's starting state without waiting for a change.
        mChkInsurance.setOnCheckedChangeListener(this);
        onCheckedChanged(mChkInsurance, mChkInsurance.isChecked());
        
        // Hides the insurance checkbox itself for profiles with code +63. The value box still
        // follows the checkbox state set just above.
        checkInsurancePolicy();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("PACKAGE DETAILS");
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Wallet is not selected here. The wait indicator shows, and on every path
            // checkEstimatePrice's callbacks set the selection and hide the indicator again.
            case R.id.btn_wallet:
                showWait();
                checkEstimatePrice(mBookingData.mPickupAddress,
                        mBookingData.mDropoffAddress);
                break;
            case R.id.btn_proceed:
                // With no bitmap, any path left over from a camera launch whose photo never
                // arrived is dropped, so the order screen gets null.
                if (mPackageBitmap == null)
                    mCurrentPhotoPath = null;

                // Notes are required. An empty or all-space message stops Proceed before anything
                // is written to the booking.
                String message = mTxtMessage.getText().toString().trim();
                if (message.length() == 0) {
                    showAlert("Please fill in notes");
                    break;
                }

                String insuranceValue = mTxtInsurance.getText().toString()
                        .trim();
                // Insurance flag, payment type and helper choice are written before the value
                // checks below. An attempt the checks stop still leaves these fields in
                // mBookingData, with mInsuranceValue reset to 0.
                mBookingData.mInsurance = mChkInsurance.isChecked();
                mBookingData.mInsuranceValue = 0L;

                if (mBtnCod.isSelected())
                    mBookingData.mPaymentType = "COD";
                else
                    mBookingData.mPaymentType = "Wallet";

                mBookingData.mUseHelper = mChkHelper.isChecked();

                if (mBookingData.mInsurance && insuranceValue.length() == 0) {
                    showAlert("Please fill in value of your item");
                    break;
                }

                // Values of 2000000000 and above are refused, so 1999999999 is the largest that
                // can be stored. For example, typing 2000000000 shows the limit alert and leaves
                // mInsuranceValue at the 0 set above.
                if (mBookingData.mInsurance) {
                    long l = Long.parseLong(insuranceValue);
                    if (l >= 2000000000L) {
                        showAlert("Maximum value to be insured is IDR 2 billion");
                        break;
                    } else {
                        mBookingData.mInsuranceValue = l;
                    }
                }

                int size = mBookingData.mPackageInfo.mSize;
                int quantity = mQuantity;

                // Only the field that matches the size's unit keeps mValue, and the other is set
                // to zero. For example, size 2 with mValue 3 stores volume 3 and weight 0. A size
                // outside 0 to 3 keeps its weight and volume unchanged.
                BookingData.PackageInfo pi = mBookingData.mPackageInfo;
                pi.mQuantity = quantity;
                pi.mMessage = message;
                if (size == 0) {
                    pi.mSize = 0;
                    pi.mWeight = mValue;
                    pi.mVolume = 0;
                } else if (size == 1) {
                    pi.mSize = 1;
                    pi.mVolume = mValue;
                    pi.mWeight = 0;
                } else if (size == 2) {
                    pi.mSize = 2;
                    pi.mVolume = mValue;
                    pi.mWeight = 0;
                } else if (size == 3) {
                    pi.mSize = 3;
                    pi.mWeight = mValue;
                    pi.mVolume = 0;
                }

                mBookingData.mPackageInfo = pi;

                try {
                    JSONObject param = new JSONObject();
                    param.put("Distance", mBookingData.mDistanceValue);
                    param.put("PackageSize", VehiclePackage.getInstance().getTextFromIndex(mBookingData.mPackageInfo.mSize));
                    param.put("PackageWeight", "" + pi.mWeight);
                    param.put("PackageVolume", "" + pi.mVolume);

                    // The order is tracked before navigating. A failed tracking, e.g. with no
                    // stored profile, is skipped and does not keep the screen put.
                    try {
                        ViewProfileResponse.Profile profile = new Gson().fromJson(DbManager.getInstance().getDbKeyValue("profile"), ViewProfileResponse.Profile.class);
                        AppBoyUtil.trackCreateOrder(getActivity(), profile.PhoneNumber, profile.Email, profile.FirstName + " " + profile.LastName, profile.Country);
                    } catch (Exception ex) {
                    }

                    // The photo path goes as a separate argument next to the booking. Any
                    // exception in this block, including one from the cast to DefaultActivity, is
                    // swallowed, and the screen stays where it is.
                    DeliveryOrderFragment f = DeliveryOrderFragment.newInstance(mBookingData, mCurrentPhotoPath);
        		((DefaultActivity) this.getActivity()).showFragment(f, true);
                } catch (Exception ex) {
                }
                break;
            case R.id.linear_pickup_time:
            	
            	// Setting this fragment as the target makes the dialog report back through
            	// onActivityResult with REQUEST_CODE_DATE_UPDATE.
            	DateTimePickerDialog d = DateTimePickerDialog.newInstance(mBookingData.mPickupTime);
                d.setTargetFragment(this, DateTimePickerDialog.REQUEST_CODE_DATE_UPDATE);
                d.show(getFragmentManager(), "DateTime");

                break;
            // Lowers the count but not below 1. The plus icon turns active again whenever the new
            // count is under the maximum, and the minus icon greys out on reaching 1. For example,
            // from 2 the count becomes 1 and minus goes grey; from 1 the value 0 is refused.
            case R.id.btn_minus_quantity: {
                int val = mQuantity - 1;

                if (val < mMaxQuantity)
                    ((ImageView) view.findViewById(R.id.btn_plus_quantity))
                            .setImageResource(R.drawable.plus);

                if (val > 0) {
                    mQuantity = val;
                    mTxtQuantity.setText("" + mQuantity);

                    if (val == 1) {
                        ((ImageView) view.findViewById(R.id.btn_minus_quantity))
                                .setImageResource(R.drawable.gray_minus);
                    }
                }
            }
            break;
            // Raises the count up to mMaxQuantity, which is 10. For example, from 9 it becomes 10
            // and plus greys out; from 10 the value 11 is refused, though minus is still set
            // active.
            case R.id.btn_plus_quantity: {
                int val = mQuantity + 1;

                if (val <= mMaxQuantity) {
                    mQuantity = val;
                    mTxtQuantity.setText("" + mQuantity);

                    if (val == mMaxQuantity) {
                        ((ImageView) view.findViewById(R.id.btn_plus_quantity))
                                .setImageResource(R.drawable.gray_plus);
                    }
                }

                if (val > 1)
                    ((ImageView) view.findViewById(R.id.btn_minus_quantity))
                            .setImageResource(R.drawable.minus);
            }
            break;
            // Steps down by mDelta while the result stays above 0. For example, with step 3 the
            // value goes from 6 to 3, and minus greys out because 3 equals the step; from 3 the
            // result 0 is refused.
            case R.id.btn_minus_value: {
                int val = mValue - mDelta;

                if (val < mMax)
                    ((ImageView) view.findViewById(R.id.btn_plus_value))
                            .setImageResource(R.drawable.plus);

                if (val > 0) {
                    mValue = val;
                    mTxtValue.setText(mValue + mValueSuffix);

                    if (val == mDelta)
                        ((ImageView) view.findViewById(R.id.btn_minus_value))
                                .setImageResource(R.drawable.gray_minus);
                }
            }
            break;
            // One step past the maximum is clamped back to it, and anything further past is
            // refused. For example, with step 3 and maximum 20, from 18 the sum 21 is stored as 20
            // and plus greys out; from 20 the sum 23 is over 21 and nothing changes.
            case R.id.btn_plus_value: {
                int val = mValue + mDelta;

                if (val <= mMax + 1) {
                    mValue = val;
                    if (val == mMax + 1)
                        mValue = mMax;

                    mTxtValue.setText(mValue + mValueSuffix);

                    if (val >= mMax)
                        ((ImageView) view.findViewById(R.id.btn_plus_value))
                                .setImageResource(R.drawable.gray_plus);
                }

                if (val > mDelta)
                    ((ImageView) view.findViewById(R.id.btn_minus_value))
                            .setImageResource(R.drawable.minus);
            }
            break;
            case R.id.btn_camera:

                // Offers three choices. The camera fills a new file and returns with
                // REQUEST_CODE_CAMERA, the photo library returns a content URI with
                // REQUEST_CODE_GALLERY, and Cancel does nothing.
                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(
                        getActivity());
                b.setTitle("Please select source");
                b.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent cameraIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // resolveActivity returns null when no app can take the capture intent,
                        // and then nothing is launched.
                        if (cameraIntent.resolveActivity(getActivity()
                                .getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                            }
                            // Continue only if the File was successfully
                            // created
                            if (photoFile != null) {

                                // With EXTRA_OUTPUT set, the camera app writes the full photo to
                                // this file instead of returning a small image in the result. That
                                // is why the camera branch of onActivityResult decodes from
                                // mCurrentPhotoPath.
                                cameraIntent.putExtra(
                                        MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(photoFile));

                                startActivityForResult(cameraIntent,
                                        REQUEST_CODE_CAMERA);
                            }
                        }
                    }
                });
                b.setNegativeButton("Photo Library", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Ask for gallery
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(
                                Intent.createChooser(intent,
                                        "Select Picture"),
                                REQUEST_CODE_GALLERY);
                    }
                });
                b.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                b.create().show();

                break;
            case R.id.button_order_promo_code:
                applyPromoCodeDialog();
                break;
            // COD needs no price check, so the two buttons simply swap selection.
            case R.id.btn_cod: {
                mBtnCod.setSelected(true);
                mBtnWallet.setSelected(false);
            }
            break;
        }
    }

    /**
     * Starts the asynchronous two-step price check behind the Wallet option. The Google distance
     * matrix URL is sent as the url parameter of the GoogleAPI call. If the first element's status
     * is OK, its distance feeds an EstimatedPrice call built from the values now on screen. Each
     * failure branch shows an alert, resets the selection to COD and hides the wait indicator that
     * the Wallet click showed.
     */
    public void checkEstimatePrice(ManageAddress2 pickup, ManageAddress2 dropoff) {
    	
        try {
            JSONObject param = new JSONObject();
            param.put("departure_time", "" + (mBookingData.mPickupTime / 1000));
            param.put("origins", pickup.Latitude + "," + pickup.Longitude);
            param.put("destinations", dropoff.Latitude + "," + dropoff.Longitude);

            JSONObject params = new JSONObject();
            // Locale.US keeps the decimal point in the coordinates a dot, whatever the device
            // language.
            params.put(
                    "url",
                    String.format(Locale.US, GMAP_URL,
                            pickup.Latitude, pickup.Longitude,
                            dropoff.Latitude, dropoff.Longitude));

            NetworkManager.getApi("GoogleAPI", null, params,
                    GoogleDistance.class, new DefaultListener<GoogleDistance>() {

                        @Override
                        public void onSuccess(Response httpResponse,
                                              Response rawResponse) {
                            super.onSuccess(httpResponse, rawResponse);

                            GoogleDistance response = null;

                            try {
                                response = Converter
                                        .toGoogleDistance(httpResponse);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The response must parse and report status OK overall, and then its
                            // first row's first element must also report OK. Only that first
                            // origin-destination pair is read.
                            if (response != null
                                    && (response.status.equalsIgnoreCase("OK"))) {
                                try {

                                    GoogleDistance.Element el = response.rows.get(0).elements
                                            .get(0);
                                    if ("OK".equals(el.status)) {
                                        mDistanceResponse = response;
                                        // In the distance matrix format, distance.value is the
                                        // driving distance in metres.
                                        final int distance = el.distance.value;
                                        final int duration = el.duration.value;

                                        // Package fields are read from the on-screen counters and
                                        // boxes, which Proceed copies into mBookingData only later.
                                        boolean byWeight = mValueSuffix.equals(" KG");
                                        String insured = mTxtInsurance.getText().toString().trim();
                                        JSONObject param = new JSONObject();
                                        param.put("Distance", distance);
                                        param.put("PackageQuantity", mQuantity);
                                        param.put("PackageSize", 
                                        		VehiclePackage.getInstance().getTextFromIndex(mBookingData.mPackageInfo.mSize));
                                        // For example, a weight-based package of 6 KG sends weight
                                        // 6 and volume 0, and a volume-based one of 2 CBM sends 0
                                        // and 2.
                                        param.put("PackageWeight","" + (byWeight ? mValue : 0));
                                        param.put("PackageVolume","" + (byWeight ? 0 : mValue));
                                        param.put("IncludeInsurance", mChkInsurance.isChecked()?"True":"False");
                                        // An empty insured-value box sends 0, even with insurance
                                        // ticked.
                                        param.put("TotalValue", mChkInsurance.isChecked() && insured.length() > 0 ? Long.parseLong(insured) : 0L);
                                        param.put("UseExtraHelper", mChkHelper.isChecked()?"True":"False");

                                        NetworkManager.getApi(
                                                "EstimatedPrice", param,
                                                EstimatedPrice.class,
                                                new DefaultListener<EstimatedPrice>() {

                                                    @Override
                                                    public void onFailure(
                                                            RetrofitError error) {
                                                        super.onFailure(error);
                                                        showErrorAlert(error);
                                                        mBtnCod.setSelected(true);
                                                        mBtnWallet.setSelected(false);
                                                        hideWait();
                                                    }

                                                    @Override
                                                    public void onSuccess(
                                                            Response httpResponse,
                                                            Response rawResponse) {
                                                        super.onSuccess(
                                                                httpResponse,
                                                                rawResponse);

                                                        try {
                                                            // The converted body wraps the estimate in an
                                                            // EstimatedPrice field, which is unwrapped before
                                                            // isValid is checked.
                                                            EstimatedPrice response = Converter
                                                                    .toEstimatedPrice(httpResponse);
                                                            response = response.EstimatedPrice;
                                                            if (response.isValid()) {
                                                                mEstimateResponse = response;
                                                                // Stored in the static field so the order screen can
                                                                // read this same estimate.
                                                                DeliveryOrderFragment.mEstimateResponse = mEstimateResponse;

                                                                // check for balance
                                                                if (hasBalance()){
                                                                    mBtnCod.setSelected(false);
                                                                    mBtnWallet.setSelected(true);
                                                                } else {
                                                                    mBtnCod.setSelected(true);
                                                                    mBtnWallet.setSelected(false);
                                                                    showAlert(getResourceString(R.string.no_sufficient_balance_message));
                                                                }
                                                            } else {
                                                                showAlert(getResourceString(R.string.error_check_price));
                                                                mBtnCod.setSelected(true);
                                                                mBtnWallet.setSelected(false);
                                                            }
                                                        } catch (Exception e) {
                                                            showAlert(getResourceString(R.string.error_check_price));
                                                            mBtnCod.setSelected(true);
                                                            mBtnWallet.setSelected(false);
                                                        }

                                                        // Reached after every outcome inside this onSuccess,
                                                        // including the catch.
                                                        hideWait();
                                                    }
                                                });

                                    } else {
                                        showAlert(getResourceString(R.string.error_check_price));
                                        mBtnCod.setSelected(true);
                                        mBtnWallet.setSelected(false);
                                        hideWait();
                                    }

                                } catch (Exception e1) {
                                    showAlert(getResourceString(R.string.error_check_price));
                                    mBtnCod.setSelected(true);
                                    mBtnWallet.setSelected(false);
                                    hideWait();
                                }
                            } else {
                                showAlert(getResourceString(R.string.error_check_price));
                                mBtnCod.setSelected(true);
                                mBtnWallet.setSelected(false);
                                hideWait();
                            }
                        }

                        @Override
                        public void onFailure(RetrofitError error) {
                            super.onFailure(error);
                            showErrorAlert(error);
                            mBtnCod.setSelected(true);
                            mBtnWallet.setSelected(false);
                            hideWait();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a stored profile exists, an estimate has been accepted, and the balance is at
     * least the estimate's Maximum. The profile is decoded again from DbManager on each call.
     */
    private boolean hasBalance() {
        ViewProfileResponse.Profile profile = new Gson().fromJson(DbManager.getInstance().getDbKeyValue("profile"), ViewProfileResponse.Profile.class);
        return (profile!=null && mEstimateResponse!=null && profile.Balance >= mEstimateResponse.Maximum);
    }

    /**
     * Asks for confirmation. The first listener marks the code applied and the second clears it,
     * and both redraw the promo block.
     */
    private void applyPromoCodeDialog() {
        txt_promo_code.getText().toString();
        showAlert(getActivity(), /*title*/"Apply Promo Code?", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoCodeApplied = true;
                checkPromoCodeApplied();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoCodeApplied = false;
                checkPromoCodeApplied();
            }
        });
    }

    /**
     * Redraws the promo block from two flags. With isPromoCodeActive set, promoCodeApplied chooses
     * between the applied row, a green check and a disabled button, or the editor, red text and an
     * enabled button. Otherwise the label, the applied row and the editor are all hidden.
     */
    private void checkPromoCodeApplied() {
        if (isPromoCodeActive) {
            TextView button_order_promo_code_text = (TextView)view.findViewById(R.id.button_order_promo_code_text);
            ImageView checked_image = (ImageView)view.findViewById(R.id.checked_image);
            if (promoCodeApplied) {
                promo_code_applied.setVisibility(View.VISIBLE);
                promo_code_editor_container.setVisibility(View.GONE);

                button_order_promo_code.setEnabled(false);

                checked_image.setVisibility(View.VISIBLE);
                checked_image.getDrawable().setColorFilter(
                        getActivity().getResources().getColor(R.color.green),
                        PorterDuff.Mode.SRC_ATOP);
                checked_image.invalidate();

                button_order_promo_code_text.setText(getActivity().getResources().getString(R.string.order_promo_code_applied));
                button_order_promo_code_text.setTextColor(getActivity().getResources().getColor(R.color.green));

            } else {
                promo_code_applied.setVisibility(View.GONE);
                promo_code_editor_container.setVisibility(View.VISIBLE);

                button_order_promo_code.setEnabled(true);

                checked_image.setVisibility(View.GONE);

                button_order_promo_code_text.setText(getActivity().getResources().getString(R.string.order_promo_code));
                button_order_promo_code_text.setTextColor(getActivity().getResources().getColor(R.color.red));
            }
        } else {
            View orderPromoLabel = view.findViewById(R.id.order_promo_label);
            orderPromoLabel.setVisibility(View.GONE);
            promo_code_applied.setVisibility(View.GONE);
            promo_code_editor_container.setVisibility(View.GONE);
        }
    }

    /**
     * Handles three results by request code: the camera photo, the gallery pick, and the pickup
     * time from the picker dialog. super runs at the end in every case except a gallery result
     * with no data, which returns early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // substring(5) drops the file: prefix that createImageFile put on the path.
                    Bitmap thumbnail = EmailSignupFragment
                            .getBitmap(mCurrentPhotoPath.substring(5));
                    Log.d("xxx", "bitmap " + thumbnail.getWidth() + "x"
                            + thumbnail.getHeight());
                    mPackageImageView.setImageBitmap(thumbnail);
                    mPackageImageView.setScaleType(ScaleType.CENTER_CROP);

                    // The earlier bitmap is recycled before the new one takes its place. When
                    // there is none, the empty catch moves past the call.
                    if (thumbnail != null) {
                        try {
                            mPackageBitmap.recycle();
                        } catch (Exception exc) {
                        }
                        mPackageBitmap = thumbnail;
                    }

                } catch (Exception ex) {
                }

            }
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            Log.d("xxx", "request code Gallery");
            if (resultCode == Activity.RESULT_OK) {

                if (data == null) {
                    Log.d("xxx", "data null");

                    return;
                }
                boolean done = false;
                Cursor cursor = null;
                try {
                    // intent, GET CONTENT
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    // Resolves the picked URI to a file path through the MediaStore DATA column.
                    // Any exception in this block leaves done false, and the stream fallback below
                    // then runs.
                    cursor = getActivity().getContentResolver().query(
                            data.getData(), filePathColumn, null, null, null);
                    // Move to first row
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    // Set before decoding, so a failed decode still leaves this path. The fallback
                    // replaces it only when it decodes a bitmap and creates a new file.
                    mCurrentPhotoPath = "file:" + picturePath;

                    Bitmap thumbnail = EmailSignupFragment
                            .getBitmap(picturePath);
                    Log.d("xxx", "bitmap " + thumbnail.getWidth() + "x"
                            + thumbnail.getHeight());
                    mPackageImageView.setScaleType(ScaleType.CENTER_CROP);
                    mPackageImageView.setImageBitmap(thumbnail);
                    if (thumbnail != null) {
                        try {
                            mPackageBitmap.recycle();
                        } catch (Exception exc) {
                        }

                        mPackageBitmap = thumbnail;
                        done = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (cursor != null)
                        cursor.close();
                }
                // This is the fallback when the path lookup gave no bitmap. The image is decoded
                // directly from the content stream, and written to a file of its own for the next
                // screen, which reads the photo from mCurrentPhotoPath.
                if (!done) {
                    try {
                        Uri targetUri = data.getData();

                        InputStream in = getActivity().getContentResolver()
                                .openInputStream(targetUri);
                        Bitmap thumbnail = BitmapFactory.decodeStream(in);
                        in.close();

                        mPackageImageView.setScaleType(ScaleType.CENTER_CROP);
                        mPackageImageView.setImageBitmap(thumbnail);
                        if (thumbnail != null) {
                            try {
                                mPackageBitmap.recycle();
                            } catch (Exception exc) {
                            }

                            mPackageBitmap = thumbnail;
                            // Saved at JPEG quality 90 of 100.
                            FileOutputStream out = new FileOutputStream(createImageFile());
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == DateTimePickerDialog.REQUEST_CODE_DATE_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
            	
            	// The extra defaults to -1 when it is missing, so only a positive time replaces
            	// the pickup time and its label.
            	long date = data.getLongExtra("date", -1);
                if (date > 0) {
                    mBookingData.mPickupTime = date;
                    
                    try {
                    	Date d = new Date(mBookingData.mPickupTime);
                    	mTxtPickupTime.setText(mDateFormatter.format(d));
                    } catch (Exception ex) {}
                }
            	
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            mLinearInsurance.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
        }
    }

    /**
     * If the user is from the Philippines, hide the insurance option
     */
    private void checkInsurancePolicy() {
        // Util.getCurrentProfile supplies the profile here, while hasBalance and Proceed decode it
        // themselves from DbManager.
        ViewProfileResponse.Profile profile = Util.getCurrentProfile();
        if (profile!=null && profile.CountryCode!=null && profile.CountryCode.equals("+63")){
            mChkInsurance.setVisibility(View.GONE); // hide the checkbox for insurance option
        }
    }
}
