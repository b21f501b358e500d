/*
 * Sends user profile data and analytics events to the Appboy SDK. Each tracking method builds an
 * AppboyProperties bag from the user's contact fields plus the fixed device tag, then logs it as a
 * custom event under one of the private event names. The order events share a first-order flag in
 * the default shared preferences. trackCreateOrder only reads it. trackFinishOrder reads it and
 * clears it after logging the first finished order, so every create logged before that counts as a
 * first order. logRevenue logs a purchase whose currency is chosen from Util's country code, not
 * from its own countryCode argument.
 */
package com.galdalin.user.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appboy.Appboy;
import com.appboy.models.outgoing.AppboyProperties;
import com.galdalin.user.galdalinApplication;

import java.math.BigDecimal;

public class AppBoyUtil {
    
    /**
     * Event names passed to logCustomEvent; each tracking method logs under exactly one of them,
     * and the order methods pick between a first and a repeat name.
     */
    private static String START_REGISTRATION_KEY = "start-registration";
    private static String FINISH_REGISTRATION_KEY = "finish-registration";
    private static String USER_LOGIN = "user-login";
    private static String USER_CREATE_FIRST_ORDER = "user-create-first-order";
    private static String USER_FINISH_FIRST_ORDER = "user-finish-first-order";
    private static String USER_CREATE_ORDER = "user-create-order";
    private static String USER_FINISH_ORDER = "user-finish-order";
    /**
     * Public preference key for the first-order flag; an absent key reads as true, so a fresh
     * install starts in the first-order state.
     */
    public static String ORDER_FIRST_TIME_KEY = "order_first_time";
    private static String OPEN_CAMPAIGN_VALENTINE = "open_campaign_valentine";

    /**
     * Platform tag sent as the "device" property of every event and purchase, and stored as a
     * custom user attribute in setProfile.
     */
    private static String DEVICE = "android";

    /**
     * Public values that callers can pass as the method argument of the registration and login
     * tracking calls.
     */
    public static String METHOD_FACEBOOK = "facebook";
    public static String METHOD_EMAIL = "email";
    
    /**
     * Switches the Appboy user and sets its profile attributes
     * @param context
     * @param userId
     * @param firstName
     * @param lastName
     * @param email
     * @param countryCode
     */
    
    public static void setProfile(Context context, String userId, String firstName, String lastName, String email, String countryCode)
    {
        // changeUser runs first so that every setter below writes to the user just switched to
        // rather than to the previous one.
        Appboy.getInstance(context).changeUser(userId);
        Appboy.getInstance(context).getCurrentUser().setFirstName(firstName);
        Appboy.getInstance(context).getCurrentUser().setLastName(lastName);
        Appboy.getInstance(context).getCurrentUser().setEmail(email);
        Appboy.getInstance(context).getCurrentUser().setCountry(countryCode);
        // Tags the profile itself with the platform and app name, so these show on the user as
        // well as on individual events.
        Appboy.getInstance(context).getCurrentUser().setCustomUserAttribute("device", DEVICE);
        Appboy.getInstance(context).getCurrentUser().setCustomUserAttribute("app", "UserApp");;
    }
    
    public static void trackRegistrationStart(Context context, String method)
    {
        // Registration start carries only the method and device, since no contact details are
        // passed in at this point.
        AppboyProperties prop = new AppboyProperties();
        prop.addProperty("method", method);
        prop.addProperty("device", DEVICE);
        Appboy.getInstance(context).logCustomEvent(START_REGISTRATION_KEY, prop);
    }
    
    /**
     * Same payload as trackUserLogin; only the event name differs.
     */
    public static void trackRegistrationFinish(Context context, String method, String phoneNumber, String email, String fullName, String countryCode)
    {
        AppboyProperties prop = new AppboyProperties();
        prop.addProperty("method", method);
        prop.addProperty("phone", phoneNumber);
        prop.addProperty("email", email);
        prop.addProperty("name", fullName);
        prop.addProperty("country", countryCode);
        prop.addProperty("device", DEVICE);
        Appboy.getInstance(context).logCustomEvent(FINISH_REGISTRATION_KEY, prop);
    }
    
    public static void trackUserLogin(Context context, String method, String phoneNumber, String email, String fullName, String countryCode)
    {
        AppboyProperties prop = new AppboyProperties();
        prop.addProperty("method", method);
        prop.addProperty("phone", phoneNumber);
        prop.addProperty("email", email);
        prop.addProperty("name", fullName);
        prop.addProperty("country", countryCode);
        prop.addProperty("device", DEVICE);
        Appboy.getInstance(context).logCustomEvent(USER_LOGIN, prop);
    }
    
