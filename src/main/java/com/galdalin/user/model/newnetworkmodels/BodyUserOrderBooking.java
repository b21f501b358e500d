/*
 * Holds four int package measures (quantity, size, volume and weight) and a session key, all set
 * by the constructor in that order.
 */
package com.galdalin.user.model.newnetworkmodels;

public class BodyUserOrderBooking {

    public int Quantity;

    public int Size;

    public int Volume;

    public int Weight;

    public String LoginSessionKey;


    public BodyUserOrderBooking(int quantity, int size, int volume, int weight, String loginSessionKey) {
        this.Quantity = quantity;
        this.Size = size;
        this.Volume = volume;
        this.Weight = weight;
        this.LoginSessionKey = loginSessionKey;
    }
}
