package com.galdalin.user.model.weathermodels;

public class Weather {
    /**
     * Condition id; its hundreds digit is the group (2 thunderstorm, 5 rain, 8 clear/clouds).
     */
    public int id;
    public String description;
}