    public static void trackCreateOrder(Context context, String phoneNumber, String email, String fullName, String countryCode)
    {
        AppboyProperties prop = new AppboyProperties();
        prop.addProperty("phone", phoneNumber);
        prop.addProperty("email", email);
        prop.addProperty("name", fullName);
        prop.addProperty("country", countryCode);
        prop.addProperty("device", DEVICE);
        
        // Reads the application-wide preferences rather than the passed context's; the default of
        // true means an order created before any order has finished logs as a first order.
        boolean firstTime = PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).getBoolean(ORDER_FIRST_TIME_KEY, true);
        // Example: two creates followed by one finish all log first-order events, because only the
        // finish path clears the flag.
        if(firstTime)
            Appboy.getInstance(context).logCustomEvent(USER_CREATE_FIRST_ORDER, prop);
        else
            Appboy.getInstance(context).logCustomEvent(USER_CREATE_ORDER, prop);
    }
    
    public static void trackFinishOrder(Context context, String phoneNumber, String email, String fullName, String countryCode)
    {
        AppboyProperties prop = new AppboyProperties();
        prop.addProperty("phone", phoneNumber);
        prop.addProperty("email", email);
        prop.addProperty("name", fullName);
        prop.addProperty("country", countryCode);
        prop.addProperty("device", DEVICE);
        
        boolean firstTime = PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).getBoolean(ORDER_FIRST_TIME_KEY, true);
        if(firstTime)
        {
            Appboy.getInstance(context).logCustomEvent(USER_FINISH_FIRST_ORDER, prop);
            // The flag is cleared only here, after the first-order event is logged, so every later
            // finish and create takes the repeat branch. commit writes synchronously, so the next
            // call sees false.
            PreferenceManager.getDefaultSharedPreferences(galdalinApplication.getInstance()).edit().putBoolean(ORDER_FIRST_TIME_KEY, false).commit(); 
        }
        else
            Appboy.getInstance(context).logCustomEvent(USER_FINISH_ORDER, prop);
    }
    
    /**
     * Logs the campaign-open event with the same contact payload as the order events.
     */
    public static void trackCampaignValentine(Context context, String phoneNumber, String email, String fullName, String countryCode)
    {
        AppboyProperties prop = new AppboyProperties();
        prop.addProperty("phone", phoneNumber);
        prop.addProperty("email", email);
        prop.addProperty("name", fullName);
        prop.addProperty("country", countryCode);
        prop.addProperty("device", DEVICE);
        Appboy.getInstance(context).logCustomEvent(OPEN_CAMPAIGN_VALENTINE, prop);
    }
    
    /**
     * Logs a purchase of quantity 1, in IDR for the +62 country code and PHP otherwise
     * @param context
     * @param status
     * @param balance
     * @param type
     * @param invoiceId
     * @param price
     * @param phoneNumber
     * @param email
     * @param fullName
     * @param countryCode
     */
    
    public static void logRevenue(Context context, String status, String balance, String type, 
                                  String invoiceId, double price, 
                                  String phoneNumber, String email, String fullName, String countryCode)
    {
        AppboyProperties prop = new AppboyProperties();
        prop.addProperty("status", status);
        prop.addProperty("balance", balance);
        prop.addProperty("type", type);
        prop.addProperty("phone", phoneNumber);
        prop.addProperty("email", email);
        prop.addProperty("name", fullName);
        prop.addProperty("country", countryCode);
        prop.addProperty("device", DEVICE);
        
        // logPurchase takes the amount as a BigDecimal, so the double price is wrapped here.
        BigDecimal revenue = new BigDecimal(price);
        
        String currencyType = "";
        // Uses the static Util.mCountryCode, which must be set before this call because
        // equalsIgnoreCase is invoked on it. Example: "+62" gives IDR, while "+63" or any other
        // code gives PHP.
        if(Util.mCountryCode.equalsIgnoreCase("+62"))
            currencyType = "IDR";
        else currencyType = "PHP";
        
        Log.d("APPBOY_REVENUE", currencyType);
        Log.d("APPBOY_REVENUE", revenue.toString());
        
        // The invoice id is used as the purchase's product id, with a fixed quantity of 1 and the
        // same properties as the custom events.
        Appboy.getInstance(context).logPurchase(invoiceId, currencyType, revenue, 1, prop);
        
        
    }
    
    
}
