/*
 * execute formats one request URL from the first and last points, sends it through
 * NetworkManager's "GoogleAPI" call and, on success, reads the body as text and decodes it with
 * parse into a Route. Both the success and the failure path end in an onResult call, with null
 * whenever the reply can't be parsed.
 */
package com.galdalin.user.util.map;

import android.content.Context;

import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Util;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the server's Google directions for the road from the first point to the last one; bikes
 * avoid tolls and highways like in the distance check. The route (null on failure) goes to the
 * callback on the main thread.
 */
public class RoutingWithCallback {
    public interface RoutingCallback {
        void onResult(RoutingWithCallback routing, Route result);
    }

    /**
     * %f writes six decimals; formatting with Locale.US keeps a dot as the decimal separator even
     * where the device locale uses a comma.
     */
    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json?origin=%f,%f&destination=%f,%f&mode=driving";
    private final boolean mIsBike;
    private final RoutingCallback mCallback;

    public RoutingWithCallback(Context context, boolean isBike, RoutingCallback callback) {
        mIsBike = isBike;
        mCallback = callback;
    }

    public void execute(LatLng... points) {
        // Points between the first and the last are not sent; a single point makes origin and
        // destination the same, and an empty array throws here.
        LatLng from = points[0], to = points[points.length - 1];
        JSONObject params = new JSONObject();
        try {
            params.put("url", String.format(Locale.US, DIRECTIONS_URL, from.latitude, from.longitude, to.latitude, to.longitude)
                    + (mIsBike ? "&avoid=tolls|highways|ferries" : "&avoid=ferries"));
        } catch (Exception e) {
        }
        NetworkManager.getApi("GoogleAPI", null, params, Object.class, new DefaultListener<Object>() {
            @Override
            public void onSuccess(Response response, Response raw) {
                super.onSuccess(response, raw);
                Route route = null;
                try {
                    // An empty or malformed body makes the JSONObject constructor or parse throw,
                    // and the route stays null.
                    route = parse(new JSONObject(Util.convertResultToString(response)));
                } catch (Exception e) {
                }
                mCallback.onResult(RoutingWithCallback.this, route);
            }

            @Override
            public void onFailure(RetrofitError error) {
                super.onFailure(error);
                mCallback.onResult(RoutingWithCallback.this, null);
            }
        });
    }

    /**
     * The first route's overview polyline and the sum of its legs' durations.
     */
    private static Route parse(JSONObject directions) throws Exception {
        // Only the first route is used; an empty routes array throws, which gives a null route.
        JSONObject first = directions.getJSONArray("routes").getJSONObject(0);
        String encoded = first.getJSONObject("overview_polyline").getString("points");
        List<LatLng> points = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                // Each character minus 63 carries five value bits, appended from the least
                // significant end; bit 0x20 set means more characters follow for the same value.
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit marks the sign: 'A' (b = 2) gives +1, 'B' (b = 3) gives ~1 = -2, and
                // '?' gives 0.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // The values are steps from the previous point in units of 1e-5 degrees, so the
            // running sums divided by 1E5 give each coordinate.
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        Route route = new Route(points);
        JSONArray legs = first.getJSONArray("legs");
        for (int i = 0; i < legs.length(); i++) {
            // Each leg's duration value is added to a field that starts at 0.
            route.duration += legs.getJSONObject(i).getJSONObject("duration").getInt("value");
        }
        return route;
    }
}
