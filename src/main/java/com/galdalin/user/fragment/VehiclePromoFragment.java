/*
 * Shows one page of a paged vehicle/promo picker: each page has four slots, each an image plus a
 * label, filled from the slice of the data that falls on this page. The creating code passes the
 * full data list, the selected entry index, this page number and the slot count in the arguments,
 * while the listener is set directly on the instance. Clicking a slot puts the previously selected
 * slot back to its normal image, shows the clicked slot's selected image and reports that entry's
 * package size to the listener.
 */
package com.galdalin.user.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.galdalin.user.R;
import com.galdalin.user.model.ui.VehiclePromo;
import com.galdalin.user.util.VehiclePromoListener;
import com.galdalin.user.util.VolleyImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class VehiclePromoFragment extends Fragment implements View.OnClickListener {
    public NetworkImageView[] mImage;
	public TextView[] mText;
    public View[] mVehicle;
    private int mPage;
    private int mIndex;
    private List<VehiclePromo> mData = new ArrayList<VehiclePromo>();
    private VehiclePromoListener mListener;
    /**
     * The default is replaced by the "size" argument in onCreate, while the view arrays built in
     * onCreateView hold four slots.
     */
    private int mSize = 4;  /* View on each page */

    private int mSelectedSlot = 0; /* Slot on this page that currently shows the selected image */

    public static VehiclePromoFragment newInstance(VehiclePromoListener listener, ArrayList<VehiclePromo> data, int index, int position, int max) {
        VehiclePromoFragment f = new VehiclePromoFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("page", position);
        args.putInt("size", max);
        args.putParcelableArrayList("data", data);
        f.setArguments(args);
        f.mListener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt("page");
        mIndex = getArguments().getInt("index");
        mSize = getArguments().getInt("size");
        mData = getArguments().getParcelableArrayList("data");
    }

    /* Each page holds 4 slots, each with an image and a text */
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_vehicle_and_promo, container, false);

        mImage = new NetworkImageView[]{(NetworkImageView) v.findViewById(R.id.image_1), (NetworkImageView) v.findViewById(R.id.image_2),
                (NetworkImageView) v.findViewById(R.id.image_3), (NetworkImageView) v.findViewById(R.id.image_4)};

        mText = new TextView[]{(TextView) v.findViewById(R.id.text_1), (TextView) v.findViewById(R.id.text_2),
                (TextView) v.findViewById(R.id.text_3), (TextView) v.findViewById(R.id.text_4)};

        mVehicle = new View[]{v.findViewById(R.id.linear_place_1), v.findViewById(R.id.linear_place_2), v.findViewById(R.id.linear_place_3),
                v.findViewById(R.id.linear_place_4)};

        for (int i = 0; i < mSize; i++) {
            mVehicle[i].setSelected(false);
            mVehicle[i].setOnClickListener(this);
        }

        // Slot 0 starts selected on every page; on the page that holds entry mIndex (page 0 when
        // mIndex is past the data) changeImageState then moves the selection to its slot.
        mVehicle[0].setSelected(true);
        mSelectedSlot = 0; /* first slot starts selected */

        /* Update for each page */
        if (mData.size() > 0) {
            updatePage(mPage);
            // Only the page holding entry mIndex moves the selection; for example, with mIndex 5
            // and mSize 4 that is page 1, slot 1, and when mIndex is not a valid entry page 0 is
            // used. No listener call is made here because isActionClicked is false.
            if (mPage == (mIndex < mData.size() ? mIndex / mSize : 0)) {
                changeImageState(mIndex % mSize, false);
            }
        }
        return v;
    }

    public void updatePage(int index) {
        // Entries from offset up to length are shown; for example, 7 entries with mSize 4 give two
        // pages, and page 1, being the last with 7 % 4 = 3 left over, has offset 4 and length 7,
        // so slots 0 to 2 are filled. A last page with no remainder is full.
        int offset = index * mSize;
        int length;
        if (index == getPageCount() - 1) {
            if (mData.size() % mSize == 0) {
                length = offset + mSize;
            } else {
                length = offset + mData.size() % mSize;
            }
        } else {
            length = offset + mSize;
        }

        for (int i = offset; i < length; i++) {
            int j = i - offset;
            mVehicle[j].setVisibility(View.VISIBLE);
            mText[j].setText(mData.get(i).getDisplay());
            // Built-in entries show a drawable with network loading turned off; the others load
            // their URL through the shared Volley image loader, with the cycle drawable as the
            // default image.
            if (mData.get(i).isStatic()) {
                mImage[j].setUsingNetwork(false);
                mImage[j].setImageResource(mData.get(i).getImage());
            } else {
                mImage[j].setDefaultImageResId(R.drawable.cycle);
                mImage[j].setImageUrl(mData.get(i).getUrlImage(), VolleyImageCacheManager.getInstance().getImageLoader());
            }
        }
    }

    public int getPageCount() {
        int count = 1;
        if (mData != null) {
            // Ceiling division: for example, 4 entries give 1 page and 5 give 2, while an empty
            // list gives 0.
            count = (int) Math.ceil(mData.size() / (double) mSize);
        }
        return count;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_place_1:
                changeImageState(0, true);
                break;
            case R.id.linear_place_2:
                changeImageState(1, true);
                break;
            case R.id.linear_place_3:
                changeImageState(2, true);
                break;
            case R.id.linear_place_4:
                changeImageState(3, true);
                break;
            default:
                break;
        }
    }

    private void changeImageState(int buttonNumber, boolean isActionClicked) {

        // When mIndex is not a valid entry, the target becomes slot 0 and mIndex is reset to 0, so
        // later calls use the button number they are given.
        if (mIndex >= mData.size()) {
            buttonNumber = 0;
            mIndex = 0;
        }
        // Restores the normal image of the slot that was selected until now before moving the
        // selection; an entry is found at mPage * mSize + slot.
        if (mData.get(mPage * mSize + mSelectedSlot).isStatic()) {
            mImage[mSelectedSlot].setImageResource(mData.get(mPage * mSize + mSelectedSlot).getImage());
        } else {
            mImage[mSelectedSlot].setDefaultImageResId(R.drawable.cycle);
            mImage[mSelectedSlot].setImageUrl(mData.get(mPage * mSize + mSelectedSlot).getUrlImage(), VolleyImageCacheManager.getInstance().getImageLoader());
        }
        mVehicle[mSelectedSlot].setSelected(false);
        mSelectedSlot = buttonNumber;
        mVehicle[mSelectedSlot].setSelected(true);
        if (mData.get(mPage * mSize + mSelectedSlot).isStatic()) {
            mImage[mSelectedSlot].setImageResource(mData.get(mPage * mSize + mSelectedSlot).getImageSelected());
        } else {
            mImage[mSelectedSlot].setDefaultImageResId(R.drawable.cycle_selected);
            mImage[mSelectedSlot].setImageUrl(mData.get(mPage * mSize + mSelectedSlot).getUrlImageSelected(), VolleyImageCacheManager.getInstance().getImageLoader());
        }
        // The listener hears only real clicks, not the initial selection made from onCreateView.
        if (mListener != null && isActionClicked) {
            mListener.onVehiclePromoSelected(mData.get(mPage * mSize + mSelectedSlot).getPackageSize());
        }
    }
}
