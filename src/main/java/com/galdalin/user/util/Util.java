/*
 * Keeps the user's country in static fields and derives the mobile hint, the currency, the
 * referral bonus and the helper fees from it; init must run initLocale before the configuration so
 * the bonus is formatted for the settled country. The other static helpers stand alone: they send
 * server requests with a caller's callback, read the stored profile, keep one shared address,
 * measure distance, check input, hash text, list device accounts and addresses, read response
 * bodies, wire keyboard actions and sample bitmaps.
 */
package com.galdalin.user.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galdalin.user.database.DbManager;
import com.galdalin.user.fragment.ProfileFragment;
import com.galdalin.user.model.CompanyLogoData;
import com.galdalin.user.model.ConfigurationData;
import com.galdalin.user.model.GoogleDetails;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.model.VehiclePromoResponse;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.network.NetworkManager;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.client.Response;

/**
 * Shared helpers and the user's country settings: mCountryCode ("+63" is the Philippines, any
 * other code is served like Indonesia), the mobile hint, the currency, the referral bonus and
 * the helper fees.
 */
public class Util {
    /**
     * The calling code with its plus sign; it stays "+62" until initLocale finds another, and
     * isPhilippines compares it as a whole string.
     */
    public static String mCountryCode = "+62";
    public static String mTxtMobileHint = "";
    public static String KBonus = "";
    /**
     * Both fees are formatted currency strings set by setHelperFee; they stay empty while no
     * configuration has been applied.
     */
    public static String mHelperFeeId = "";
    public static String mHelperFeePh = "";
    /**
     * The address last passed to setMyLocation; it is null until the first call.
     */
    private static GoogleDetails.GoogleAddress sMyLocation;

    /**
     * Country from the stored profile (else from the signed-in user, else from the device), and the
     * configuration fetched at the last sign-in.
     */
    public static void init(Context context) {
        ViewProfileResponse.Profile profile = getCurrentProfile();
        // The signed-in user is only read when no profile is stored, so a profile's country wins
        // over the user's.
        SignInResponse.SignIn user = profile != null ? null : DbManager.getInstance().getDbKeyObject("user", SignInResponse.SignIn.class);
        // If both give null, initLocale picks the country from the device.
        initLocale(context, profile != null ? profile.CountryCode : user != null ? user.CountryCode : null);
        try {
            // With no stored configuration, config is null and setConfigData throws; the catch
            // leaves KBonus and both fees as they were.
            ConfigurationData config = DbManager.getInstance().getDbKeyObject("config", ConfigurationData.class);
            setConfigData(config);
            setHelperFee(config.helperFee.ID, config.helperFee.PH);
        } catch (Exception e) {
        }
    }

    /**
     * Takes the country calling code (null: the SIM's or the device locale's country) and sets the
     * mobile hint and the currency from it.
     */
    public static void initLocale(Context context, String countryCode) {
        if (countryCode == null || countryCode.length() == 0) {
            // The SIM's ISO country comes first, and the locale's country is used when there is no
            // SIM country.
            String iso = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            if (iso == null || iso.length() == 0) {
                iso = Locale.getDefault().getCountry();
            }
            // The loop has no break, so if two entries share the ISO code the later one's code is
            // kept; with no match countryCode stays null.
            for (MCCUtil.MCC mcc : MCCUtil.getInstance().getMCCList()) {
                if (mcc.iso.equalsIgnoreCase(iso)) {
                    countryCode = mcc.code;
                }
            }
        }
        // An empty or unmatched code keeps the previous mCountryCode, so the "+62" default
        // survives.
        if (countryCode != null && countryCode.length() > 0) {
            mCountryCode = countryCode;
        }
        // The hint and the currency are rewritten on every call, so they always follow the latest
        // country.
        mTxtMobileHint = isPhilippines() ? "e.g. 9171234567" : "e.g. 81234567890";
        ProfileFragment.mCurrency = isPhilippines() ? "\u20B1" : "Rp";
    }

    public static boolean isPhilippines() {
        return "+63".equals(mCountryCode);
    }

    /**
     * Keeps the configuration for later starts and sets the referral bonus of the user's country.
     */
    public static void setConfigData(ConfigurationData data) {
        // Reads the country settled by initLocale: "+63" picks the PH price and every other code
        // the ID one; the data is then stored under "config", which init reads back.
        KBonus = ProfileFragment.formatCurrency(isPhilippines() ? data.promoPrice.PH : data.promoPrice.ID);
        DbManager.getInstance().setDbKeyValue("config", data);
    }

    public static void setHelperFee(int id, int ph) {
        mHelperFeeId = ProfileFragment.formatCurrency(id);
        mHelperFeePh = ProfileFragment.formatCurrency(ph);
    }

