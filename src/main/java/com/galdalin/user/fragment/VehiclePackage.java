/*
 * Keeps one shared, in-memory list of vehicle choices whose first entries are three built-in
 * vehicles (bike, van, truck) with drawable images and package sizes 0, 1 and 2. updateData keeps
 * those built-ins at the front and appends the list it is given, so the built-ins stay at indices
 * 0 to mStaticSize-1 and the later entries are replaced wholesale on each call.
 */
package com.galdalin.user.fragment;

import com.galdalin.user.R;
import com.galdalin.user.model.ui.VehiclePromo;

import java.util.ArrayList;
import java.util.List;

public class VehiclePackage {
    private static VehiclePackage instance = new VehiclePackage();

    /**
     * Number of built-in entries at the front of mData; it is set once, after the constructor has
     * added them, so it is 3.
     */
    private int mStaticSize = 0;
    private ArrayList<VehiclePromo> mData = new ArrayList<>();

    private VehiclePackage() {
        mData.clear();
        VehiclePromo bike = new VehiclePromo(VehiclePromo.VEHICLE_TYPE);
        bike.setText("Motorcycle");
        bike.setDisplay("Bike");
        bike.setStatic(true);
        bike.setImage(R.drawable.bike);
        bike.setImageSelected(R.drawable.bike_selected);
        bike.setPackageSize(0);
        mData.add(bike);

        VehiclePromo van = new VehiclePromo(VehiclePromo.VEHICLE_TYPE);
        van.setText("MiniVan");
        van.setDisplay("Van");
        van.setStatic(true);
        van.setImage(R.drawable.van);
        van.setImageSelected(R.drawable.van_selected);
        van.setPackageSize(1);
        mData.add(van);

        VehiclePromo truck = new VehiclePromo(VehiclePromo.VEHICLE_TYPE);
        truck.setText("Truck");
        truck.setDisplay("Truck");
        truck.setStatic(true);
        truck.setImage(R.drawable.truck);
        truck.setImageSelected(R.drawable.truck_selected);
        truck.setPackageSize(2);
        mData.add(truck);

        mStaticSize = mData.size();
    }

    public static VehiclePackage getInstance() {
        return instance;
    }

    /**
     * Returns the live list, not a copy; because updateData swaps in a new list, a list obtained
     * earlier does not see later updates.
     */
    public List<VehiclePromo> getData() {
        return mData;
    }

    public void updateData(List<VehiclePromo> data) {
        ArrayList<VehiclePromo> tData = new ArrayList<>();
        for (int i = 0; i < mStaticSize; i++) {
            tData.add(mData.get(i));
        }
        tData.addAll(data);
        mData = tData;
    }

    public ArrayList<VehiclePromo> getStaticData() {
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
