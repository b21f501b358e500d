/*
 * Wraps a BodyUpdatePushReg in an UpdatePushReg field; a null argument stays null.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamUpdatePushReg {

    /*UpdatePushReg*/
    public BodyUpdatePushReg UpdatePushReg;

    public ParamUpdatePushReg(BodyUpdatePushReg updatePushReg) {
        this.UpdatePushReg = updatePushReg;
    }
}
