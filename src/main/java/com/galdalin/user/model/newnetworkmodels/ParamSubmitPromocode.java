/*
 * Puts a BodySubmitPromocode under the SubmitPromocode field; the wrapper holds nothing besides
 * it.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamSubmitPromocode {
    /*SubmitPromocode*/
    public BodySubmitPromocode SubmitPromocode;

    public ParamSubmitPromocode(BodySubmitPromocode submitPromocode) {
        this.SubmitPromocode = submitPromocode;
    }

}
