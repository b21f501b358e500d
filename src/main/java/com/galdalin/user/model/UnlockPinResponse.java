/*
 * Returns a phone and email alongside the inherited response code and message.
 */
package com.galdalin.user.model;

public class UnlockPinResponse extends DefaultResponse {
    public UnlockPinResponse UnlockPin;

    public String phone, email;
}
