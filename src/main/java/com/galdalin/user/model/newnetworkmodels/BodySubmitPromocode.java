/*
 * Holds a promo code string and a session key, both assigned by the constructor.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodySubmitPromocode {

    public String Promocode;
    public String LoginSessionKey;

    public BodySubmitPromocode(String promocode, String loginSessionKey) {
        this.Promocode = promocode;
        this.LoginSessionKey = loginSessionKey;
    }
}
