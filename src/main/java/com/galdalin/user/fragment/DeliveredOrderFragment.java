/*
 * Shows the invoice of a delivered order and lets the user rate the driver and leave a note.
 * onCreate requests the invoice for the order id passed through newInstance, and the first invoice
 * in the reply is stored and rendered. Rendering can happen when the reply arrives or when the
 * view is created, whichever comes later. If the invoice already has a rating, the stars, note and
 * save button are locked. Otherwise tapping a star sets the rating, and save sends the rating, the
 * note and a favourite flag, then pops the back stack once the user confirms the success alert.
 */
package com.galdalin.user.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdalin.user.R;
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

public class DeliveredOrderFragment extends DefaultFragment implements View.OnClickListener {

    String mUserOrderGuid;
    GetOrderInvoiceResponse.OrderInvoice mInvoice;
    /**
     * Stays 0 if no star is tapped before saving.
     */
    int mUserRating = 0;

    RoundedImageView mImgDriver;
    TextView mTxtTime;
    TextView mTxtDistance;
    TextView mTxtAmount;
    EditText mTxtMessage;
    View mBtnSave;
    /**
     * Five star views in left-to-right order; a view's list index plus one is the rating it stands
     * for.
     */
    List<View> mRating;

    /**
     * The order id travels in the arguments bundle, so the fragment can be re-created with it.
     */
    public static final DeliveredOrderFragment newInstance(String userOrderGuid) {
        DeliveredOrderFragment f = new DeliveredOrderFragment();
        Bundle args = new Bundle();

        args.putString("userOrderGuid", userOrderGuid);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserOrderGuid = getArguments().getString("userOrderGuid");

        try {
            JSONObject param = new JSONObject();
            param.put("UserOrderGuID", mUserOrderGuid);

            // The request starts before any view exists, so the reply may arrive before
            // onCreateView.
            NetworkManager.getApi("GetOrderInvoice", param, GetOrderInvoiceResponse.class,
                    new DefaultListener<GetOrderInvoiceResponse>() {
                        @Override
                        public void onFailure(RetrofitError error) {
                            super.onFailure(error);
                            showErrorAlert(error);
                        }

                        @Override
                        public void onSuccess(Response reply, Response raw) {
                            super.onSuccess(reply, raw);
                            try {
                                GetOrderInvoiceResponse response = Converter.toGetOrderInvoice(reply);
                                response = response.GetOrderInvoice;
                                // The invoice is assigned before updateUI runs, so if the views
                                // are not yet inflated the exception is swallowed and onCreateView
                                // renders the stored invoice. An empty list also throws here and
                                // leaves mInvoice null.
                                updateUI(mInvoice = response.Data.GetOrderInvoice.get(0));
                            } catch (Exception ex) {
                            }
                        }
                    });
        } catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invoice, container, false);

        // The list order sets the meaning of each star, which both updateUI and onClick rely on.
        mRating = Arrays.asList(view.findViewById(R.id.img_rate1), view.findViewById(R.id.img_rate2),
                view.findViewById(R.id.img_rate3), view.findViewById(R.id.img_rate4), view.findViewById(R.id.img_rate5));

        for (View v : mRating)
            v.setOnClickListener(this);

        mTxtTime = (TextView) view.findViewById(R.id.txt_time);
        mTxtDistance = (TextView) view.findViewById(R.id.txt_distance);
        mTxtAmount = (TextView) view.findViewById(R.id.txt_amount);
        mTxtMessage = (EditText) view.findViewById(R.id.txt_message);
        mImgDriver = (RoundedImageView) view.findViewById(R.id.img_driver);
        mBtnSave = view.findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(this);

