/*
 * Nests a BodyUnlockPin under one UnlockPin field, keeping the given reference.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamUnlockPin {
    /*UnlockPin*/
    public BodyUnlockPin UnlockPin;

    public ParamUnlockPin(BodyUnlockPin unlockPin) {
        this.UnlockPin = unlockPin;
    }
}
