package com.galdalin.user.util;

import com.galdalin.user.network.DefaultListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hands one Retrofit reply to a DefaultListener, unless cancel was called with the call's tag
 * before the reply came.
 */
public class CancelableCallback implements Callback<Response> {
    private static final List<CancelableCallback> sPending = new ArrayList<CancelableCallback>();
    private final String mTag;
    private final DefaultListener<?> mListener;
    private boolean mCancelled = false;

    public CancelableCallback(String tag, DefaultListener<?> listener) {
        mTag = tag;
        mListener = listener;
        if (tag != null) {
            sPending.add(this);
        }
    }

    /**
     * Drops the replies of the pending calls made with this tag, Volley's included.
     */
    public static void cancel(String tag) {
        for (Iterator<CancelableCallback> i = sPending.iterator(); i.hasNext(); ) {
            CancelableCallback c = i.next();
            if (c.mTag.equals(tag)) {
                c.mCancelled = true;
                i.remove();
            }
        }
        VolleyImageCacheManager.getInstance().getRequestQueue().cancelAll(tag);
    }

    @Override
    public void success(Response response, Response raw) {
        sPending.remove(this);
        if (!mCancelled) {
            mListener.onSuccess(response, raw);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        sPending.remove(this);
        if (!mCancelled) {
            mListener.onFailure(error);
        }
    }
}
