package com.galdalin.user.network;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import retrofit.RetrofitError;

/**
 * Base listener of every call of NetworkManager: getApi, TopUp and WebTrack answer onSuccess
 * (the raw reply, parsed by the caller with Converter) or onFailure; httpGet and httpPost answer
 * onResponse (the parsed reply) or onErrorResponse. A listener made with a tag loses the replies
 * of its pending calls once CancelableCallback.cancel(tag) is called.
 * No other members here: the subclasses call their screen's methods by simple name.
 */
public class DefaultListener<T> implements Response.Listener<T>, Response.ErrorListener {
    final String mCancelTag;

    public DefaultListener() {
        this(null);
    }

    public DefaultListener(String tag) {
        mCancelTag = tag;
    }

    public void onSuccess(retrofit.client.Response response, retrofit.client.Response raw) {
    }

    public void onFailure(RetrofitError error) {
        Log.d("DefaultListener", "request failed: " + error.getMessage());
    }

    @Override
    public void onResponse(T response) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d("DefaultListener", "request failed: " + error);
    }
}
