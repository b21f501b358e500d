/*
 * Wraps a BodyTopUpWallet in a TopUpWallet field, set by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class ParamTopUpWallet {

    /*TopUpWallet*/
    public BodyTopUpWallet TopUpWallet;

    public ParamTopUpWallet(BodyTopUpWallet topUpWallet) {
        this.TopUpWallet = topUpWallet;
    }
}