        // Covers a reply that came back before the view was inflated.
        if (mInvoice != null) {
            updateUI(mInvoice);
        }
        return view;
    }

    @SuppressLint("DefaultLocale")
    private void updateUI(GetOrderInvoiceResponse.OrderInvoice invoice) {
        if (invoice != null) {
            mTxtTime.setText(invoice.TripTime + " min");
            // Values under 1000 are shown whole with "M", larger ones in thousands with one
            // decimal: 850 gives "850 M", 2345 gives "2.3 KM".
            double d = invoice.Distance;
            if (d < 1000) {
                mTxtDistance.setText(String.format("%d M", (int) d));
            } else {
                mTxtDistance.setText(String.format("%.1f KM", d / 1000));
            }

            mTxtAmount.setText(ProfileFragment.formatCurrency(invoice.BilledToCard));
            mImgDriver.setImageUrl(invoice.PictureUrl, VolleyImageCacheManager.getInstance().getImageLoader());

            // A positive rating means the order was already rated, so the stored rating is shown
            // read-only; a rating of 0 leaves the controls active.
            int rating = invoice.Rating;
            if (rating > 0) {
                try {
                    for (View v : mRating) {
                        // The counter drops once per star, so a rating of 3 selects the first
                        // three stars and clears the last two.
                        v.setSelected(rating > 0);
                        v.setEnabled(false);
                        rating--;
                    }
                    mTxtMessage.setText(invoice.Notes);
                    mTxtMessage.setEnabled(false);
                    mBtnSave.setVisibility(View.GONE);
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public boolean showActionBar(TextView txtTitle, FrameLayout right) {
        txtTitle.setText("DELIVERY COMPLETE");
        return true;
    }

    @Override
    public void onClick(View v) {
        // indexOf returns -1 for views that are not stars, which sends them to the button switch.
        int pos = mRating.indexOf(v);
        if (pos != -1) {
            // Turns the index into a 1-based rating: tapping the third star (index 2) gives 3 and
            // selects stars one to three.
            pos++;
            mUserRating = pos;
            for (View star : mRating) {
                star.setSelected(pos > 0);
                pos--;
            }
        } else {
            switch (v.getId()) {
                case R.id.btn_save:
                    try {
                        JSONObject param = new JSONObject();
                        // The favourite flag is always sent as true, whatever the rating.
                        param.put("IsFavorite", true);
                        param.put("Rating", mUserRating);
                        param.put("UserOrderGuID", mUserOrderGuid);
                        // Needs the invoice loaded; if it is null, the exception is caught before
                        // showWait and nothing is sent.
                        param.put("DriverGUID", mInvoice.DriverGUID);
                        param.put("Notes", mTxtMessage.getText().toString());
                        showWait();
                        NetworkManager.getApi(
                                "SetDriverRatingAndFavoriteStatus",
                                param,
                                DefaultResponse.class,
                                new DefaultListener<DefaultResponse>() {
                                    @Override
                                    public void onSuccess(Response reply, Response raw) {
                                        super.onSuccess(reply, raw);
                                        try {
                                            DefaultResponse response = Converter.toDefaultResponse(reply);
                                            response = response.SetDriverRatingAndFavoriteStatus;
                                            // On success the alert's OK pops this fragment off the
                                            // back stack; on an invalid reply an error alert is
                                            // shown and the user stays here.
                                            if (response.isValid()) {
                                                showAlert(getActivity(), response.Message, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        getActivity().getSupportFragmentManager().popBackStack();
                                                    }
                                                });
                                            } else {
                                                showAlert("Error " + response.Message);
                                            }
                                        } catch (Exception ex) {
                                        }
                                        // Runs after the try block, so the wait dialog closes even
                                        // when parsing the reply fails.
                                        hideWait();
                                    }

                                    @Override
                                    public void onFailure(RetrofitError error) {
                                        super.onFailure(error);
                                        // Shows the error alert first, then closes the wait
                                        // dialog.
                                        showErrorAlert(error);
                                        hideWait();
                                    }
                                });
                    } catch (Exception ex) {
                    }
                    break;
            }
        }
    }
}
