package com.galdalin.user.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.model.GaldalinAddressSearch;
import com.galdalin.user.model.TopupRequest;
import com.galdalin.user.network.newnetwork.NetworkInterface;
import com.galdalin.user.util.CancelableCallback;
import com.galdalin.user.util.VolleyImageCacheManager;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;

/**
 * Every call to the server is a POST of {"<name>": {params..., "LoginSessionKey": token}} to
 * URL_ROOT + name; the raw reply goes to the listener's onSuccess on the main thread.
 */
public class NetworkManager {
    /**
     * Set by galdalinApplication from the server_url setting.
     */
    public static String URL_ROOT, URL;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static NetworkInterface sApi;
    private static String sApiRoot;

    public static NetworkInterface getInterface() {
        if (sApi == null || !URL_ROOT.equals(sApiRoot)) {
            sApiRoot = URL_ROOT;
            sApi = new RestAdapter.Builder().setEndpoint(URL_ROOT).setClient(new OkClient())
                    .build().create(NetworkInterface.class);
        }
        return sApi;
    }

    /**
     * The request body of call name; the stored session key is added unless params has one.
     */
    public static TypedOutput body(String name, JSONObject params) {
        try {
            if (!params.has("LoginSessionKey")) {
                String token = DbManager.getInstance().getDbKeyValue("token");
                params.put("LoginSessionKey", token == null ? "" : token);
            }
            return new TypedByteArray("application/json", new JSONObject().put(name, params).toString().getBytes(UTF8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> void getApi(String name, JSONObject params, Class<T> cls, DefaultListener<T> listener) {
        getApi(name, name, params, cls, listener);
    }

    /**
     * key names the reply's wrapper that the caller reads (null where it varies); the server
     * chooses it, so it is not sent.
     */
    public static <T> void getApi(String name, String key, JSONObject params, Class<T> cls, DefaultListener<T> listener) {
        getInterface().call(name, body(name, params), new CancelableCallback(listener.mCancelTag, listener));
    }

    /**
     * The reply {"order_id", "url"} goes raw to onSuccess.
     */
    public static void TopUp(int amount, DefaultListener<TopupRequest> listener) {
        getApi("TopUp", new JSONObject(Collections.singletonMap("Amount", amount)), TopupRequest.class, listener);
    }

    /**
     * Place search (params lat, lng, keyword); the reply goes raw to onSuccess.
     */
    public static void WebTrack(JSONObject params, DefaultListener<GaldalinAddressSearch> listener) {
        getApi("WebTrack", params, GaldalinAddressSearch.class, listener);
    }

    public static void httpGet(String url, DefaultListener<byte[]> listener) {
        volley(Request.Method.GET, url, Collections.<String, String>emptyMap(), null, null, listener);
    }

    /**
     * Posts the bytes with the headers; the JSON reply is parsed into cls for onResponse.
     */
    public static <T> void httpPost(String url, Map<String, String> headers, byte[] bytes, Class<T> cls, DefaultListener<T> listener) {
        volley(Request.Method.POST, url, headers, bytes, cls, listener);
    }

    /**
     * cls null hands on the reply's bytes.
     */
    private static <T> void volley(int method, String url, final Map<String, String> headers, final byte[] bytes,
                                   final Class<T> cls, final DefaultListener<T> listener) {
        Request<T> request = new Request<T>(method, url, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/octet-stream";
            }

            @Override
            public byte[] getBody() {
                return bytes;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    T result = cls == null ? (T) response.data : new Gson().fromJson(new String(response.data, UTF8), cls);
                    return Response.success(result, null);
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T response) {
                listener.onResponse(response);
            }
        };
        request.setTag(listener.mCancelTag);
        VolleyImageCacheManager.getInstance().getRequestQueue().add(request);
    }
}
