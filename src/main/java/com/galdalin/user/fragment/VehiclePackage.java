package com.galdalin.user.fragment;

import com.galdalin.user.R;
import com.galdalin.user.model.ui.VehiclePromo;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding the vehicle list: the three built-in entries always come first,
 * then whatever updateData last supplied.
 */
public class VehiclePackage {
    private static VehiclePackage instance = new VehiclePackage();

    private int mStaticSize = 0;
    private ArrayList<VehiclePromo> mData = new ArrayList<>();

    private VehiclePackage() {
        mData.clear();
        VehiclePromo data = new VehiclePromo(VehiclePromo.VEHICLE_TYPE);
        data.setText("Motorcycle");
        data.setDisplay("Bike");
        data.setStatic(true);
        data.setImage(R.drawable.bike);
        data.setImageSelected(R.drawable.bike_selected);
        data.setPackageSize(0);
        mData.add(data);

        VehiclePromo data1 = new VehiclePromo(VehiclePromo.VEHICLE_TYPE);
        data1.setText("MiniVan");
        data1.setDisplay("Van");
        data1.setStatic(true);
        data1.setImage(R.drawable.van);
        data1.setImageSelected(R.drawable.van_selected);
        data1.setPackageSize(1);
        mData.add(data1);

        VehiclePromo data2 = new VehiclePromo(VehiclePromo.VEHICLE_TYPE);
        data2.setText("Truck");
        data2.setDisplay("Truck");
        data2.setStatic(true);
        data2.setImage(R.drawable.truck);
        data2.setImageSelected(R.drawable.truck_selected);
        data2.setPackageSize(2);
        mData.add(data2);

        // Records the count of built-in entries (3 here); updateData and getStaticData treat this
        // prefix as fixed.
        mStaticSize = mData.size();
    }

    public static VehiclePackage getInstance() {
        return instance;
    }

    public List<VehiclePromo> getData() {
        return mData;
    }

    /**
     * Builds a new list and swaps the reference, so a list obtained earlier from getData keeps its
     * old contents.
     */
    public void updateData(List<VehiclePromo> data) {
        ArrayList<VehiclePromo> tData = new ArrayList<>();
        for (int i = 0; i < mStaticSize; i++) {
            tData.add(mData.get(i));
        }
        tData.addAll(data);
        mData = tData;
    }

    public ArrayList<VehiclePromo> getStaticData() {
        // A copy, so callers changing the returned list do not change the built-in prefix.
        return new ArrayList<>(mData.subList(0, mStaticSize));
    }

    public String getTextFromIndex(int index) {
        String text = "";
        if (mData != null && mData.get(index) != null) {
            text = mData.get(index).getText();
        }
        return text;
    }
}
