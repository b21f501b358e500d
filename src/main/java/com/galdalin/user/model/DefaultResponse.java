/*
 * Base for response types, holding ResponseCode and Message plus two status checks.
 */
package com.galdalin.user.model;

@SuppressWarnings("unused")
public class DefaultResponse {
    public String ResponseCode, Message;

    public DefaultResponse EditProfile, SignOut, SetDriverRatingAndFavoriteStatus, CancelPreOrder, ConfirmDelivery, UpdatePushReg, ChangePassword, TopUpWallet, StartTopUp, SendMobileVerificationCode, VerifyMobileCode, RecoverPassword, SubmitPromocode;

    public boolean isValid() {
        // Stays 0 when ResponseCode is null or not numeric, so "abc" fails while "200" passes and
        // "300" fails.
        int code = 0;
        try {
            code = Integer.parseInt(ResponseCode);
        } catch (Exception ignored) {
        }
        return code >= 200 && code < 300;
    }
    
    public boolean authFailed() {
    	// Exact match only; null gives false.
    	return "502".equals(ResponseCode);
    }
}
