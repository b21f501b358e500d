/*
 * Holds two settings, promoPrice and helperFee, each a DataByCountry with int fields ID and PH.
 */
package com.galdalin.user.model;

public class ConfigurationData {
    public DataByCountry promoPrice;
    public DataByCountry helperFee;

    public class DataByCountry {
        public int ID, PH;
    }
}
