package com.galdalin.user.model.weathermodels;

import java.util.List;

/**
 * The current weather reply of the weather service.
 */
public class WeatherData {
    public int cod;
    public List<Weather> weather;
    public String name;
    public Sys sys;

    public static class Sys {
        public String country;
    }
}
