/*
 * Declares the Retrofit endpoints that NetworkManager.getInterface builds, all relative to the
 * adapter's endpoint. call reaches any server function by name and leaves the raw reply to the
 * caller, while the other POSTs get their reply converted into a model type.
 */
package com.galdalin.user.network.newnetwork;

import com.galdalin.user.model.CompanyLogoData;
import com.galdalin.user.model.ConfigurationData;
import com.galdalin.user.model.VehiclePromoResponse;
import com.galdalin.user.model.VersionCheckResponse;
import com.galdalin.user.model.weathermodels.WeatherData;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedOutput;

/**
 * The server's calls (body made by NetworkManager.body) and the weather service's.
 */
public interface NetworkInterface {
    /**
     * The name fills the path, so call("TopUp", ...) posts to /TopUp, and the callback gets the
     * unparsed Response.
     */
    @POST("/{name}")
    void call(@Path("name") String name, @Body TypedOutput body, Callback<Response> callback);

    @POST("/GetConfigurationData")
    void getConfigurationData(@Body TypedOutput body, Callback<ConfigurationData> callback);

    @POST("/GetVehiclePromo")
    void getVehiclePromo(@Body TypedOutput body, Callback<VehiclePromoResponse> callback);

    @POST("/GetLogisticLogos")
    void getLogisticLogos(@Body TypedOutput body, Callback<List<CompanyLogoData>> callback);

    @POST("/VersionCheck")
    void versionCheck(@Body TypedOutput body, Callback<VersionCheckResponse> callback);

    /**
     * The four values become query parameters of a GET with no body, on whatever endpoint the
     * adapter was built with.
     */
    @GET("/weather")
    void fetchWeatherData(@Query("lat") String lat, @Query("lon") String lon, @Query("units") String units,
                          @Query("appid") String appid, Callback<WeatherData> callback);
}
