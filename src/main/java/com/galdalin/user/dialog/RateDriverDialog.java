/*
 * Loads the invoice for one order, shows its trip time, distance, fare and driver photo, and lets
 * the user give the driver one to five stars with optional notes. onCreate starts the invoice
 * request behind a progress dialog. The invoice is stored in mInvoice before updateUI runs, so
 * onCreateView can redraw it if the reply came first. Star clicks set mUserRating and enable the
 * save button; save sends the rating, or just closes when the invoice already carried one. Closing
 * through dismissRateDialog also clears a saved preference and a flag on HomeActivity.
 */
package com.galdalin.user.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.galdalinApplication;
import com.galdalin.user.fragment.DefaultFragment;
import com.galdalin.user.fragment.ProfileFragment;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.GetOrderInvoiceResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.galdalin.user.view.RoundedImageView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RateDriverDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Star views in screen order, filled in onCreateView; list index plus one is the star count.
     */
    List<View> mRating;
    TextView mTxtTime, mTxtDistance, mTxtAmount;
    EditText mTxtMessage;
    RoundedImageView mImgDriver;
    /**
     * Stays 0 until a star is clicked, then holds the 1-based count sent as "Rating".
     */
    int mUserRating=0;
    Button mButton;
    String mUserOrderGuid;
    GetOrderInvoiceResponse.OrderInvoice mInvoice;
    /**
     * Set when the loaded invoice already has a rating, which turns the save button into a plain
     * close button.
     */
    boolean alreadyRate=false;

    /**
     * The order id travels in the fragment arguments under "OrderGuID", which onCreate reads back,
     * so it is kept when the fragment is re-created.
     */
    public static RateDriverDialog newInstance(String orderGuID) {
        RateDriverDialog fragment = new RateDriverDialog();
        Bundle args = new Bundle();
        args.putString("OrderGuID", orderGuID);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before the dialog is built, to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFullscreen);
        mUserOrderGuid = getArguments().getString("OrderGuID");

        try {
            // The wait dialog is shown before the request, and both callbacks hide it.
            showWait();
            JSONObject param = new JSONObject();
            param.put("UserOrderGuID", mUserOrderGuid);

            NetworkManager.getApi("GetOrderInvoice", param, GetOrderInvoiceResponse.class, new DefaultListener<GetOrderInvoiceResponse>() {
                @Override
                public void onFailure(RetrofitError error) {
                    super.onFailure(error);
                    DefaultFragment.showErrorAlert(getActivity(), error);
                    hideWait();
                }

                @Override
                public void onSuccess(Response retrofitResponse, Response response) {
                    super.onSuccess(retrofitResponse, response);
                    try {
                        GetOrderInvoiceResponse responseData = Converter.toGetOrderInvoice(retrofitResponse);
                        // The reply wraps the payload in a nested GetOrderInvoice object; only the
                        // first invoice in the list is used, and an empty list throws and is
                        // swallowed, leaving the fields blank.
                        responseData = responseData.GetOrderInvoice;
                        mInvoice = responseData.Data.GetOrderInvoice.get(0);
                        updateUI(mInvoice);
                    } catch (Exception e) {
                    }
                    hideWait();
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate_driver, container, false);
        Window window = getDialog().getWindow();
        // The window fills the screen with no dimming and a transparent background, so the layout
        // draws its own backdrop.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The order of these ids fixes each star's value: img_rate1 is one star, img_rate5 is
        // five.
        mRating = Arrays.asList(view.findViewById(R.id.img_rate1),
                view.findViewById(R.id.img_rate2),
                view.findViewById(R.id.img_rate3),
                view.findViewById(R.id.img_rate4),
                view.findViewById(R.id.img_rate5));

        for (View v : mRating)
            v.setOnClickListener(this);

        mTxtTime = (TextView) view.findViewById(R.id.txt_time);
        mTxtDistance = (TextView) view.findViewById(R.id.txt_distance);
        mTxtAmount = (TextView) view.findViewById(R.id.txt_amount);
        mTxtMessage = (EditText) view.findViewById(R.id.txt_message);
        mImgDriver = (RoundedImageView) view.findViewById(R.id.img_driver);

        mButton = (Button) view.findViewById(R.id.btn_save);
        // Save stays disabled until a star is picked or an existing rating is shown.
        mButton.setEnabled(false);
        mButton.setText(getResourceString(R.string.please_rate_driver));
        mButton.setOnClickListener(this);

        // Covers the case where the invoice arrived before the views existed.
        if (mInvoice != null)
            updateUI(mInvoice);

        return view;
    }

    private void updateUI(GetOrderInvoiceResponse.OrderInvoice invoice) {
        if (invoice != null) {
            mTxtTime.setText(invoice.TripTime + " min");
            double distance = invoice.Distance;
            // Short trips show whole metres and longer ones show kilometres to one decimal, e.g.
            // 850 gives "850 M" and 2345 gives "2.3 KM"; 999.7 is truncated to "999 M".
            if (distance < 1000)
                mTxtDistance.setText(String.format("%d M", (int)distance));
            else
                mTxtDistance.setText(String.format("%.1f KM", distance / 1000.0));
            mTxtAmount.setText(ProfileFragment.formatCurrency(invoice.BilledToCard));
            mImgDriver.setImageUrl(invoice.PictureUrl, VolleyImageCacheManager.getInstance().getImageLoader());

            // An existing rating fills the first rating stars and locks all five, e.g. 3 selects
            // stars one to three; a value above 5 selects all.
            int rating = invoice.Rating;
            if (rating > 0)
                try {
                    for (View v : mRating) {
                        v.setSelected(rating > 0);
                        v.setEnabled(false);
                        rating--;
                    }

                    // The notes label is hidden and the message field shows a thank-you text and
                    // is locked, so nothing new can be entered.
                    mTxtMessage.getRootView().findViewById(R.id.notes_text).setVisibility(View.GONE);
                    mTxtMessage.setText(R.string.thanks_for_rate);
                    mTxtMessage.setEnabled(false);
                    mButton.setText(R.string.done);
                    mButton.setEnabled(true);
                    alreadyRate = true;
                } catch (Exception e) {
                }
        }
    }

    @Override
    public void onClick(View v) {
        // indexOf returns -1 for anything that is not a star, such as the save button, which then
        // falls through to the id switch.
        int pos = mRating.indexOf(v);
        if (pos != -1) {
            // Clicking the third star: pos goes from 2 to 3, mUserRating becomes 3, and the loop
            // selects stars while pos is still positive, so stars one to three light up and four
            // and five clear.
            pos++;
            mUserRating = pos;
            // select the clicked star and all stars before it
            for (View star : mRating) {
                star.setSelected(pos > 0);
                pos--;
            }
            mButton.setEnabled(true);
            mButton.setText(getResourceString(R.string.rate_driver));
        } else
            switch (v.getId()) {
                case R.id.btn_save:
                    // A rating already on record is never resent; the button only closes the
                    // dialog.
                    if (alreadyRate) {
                        dismissRateDialog();
                        break;
                    }
                    try {
                        JSONObject param = new JSONObject();
                        // IsFavorite is always sent as true alongside the rating.
                        param.put("IsFavorite", true);
                        param.put("Rating", mUserRating);
                        param.put("UserOrderGuID", mUserOrderGuid);
                        // If the invoice never loaded, reading DriverGUID throws and the catch
                        // below shows the generic request error.
                        param.put("DriverGUID", mInvoice.DriverGUID);
                        param.put("Notes", mTxtMessage.getText().toString());

                        NetworkManager.getApi("SetDriverRatingAndFavoriteStatus", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {
                            @Override
                            public void onSuccess(Response retrofitResponse, Response response) {
                                super.onSuccess(retrofitResponse, response);
                                try {
                                    DefaultResponse responseData = Converter.toDefaultResponse(retrofitResponse);
                                    responseData = responseData.SetDriverRatingAndFavoriteStatus;
                                    // A valid reply closes through dismissRateDialog, which also
                                    // clears the pending rate state; otherwise the server message
                                    // is shown and the dialog stays open.
                                    if (responseData.isValid()) {
                                        dismissRateDialog();
                                    } else {
                                        showAlert(getActivity(), "Error " + responseData.Message, null);
                                    }
                                    hideWait();
                                } catch (Exception e) {
                                    hideWait();
                                }
                            }
                            @Override
                            public void onFailure(RetrofitError error) {
                                super.onFailure(error);
                                DefaultFragment.showErrorAlert(getActivity(), error);
                                hideWait();
                                // On a network failure the dialog closes with plain dismiss, so
                                // the saved preference and the HomeActivity flag are left
                                // unchanged.
                                dismiss();
                            }
                        });

                    } catch (Exception e) {
                        showAlert(getActivity(), getResourceString(R.string.default_request_error), null);
                    }
                    break;
            }
    }

    ProgressDialog mWaitDialog;

    public void showWait() {
        showWait("Please wait");
    }

    /**
     * Returns an empty string when the fragment is detached, since getString needs an attached
     * activity.
     */
    public String getResourceString(int resourceId) {
        if (getActivity() != null)
            return getString(resourceId);
        return "";
    }

    /**
     * Any earlier wait dialog is dismissed first so only one is tracked in mWaitDialog.
     */
    private void showWait(String message) {
        try {
            if (mWaitDialog != null)
                mWaitDialog.dismiss();
        } catch (Exception e) {
        }
        try {
            // The dialog is indeterminate and cannot be cancelled by the user; its message text is
            // recolored afterwards.
            mWaitDialog = ProgressDialog.show(getActivity(), null, message, true, false);
            ((TextView) mWaitDialog.findViewById(android.R.id.message)).setTextColor(getActivity().getResources().getColor(R.color.textSecondary));
        } catch (Exception ex) {

        }
    }

    /**
     * Shows a one-button alert; the listener, if given, is called with a null view on OK. Returns
     * null when the dialog cannot be built or shown, such as with a null or finished context.
     */
    public static Dialog showAlert(Context context, String message, final View.OnClickListener listener) {
        Dialog dialog = null;
        try {
            dialog = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (listener != null)
                                listener.onClick(null);
                        }
                    }).create();
            dialog.show();
        } catch (Exception e) {
            dialog = null;
        }
        return dialog;
    }

    public void hideWait() {
        try {
            if (mWaitDialog != null)
                mWaitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any leftover progress dialog so it does not outlive the fragment.
        try {
            if (mWaitDialog != null)
                mWaitDialog.dismiss();
        } catch (Exception e) {
        }
    }

    public void dismissRateDialog() {
        // Clears the saved "OrderGuIDRateDriver" entry with a synchronous commit, then resets
        // openRateDriver on the host, which must be a HomeActivity for the cast to succeed.
        PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).edit().putString("OrderGuIDRateDriver", "").commit();
        ((HomeActivity) getActivity()).openRateDriver = false;
        dismiss();
    }
}
