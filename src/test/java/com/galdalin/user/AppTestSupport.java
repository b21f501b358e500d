package com.galdalin.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdalin.user.database.DbManager;
import com.galdalin.user.fragment.DeliveryOrderFragment;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Util;
import com.galdalin.user.util.VolleyImageCacheManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * The host's part for the tests: the backend replacement on a free port, the app pointed at it,
 * the app's store, starting activities the way the launcher does, and waiting for replies that
 * arrive on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static Backend backend;

    @Before
    public void startHost() throws Exception {
        // A device without Google's ad-id service refuses the Facebook SDK's bind to it.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        if (backend == null)
            backend = Backend.start(0);
        NetworkManager.URL_ROOT = NetworkManager.URL = "http://127.0.0.1:" + backend.port() + "/";
    }

    /** The app's process ends with each test: its store and its image queue close, the next test
     * opens its own. */
    @After
    public void endProcess() {
        DbManager.getInstance().closeDatabase();
        VolleyImageCacheManager images = ReflectionHelpers.getStaticField(VolleyImageCacheManager.class, "instance");
        if (images != null)
            images.getRequestQueue().stop();
        ReflectionHelpers.setStaticField(VolleyImageCacheManager.class, "instance", null);
        // The booking review's estimate is kept process-wide, so it goes with the process too.
        DeliveryOrderFragment.mEstimateResponse = null;
    }

    protected static void store(String key, String value) {
        DbManager.getInstance().setDbKeyValue(key, value);
    }

    /** Posts one call to the backend as the app's wire form has it and returns the reply. */
    protected static JSONObject call(String name, JSONObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(NetworkManager.URL_ROOT + name).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(new JSONObject().put(name, params).toString().getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONObject(reply);
    }

    /** A signed-in start behind the PIN check: the session and user a sign-in stores. */
    protected static void signIn(String mobile, String password) throws Exception {
        JSONObject data = call("SignIn", new JSONObject().put("Username", mobile).put("Password", Util.md5(password)).put("TimeZone", Util.getTimeZone()))
                .getJSONObject("SignIn").getJSONObject("Data");
        store("pinActivated", "1");
        store("token", data.getString("LoginSessionKey"));
        store("user", data.toString());
    }

    /** The device's GPS knows where it is. */
    protected static void locate(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Starts the launcher and follows the activity it opens, as the host would. */
    protected static Activity launch() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return follow(next);
    }

    protected static Activity follow(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(c, intent).setup().visible().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies come from other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    protected static Fragment shown(Activity a) {
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.linear_main);
    }

    /** The texts a user sees in a view tree, one per line. */
    protected static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.toString().trim().length() > 0)
                b.append(s.toString().trim()).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
