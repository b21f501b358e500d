package com.galdalin.user.model.newnetworkmodels;

/**
 * Request body for a booking. It holds package quantity, size, volume and weight as ints.
 */
public class BodyUserOrderBooking {

    public int Quantity;

    public int Size;

    public int Volume;

    public int Weight;

    public String LoginSessionKey;


    /**
     * The parameter spelled wight is the value stored in Weight.
     */
    public BodyUserOrderBooking(int quantity, int size, int volume, int wight, String loginSessionKey) {
        this.Quantity = quantity;
        this.Size = size;
        this.Volume = volume;
        this.Weight = wight;
        this.LoginSessionKey = loginSessionKey;
    }
}
