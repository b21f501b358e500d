/*
 * Turns Retrofit responses into model objects with Gson. Each to* method reads the body into a
 * string through Util.convertResultToString, stores it in the shared static stringResult, logs it,
 * and deserializes it into its target type through a TypeToken. Only toDefaultResponse checks the
 * text first and replaces an invalid or empty body with a synthetic DefaultResponse carrying code
 * "417". Every other converter passes Gson's outcome straight through, so malformed text surfaces
 * as a JsonSyntaxException and an empty body comes back as null. All methods share one Gson
 * instance.
 */
package com.galdalin.user.util;

import android.util.Log;

import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.EstimatedPrice;
import com.galdalin.user.model.GaldalinAddressSearch;
import com.galdalin.user.model.GetDriverForPreOrderResponse;
import com.galdalin.user.model.GetNearbyResponse;
import com.galdalin.user.model.GetOrderDriverRouteResponse;
import com.galdalin.user.model.GetOrderInvoiceResponse;
import com.galdalin.user.model.GetUserAddressListResponse;
import com.galdalin.user.model.GetUserOrderDetailResponse;
import com.galdalin.user.model.GetUserOrderListResponse;
import com.galdalin.user.model.GoogleDetails;
import com.galdalin.user.model.GoogleDistance;
import com.galdalin.user.model.ManageAddressResponse;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.model.SocialLoginResponse;
import com.galdalin.user.model.TopupRequest;
import com.galdalin.user.model.UnlockPinResponse;
import com.galdalin.user.model.UploadSingleImageResponse;
import com.galdalin.user.model.UserOrderBookingResponse;
import com.galdalin.user.model.ViewProfileResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import retrofit.client.Response;

public class Converter 
{ 
	/**
	 * Holds the body text from the most recent conversion by any method; each call overwrites it
	 * before parsing.
	 */
	private static String stringResult;
	/**
	 * A single Gson instance reused by the validity check and by every converter.
	 */
	private static Gson gson = new Gson();
	
	/**
	 * Parses to Object only to test syntax. A JsonSyntaxException or an
	 * empty body (Gson gives null for it) counts as invalid; any other exception reaches the caller.
	 */
	public static boolean isJSONValid(String JSON_STRING) 
	{
		try 
		{
			// Any non-null parse counts as valid. Example: "{}" or "42" returns true, while the
			// literal "null" parses to null and returns false.
			return gson.fromJson(JSON_STRING, Object.class) != null;
		}
		catch(JsonSyntaxException ex)
		{ 
			return false;
		}
	}
	
	/**
	 * Builds a fresh fallback on each call, with code "417" and a user-facing message, so callers
	 * can change the returned object without affecting later fallbacks.
	 */
	private static DefaultResponse getDefaultErrorResponse()
	{
		DefaultResponse defaultResponse = new DefaultResponse();
		defaultResponse.ResponseCode = "417";
		defaultResponse.Message      = "Oops!\n It seems we fail to get the right response. This may be caused by your internet connection is not stable or server is down.\n Please try again later.";
		return defaultResponse;
	}
	
	/**
	 * Text that passes the validity check but does not match DefaultResponse's shape, such as a
	 * bare number, can still make fromJson throw.
	 */
	public static DefaultResponse toDefaultResponse(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		DefaultResponse defaultResponse = null;
		
		// Only text that parses to a non-null value is deserialized; anything else takes the
		// fallback branch.
		if(isJSONValid(stringResult))
		{
			// The body is logged twice here, under the class-name tag and again under "TAG".
			Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
			// For this non-generic class the TypeToken yields the same type as
			// DefaultResponse.class; the same pattern repeats in every converter below.
			Type tipe = new TypeToken<DefaultResponse>() {}.getType();
			
			Log.d("TAG", stringResult);
			defaultResponse = gson.fromJson(stringResult, tipe);
		}
		else
		{
			// For an empty or malformed body, callers get this fallback instead of null or an
			// exception.
			defaultResponse = getDefaultErrorResponse();
		}
		
		return defaultResponse;
	}
	
	/**
	 * No validity check here or in any converter below: a malformed body throws
	 * JsonSyntaxException and an empty body returns null, so callers must handle both.
	 */
	public static SignInResponse toSignInResponse(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<SignInResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	public static ViewProfileResponse toViewProfile(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<ViewProfileResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	/**
	 * Same read, log and parse sequence as toSignInResponse, with GetDriverForPreOrderResponse as
	 * the target type.
	 */
	public static GetDriverForPreOrderResponse toGetDriverForPreOrder(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<GetDriverForPreOrderResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	public static ManageAddressResponse toManageAddress(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<ManageAddressResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	/**
	 * Parses the whole list response in one pass, using the same sequence and failure behaviour as
	 * the other converters.
	 */
	public static GetUserOrderListResponse toGetUserOrderList(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<GetUserOrderListResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	public static GetUserOrderDetailResponse toGetUserOrderDetail(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<GetUserOrderDetailResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	public static GetNearbyResponse toGetNearBy(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<GetNearbyResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	public static GetOrderInvoiceResponse toGetOrderInvoice(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<GetOrderInvoiceResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	/**
	 * The target type here is EstimatedPrice itself, not a wrapper response type, so the body's
	 * top level must match EstimatedPrice's fields.
	 */
	public static EstimatedPrice toEstimatedPrice(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<EstimatedPrice>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	/**
	 * Like every converter except toDefaultResponse, the result is only as reliable as the body
	 * text: no defaults are filled in for missing fields beyond Gson's.
	 */
	public static UserOrderBookingResponse toUserOrderBooking(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<UserOrderBookingResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	public static GetOrderDriverRouteResponse toGetOrderDriverRoute(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<GetOrderDriverRouteResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	public static UnlockPinResponse toUnlockPin(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<UnlockPinResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	public static GetUserAddressListResponse toGetUserAddressList(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<GetUserAddressListResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	public static SocialLoginResponse toSocialLogin(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<SocialLoginResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	/**
	 * Logged under a distinct "Google Api" label so these bodies can be told apart from the app's
	 * own API responses in the log.
	 */
	public static GoogleDetails toGoogleDetails(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response Google Api: " + stringResult);
		Type tipe = new TypeToken<GoogleDetails>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	/**
	 * Same pattern as toGoogleDetails, logged under its own "Google Distance" label.
	 */
	public static GoogleDistance toGoogleDistance(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response Google Distance: " + stringResult);
		Type tipe = new TypeToken<GoogleDistance>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	/**
	 * Parses the body into TopupRequest, so that class's fields must match the top level of this
	 * response.
	 */
	public static TopupRequest toTopUpRequest(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<TopupRequest>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	/**
	 * The log label here has a space before the colon, unlike the other converters; parsing is
	 * unchanged.
	 */
	public static GaldalinAddressSearch toGaldalinAddressSearch(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response : " + stringResult);
		Type tipe = new TypeToken<GaldalinAddressSearch>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
	
	/**
	 * Final converter; it behaves like the others, throwing on malformed text and returning null
	 * on an empty body.
	 */
	public static UploadSingleImageResponse toUploadSingleImage(Response response) throws JsonSyntaxException
	{
		stringResult       = Util.convertResultToString(response);
		Log.d(Converter.class.getSimpleName(), "response: " + stringResult);
		Type tipe = new TypeToken<UploadSingleImageResponse>() {}.getType();
		return gson.fromJson(stringResult, tipe);
	}
}
