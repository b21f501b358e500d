/*
 * Pages vehicle promotions four to a page, where each page is a VehiclePromoFragment built from a
 * shared list. The list starts as VehiclePackage's static data, and getItemFromMetaData can append
 * more entries to it. The page count follows the list size.
 */
package com.galdalin.user.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.galdalin.user.fragment.VehiclePackage;
import com.galdalin.user.fragment.VehiclePromoFragment;
import com.galdalin.user.model.ui.VehiclePromo;
import com.galdalin.user.util.VehiclePromoListener;

import java.util.ArrayList;
import java.util.List;

public class VehiclePagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<VehiclePromo> mData = new ArrayList<VehiclePromo>();
    private VehiclePromoListener mListener;
    /**
     * This page size sets the page count and is also passed to each fragment.
     */
    private static int MAX_SIZE = 4;
    private int mIndex;


    public VehiclePagerAdapter(FragmentManager fm,
                               VehiclePromoListener listener, int index) {
        super(fm);
        mListener = listener;
        generateStaticVehicle();
        this.mIndex = index;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page receives the whole list together with its own position and the page size, not
        // a pre-cut slice.
        return VehiclePromoFragment.newInstance(mListener,
                mData, mIndex, position, MAX_SIZE);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Rounds up so that a partly filled last page still appears. For example, 9 promos give
        // ceil(9/4) = 3 pages, and an empty list gives 0.
        return (int) Math.ceil((double) mData.size() / MAX_SIZE);
    }

    public void generateStaticVehicle() {
        mData = VehiclePackage.getInstance().getStaticData();
    }

    /**
     * Appends to the list that generateStaticVehicle stored. The pager reflects the new page count
     * the next time it is told the data changed.
     */
    public void getItemFromMetaData(List<VehiclePromo> vehicleList) {
        for (int i = 0; i < vehicleList.size(); i++) {
            mData.add(vehicleList.get(i));
        }
    }

}
