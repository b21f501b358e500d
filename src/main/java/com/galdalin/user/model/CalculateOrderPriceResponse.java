/*
 * Carries a price calculation result, with the booking and promo code amounts read through Data.
 */
package com.galdalin.user.model;

public class CalculateOrderPriceResponse extends DefaultResponse {
    public CalculateOrderPriceResponse CalculateOrderPrice;
    public Price Data;

    public class Price {
        public double BookingAmount;
        public double PromoCodeAmount;
    }
}