    public static void getConfigData(Callback<ConfigurationData> callback) {
        NetworkManager.getInterface().getConfigurationData(NetworkManager.body("GetConfigurationData", new JSONObject()), callback);
    }

    public static void getVehiclePromoData(Callback<VehiclePromoResponse> callback) {
        NetworkManager.getInterface().getVehiclePromo(NetworkManager.body("GetVehiclePromo", new JSONObject()), callback);
    }

    public static void getLogisticLogos(Callback<List<CompanyLogoData>> callback) {
        NetworkManager.getInterface().getLogisticLogos(NetworkManager.body("GetLogisticLogos", new JSONObject()), callback);
    }

    public static ViewProfileResponse.Profile getCurrentProfile() {
        return DbManager.getInstance().getDbKeyObject("profile", ViewProfileResponse.Profile.class);
    }

    public static void notifyToUpdateProfile(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("UPDATE-PROFILE"));
    }

    public static GoogleDetails.GoogleAddress getMyLocation() {
        return sMyLocation;
    }

    public static void setMyLocation(GoogleDetails.GoogleAddress address) {
        sMyLocation = address;
    }

    /**
     * In metres.
     */
    public static double countDistance(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    public static boolean isGPSActive(Activity activity) {
        return ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Letters and spaces only.
     */
    public static boolean isValidName(String name) {
        // The star lets an empty name pass; \p{L} takes letters of any script, so "Ana" passes and
        // "Ana2" fails.
        return name.matches("[\\p{L} ]*");
    }

    /**
     * The number after the country code: digits only.
     */
    public static boolean isPhoneNumberValid(String phone) {
        // Seven to fifteen ASCII digits and nothing else: "9171234567" passes, while "" and
        // "+639171234567" fail.
        return phone.matches("[0-9]{7,15}");
    }

    public static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte is masked to 0–255 before formatting so a negative byte prints as two hex
        // digits, e.g. -1 gives "ff"; the 16 digest bytes give 32 lowercase characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The first address of the device's interfaces that is not a loopback one.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    boolean isIPv4 = address instanceof Inet4Address;
                    // The first address in enumeration order whose family matches useIPv4 is
                    // returned.
                    if (!address.isLoopbackAddress() && isIPv4 == useIPv4) {
                        // Cuts an IPv6 scope suffix: "fe80::1%wlan0" becomes "fe80::1".
                        return address.getHostAddress().split("%")[0];
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when no address matches or the enumeration throws.
        return "";
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String convertResultToString(Response response) {
        try {
            InputStream in = response.getBody().in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body in 4 KB pieces until read reports no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Any read or decoding failure gives "", on which RoutingWithCallback's JSON parsing
            // throws and its route stays null.
            return "";
        }
    }

    /**
     * The e-mail addresses of the device's accounts.
     */
    public static List<String> getListEmail(Context context) {
        return accountNames(context, Patterns.EMAIL_ADDRESS);
    }

    /**
     * The phone numbers among the device's account names, without the user's country code.
     */
    public static List<String> getListPhone(Context context) {
        List<String> list = new ArrayList<String>();
        for (String name : accountNames(context, Patterns.PHONE)) {
            // Keeps only digits and plus signs: "+63 917-123-4567" becomes "+639171234567", then
            // "9171234567" under "+63" or "639171234567" under "+62".
            String phone = name.replaceAll("[^+0-9]", "");
            list.add(phone.startsWith(mCountryCode) ? phone.substring(mCountryCode.length()) : phone.replace("+", ""));
        }
        return list;
    }

    private static List<String> accountNames(Context context, Pattern pattern) {
        List<String> list = new ArrayList<String>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            // The whole name must match; a name held by two accounts is listed once, in first-seen
            // order.
            if (pattern.matcher(account.name).matches() && !list.contains(account.name)) {
                list.add(account.name);
            }
        }
        return list;
    }

    /**
     * The keyboard's imeAction key on textView acts as a click on button.
     */
    public static void addImeListener(TextView textView, final int imeAction, final View.OnClickListener listener, final View button) {
        textView.setImeOptions(imeAction);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other actions return false so the text view's default handling still runs.
                if (actionId != imeAction) {
                    return false;
                }
                // The button is passed as the clicked view, so the listener acts as if it had been
                // tapped.
                listener.onClick(button);
                return true;
            }
        });
    }

    /**
     * Decodes the picture at path scaled down by a power of two to about width x height.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving still meets both targets: 4000x3000 for
        // 1000x700 goes 1, 2, 4 (1000x750) and stops because 4000/8 = 500 is below 1000.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
