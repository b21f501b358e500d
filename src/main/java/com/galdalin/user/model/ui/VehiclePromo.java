/*
 * Describes one vehicle choice and travels between screens as a Parcelable. A built-in choice
 * carries drawable ids, and a promo choice carries image URLs and an area. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, since a Parcel has no field
 * names, so a new field has to be added at the same place in both.
 */
package com.galdalin.user.model.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A vehicle in the booking pager: the built-in ones (static, drawable images) and the promo ones
 * from GetVehiclePromo (image URLs, shown only within radius metres of latitude/longitude while
 * active is 1).
 */
public class VehiclePromo implements Parcelable {
    public static final int VEHICLE_TYPE = 0;

    private int type;
    private String text, display, urlImage, urlImageSelected;
    private boolean isStatic;
    private int image, imageSelected, packageSize, active;
    private double latitude, longitude, radius;

    /**
     * All other fields keep their defaults: null strings, zero numbers and isStatic false.
     */
    public VehiclePromo(int type) {
        this.type = type;
    }

    protected VehiclePromo(Parcel in) {
        type = in.readInt();
        text = in.readString();
        display = in.readString();
        urlImage = in.readString();
        urlImageSelected = in.readString();
        // The boolean travels as an int: writeToParcel writes 1 for true and 0 for false, and only
        // 1 reads back as true.
        isStatic = in.readInt() == 1;
        image = in.readInt();
        imageSelected = in.readInt();
        packageSize = in.readInt();
        active = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeString(text);
        out.writeString(display);
        out.writeString(urlImage);
        out.writeString(urlImageSelected);
        out.writeInt(isStatic ? 1 : 0);
        out.writeInt(image);
        out.writeInt(imageSelected);
        out.writeInt(packageSize);
        out.writeInt(active);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(radius);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android rebuilds instances through this field, which must be named exactly CREATOR.
     */
    public static final Creator<VehiclePromo> CREATOR = new Creator<VehiclePromo>() {
        @Override
        public VehiclePromo createFromParcel(Parcel in) {
            return new VehiclePromo(in);
        }

        @Override
        public VehiclePromo[] newArray(int size) {
            return new VehiclePromo[size];
        }
    };

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getDisplay() { return display; }
    public void setDisplay(String display) { this.display = display; }
    public boolean isStatic() { return isStatic; }
    public void setStatic(boolean isStatic) { this.isStatic = isStatic; }
    public int getImage() { return image; }
    public void setImage(int image) { this.image = image; }
    public int getImageSelected() { return imageSelected; }
    public void setImageSelected(int imageSelected) { this.imageSelected = imageSelected; }
    public int getPackageSize() { return packageSize; }
    public void setPackageSize(int packageSize) { this.packageSize = packageSize; }
    /**
     * The URL, position, radius and active fields have no setter; within this class only the
     * Parcel constructor assigns them.
     */
    public String getUrlImage() { return urlImage; }
    public String getUrlImageSelected() { return urlImageSelected; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getRadius() { return radius; }
    public int getActive() { return active; }
}
