/*
 * A callback that receives the package size of a chosen vehicle promo.
 */
package com.galdalin.user.util;

public interface VehiclePromoListener {
    void onVehiclePromoSelected(int packageSize);
}
