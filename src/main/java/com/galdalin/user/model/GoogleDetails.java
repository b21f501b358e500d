/*
 * Plain public fields that mirror the JSON nesting of the reply: an address has its formatted
 * text, a geometry whose location holds lat and lng, and components that each carry a long_name
 * and a list of types.
 */
package com.galdalin.user.model;

import java.util.List;

/**
 * A Google geocode reply (results) or place details reply (result).
 */
public class GoogleDetails {
    public String status;
    public List<GoogleAddress> results;
    public GoogleAddress result;

    public static class GoogleAddress {
        public String formatted_address;
        public Geometry geometry;
        public List<GoogleAddressComponents> address_components;
    }

    public static class GoogleAddressComponents {
        public String long_name;
        public List<String> types;
    }

    public static class Geometry {
        public GeoPoint location;
    }

    public static class GeoPoint {
        public double lat, lng;
    }
}
