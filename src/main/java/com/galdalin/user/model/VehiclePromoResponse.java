/*
 * Carries a list of VehiclePromo entries with the inherited status fields.
 */
package com.galdalin.user.model;

import com.galdalin.user.model.ui.VehiclePromo;

import java.util.List;

public class VehiclePromoResponse extends DefaultResponse {
    public List<VehiclePromo>  VehiclePromo;
}
