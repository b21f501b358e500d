/*
 * Drives the app's booking flow end to end under Robolectric, against a backend reached through
 * call(). Each test first creates a new account with user(), which signs it up, sets its phone,
 * signs in and stores the profile and session token. It then saves addresses or books orders
 * through api(), opens the home screen at a given place and taps through the screens. The helpers
 * poll with waitFor() until a fragment, dialog or list is in the expected state, because the
 * screens load asynchronously. The final test checks the card payment dialog on its own, with a
 * bare FragmentActivity.
 */
package com.galdalin.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.dialog.BrowserDialog;
import com.galdalin.user.dialog.CancelOrderConfirmDialog;
import com.galdalin.user.dialog.WaitBookingDialog;
import com.galdalin.user.fragment.BookNowFragment;
import com.galdalin.user.fragment.BookingPaymentFragment;
import com.galdalin.user.fragment.DeliveryOrderFragment;
import com.galdalin.user.fragment.PackageDetailsFragment;
import com.galdalin.user.fragment.SelectDriverFragment;
import com.galdalin.user.fragment.ShareFragment;
import com.galdalin.user.fragment.TrackOrderFragment;
import com.galdalin.user.fragment.VehiclePackage;
import com.galdalin.user.fragment.VerificationCodeFragment;
import com.galdalin.user.model.ui.VehiclePromo;
import com.galdalin.user.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Booking: from the map to a paid driver, on a new account per test (the seeded ones stay
 * as they are for the other tests), signed in behind the PIN check.
 */
public class BookingJobsTest extends AppTestSupport {

    /**
     * Seeded from the clock so that each run starts on a different number; being static, it keeps
     * counting across the tests of one run, so each account gets its own phone number.
     */
    static int seq = (int) (System.nanoTime() % 1000000);
    /**
     * Both fields are set by user() and read by every API and SMS helper, so user() must run
     * before any of them.
     */
    String mobile, key;

    /** A new account with its phone set (verified or not), signed in with a stored profile. */
    void user(String cc, boolean verified) throws Exception {
        // The country code is assumed to be three characters, because the helpers cut the number
        // with substring(3). For example, with cc "+63" and seq 42 this gives "+639170000042", and
        // phone becomes "9170000042".
        mobile = cc + (cc.equals("+63") ? "9170" : "8120") + String.format("%06d", seq++ % 1000000);
        String phone = mobile.substring(3);
        // The password is sent as its MD5 at sign-up, but signIn gets the plain "secret1". The key
        // returned here is only used for the two phone calls below.
        key = call("SignUp", new JSONObject().put("FirstName", "Ana").put("LastName", "Cruz").put("Email", phone + "@example.com")
                .put("Password", Util.md5("secret1"))).getJSONObject("SignUp").getJSONObject("Data").getString("LoginSessionKey");
        // SendSMS follows verified, so an unverified account has its number set without any SMS
        // being sent. Later tests count on this when they expect exactly the SMS sent by the app.
        call("SendMobileVerificationCode", new JSONObject().put("PhoneNumber", phone).put("CountryCode", cc).put("SendSMS", verified).put("LoginSessionKey", key));
        if (verified)
            call("VerifyMobileCode", new JSONObject().put("VerificationCode", code()).put("LoginSessionKey", key));
        signIn(mobile, "secret1");
        // After signIn, the token stored by the app replaces the sign-up key, so the API helpers
        // act with the same session as the screens.
        key = DbManager.getInstance().getDbKeyValue("token");
        store("profile", call("ViewProfile", new JSONObject().put("LoginSessionKey", key)).getJSONObject("ViewProfile").getString("Data"));
    }

    /**
     * The extra arguments are read as name/value pairs, so kv must have an even length; an odd one
     * fails on kv[i + 1]. LoginSessionKey is put last, so it wins over any pair with that name.
     * The reply is unwrapped to the object named after the call.
     */
    JSONObject api(String name, JSONObject p, Object... kv) throws Exception {
        for (int i = 0; i < kv.length; i += 2)
            p.put((String) kv[i], kv[i + 1]);
        return call(name, p.put("LoginSessionKey", key)).getJSONObject(name);
    }

    /** A saved address of the user; returns its id. */
    String address(String type, String details, double lat, double lng) throws Exception {
        // Address2 is built from the latitude as a double, so 14.5850 shows as "Street 14.585";
        // that is the text the review screens expect. The country code and number come from
        // cutting mobile at three characters.
        return api("ManageAddress", new JSONObject(), "AddressGUId", "", "AddressType", type, "FirstName", "Ana Cruz", "CountryCode",
                mobile.substring(0, 3), "PhoneNumber", mobile.substring(3), "Address1", details, "Address2", "Street " + lat,
                "Latitude", "" + lat, "Longitude", "" + lng, "Status", true).getString("AddressGUId");
    }

    /** An order booked as the delivery order screen books it. */
    String order(double pickLat, double pickLng, double dropLat, double dropLng, String pay, int distance) throws Exception {
        // Arguments are evaluated left to right, so the pickup address is saved before the
        // drop-off. Distance is given in metres, as the tests show: 600 appears on the payment
        // screen as "600 M".
        return api("UserOrderBooking", new JSONObject(), "PickupAddressGUId", address("PICKUP", "Unit 5", pickLat, pickLng),
                "DropoffAddressGUId", address("DROPOFF", "Lobby", dropLat, dropLng), "PackageSizeID", "Motorcycle", "PackageWeight", "3",
                "Distance", distance, "PackageQuantity", 1, "PaymentType", pay, "PickupType", "Now").getString("UserOrderGuid");
    }

    /** The drivers near the pickup make their offers, or none does. */
    String poll(String id) throws Exception {
        // The reply is not used. Returning the id lets poll wrap order(...) in a single
        // expression.
        api("GetDriverForPreOrder", new JSONObject(), "UserOrderGuID", id);
        return id;
    }

    int orders() throws Exception {
        // Counts the orders reported by the backend, reading TotalCount from the first page of
        // ten.
        return api("GetUserOrderList", new JSONObject(), "PageIndex", "1", "PageSize", "10").getInt("TotalCount");
    }

    void oneOrder() throws Exception {
        // Booking from the screen runs asynchronously, so this polls until the backend lists
        // exactly one order.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return orders() == 1;
            }
        });
    }

    JSONObject detail(String id) throws Exception {
        return api("GetUserOrderDetail", new JSONObject(), "UserOrderGuID", id);
    }

    String code() {
        // The newest SMS to this number is used. With no SMS at all, get(-1) throws.
        List<String> l = backend.smsTo(mobile);
        String s = l.get(l.size() - 1);
        // The code is taken as the last six characters of the message.
        return s.substring(s.length() - 6);
    }

    /** Home, with the device at the given place. */
    static Activity home(double lat, double lng) {
        // The location is set before launch, so the home screen starts at that place.
        locate(lat, lng);
        return launch();
    }

    static void bookNow(Activity a) {
        ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
        // Row 1 of the drawer is the entry the tests expect to open BookNowFragment.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
    }

    /** Pickup or drop-off: the newest saved address of that kind, as it is. */
    static void choose(final Activity a, int field) throws Exception {
        // The tap opens the address screen. Its list appears only after loading, hence the wait on
        // linear_address.
        a.findViewById(field).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(a).getView().findViewById(R.id.linear_address).getVisibility() == View.VISIBLE;
            }
        });
        ((ViewGroup) shown(a).getView().findViewById(R.id.linear_address).findViewById(R.id.linear)).getChildAt(0).performClick();
        idle();
        a.findViewById(R.id.btn_next_address).performClick();
        // Next returns to Book Now, and this waits until that fragment is shown again, so callers
        // can go on to the next field.
        until(a, BookNowFragment.class);
    }

    /** A package of documents booked now between two saved addresses, up to its review screen. */
    Activity review(boolean verified, int vehicle) throws Exception {
        user("+63", verified);
        address("PICKUP", "Unit 5", 14.5524, 121.0219);
        address("DROPOFF", "Lobby", 14.5850, 121.0566);
        // The device is placed near, but not on, the saved pickup.
        Activity a = home(14.5530, 121.0230);
        book(a, vehicle, R.id.btn_proceed_now);
        // Proceed Now leads to package details; the notes are filled in because proceeding without
        // them is refused.
        until(a, PackageDetailsFragment.class);
        ((EditText) a.findViewById(R.id.txt_message)).setText("Documents");
        a.findViewById(R.id.btn_proceed).performClick();
        until(a, DeliveryOrderFragment.class);
        return a;
    }

    /** Book Now with both addresses chosen, then a Proceed button. */
    static void book(Activity a, int vehicle, int proceed) throws Exception {
        // The pickup has to be chosen before the drop-off, since choose() returns to Book Now
        // after each one.
        bookNow(a);
        choose(a, R.id.txt_pickup_info);
        choose(a, R.id.txt_dropoff_info);
        a.findViewById(vehicle).performClick();
        // The proceed button decides the pickup time: btn_proceed_now gives "Pickup Now",
        // btn_proceed gives "Pickup Later".
        a.findViewById(proceed).performClick();
    }

    static void until(final Activity a, final Class<?> c) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the fragment reported by shown() is of the given class.
                return c.isInstance(shown(a));
            }
        });
    }

    /** Lets time pass on the main looper, for delayed posts (Volley hands images on after 100 ms). */
    static void pass(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static String alert() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // ProgressDialog is itself an AlertDialog, so it is excluded; otherwise a loading
                // spinner would be taken for the message.
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
            }
        });
        // The text is read before the positive button is pressed, so it includes the button
        // labels; each text ends with a newline, as in "…\nOK\n".
        String s = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return s;
    }

    static GoogleMap map(Activity a) {
        // A one-element array carries the map out of the callback. After idle() it can still be
        // null if the map was not delivered.
        final GoogleMap[] m = new GoogleMap[1];
        ((MapView) a.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap g) {
                m[0] = g;
            }
        });
        idle();
        return m[0];
    }

    /** A drag of the map to the left by dx pixels. */
    static void drag(Activity a, int dx) {
        View map = a.findViewById(R.id.map);
        for (int i = 0; i < 5; i++)
            map.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? 0 : i == 4 ? 1 : 2, 1600 - dx * i / 4, 100, 0));
        idle();
    }

    static FragmentManager fm(Activity a) {
        return ((FragmentActivity) a).getSupportFragmentManager();
    }

    static WaitBookingDialog waitDialog(final Activity a) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The instanceof check matters because the cancel dialog later takes the same
                // "WaitBook" tag.
                return fm(a).findFragmentByTag("WaitBook") instanceof WaitBookingDialog;
            }
        });
        return (WaitBookingDialog) fm(a).findFragmentByTag("WaitBook");
    }

    /** The wait once drivers have offered. */
    static WaitBookingDialog found(Activity a) throws Exception {
        final WaitBookingDialog w = waitDialog(a);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The choose-driver button appears only once drivers have offered, so its
                // visibility is what this waits for.
                return w.getDialog().findViewById(R.id.btn_choose_driver).getVisibility() == View.VISIBLE;
            }
        });
        return w;
    }

    /** The first order of the track list, as a tap on its row opens it. */
    static void openOrder(final Activity a) throws Exception {
        final ListView l = (ListView) a.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The track list fills asynchronously, so row 0 can only be tapped once a child
                // exists.
                return l.getChildCount() > 0;
            }
        });
        l.performItemClick(l.getChildAt(0), 0, 0);
        idle();
    }

    @Test
    public void bookNowCentresTheMapOffersTheVehiclesOfTheAreaAndGoesOnToPackageDetails() throws Exception {
        user("+63", true);
        address("DROPOFF", "Lobby", 14.5850, 121.0566);
        // The stored location and the process-wide promo list are cleared, so the waits below pass
        // only when this screen fills them again.
        Util.setMyLocation(null);
        VehiclePackage.getInstance().updateData(new ArrayList<VehiclePromo>());
        final Activity a = home(14.5530, 121.0230);
        bookNow(a);
        assertTrue(shown(a) instanceof BookNowFragment);
        final GoogleMap m = map(a);
        // The camera is centred on the device's latitude, to within 1e-6, at zoom 12.
        assertEquals(14.5530, m.getCameraPosition().target.latitude, 1e-6);
        assertEquals(12, m.getCameraPosition().zoom, 0);
        // The drivers near the device, and the address of the place it is at.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return m.mMarkers.size() == 8 && Util.getMyLocation() != null;
            }
        });
        // The screen applies its promo list (kept process-wide too) once it is in, and again at
        // each camera move: a small drag within the Same Day area, then one far east of it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return VehiclePackage.getInstance().getData().size() > 3;
            }
        });
        drag(a, 40);
        assertEquals("Bike\nVan\nTruck\nSame Day\n", texts(a.findViewById(R.id.pager)));
        // A drag of 1600 takes the finger from x 1600 to 0, far enough to leave the Same Day area.
        drag(a, 1600);
        assertEquals("Bike\nVan\nTruck\n", texts(a.findViewById(R.id.pager)));

        a.findViewById(R.id.txt_pickup_info).performClick();
        idle();
        // The pickup screen offers the device's own place, with its address, as the first choice.
        assertTrue(texts(shown(a).getView()).contains("USE MY CURRENT LOCATION\nGreenbelt, Legazpi St"));
        a.findViewById(R.id.btn_use_current).performClick();
        idle();
        ((EditText) a.findViewById(R.id.txt_address)).setText("Gate 3");
        a.findViewById(R.id.btn_next_address).performClick();
        until(a, BookNowFragment.class);
        choose(a, R.id.txt_dropoff_info);
        assertEquals("Gate 3, Greenbelt, Legazpi St, Legazpi Village, Makati, 1223 Metro Manila, Philippines\nLobby, Street 14.585\n",
                texts(a.findViewById(R.id.layout_top)));
        // The route line is drawn only once both ends are set, and asynchronously, so this waits
        // for it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return map(a).mPolylines.size() > 0;
            }
        });
        String titles = "";
        for (Marker k : map(a).mMarkers)
            titles += k.getTitle() + ",";
        // Both the pickup and the drop-off markers must be on the map, in that order.
        assertTrue(titles.contains("Pickup Location,DropOff Location,"));

        a.findViewById(R.id.btn_proceed_now).performClick();
        until(a, PackageDetailsFragment.class);
        // Proceed Now gives "Pickup Now" on the package screen.
        assertTrue(texts(shown(a).getView()).startsWith("Motorcycle - Small packages up to 20 KG\nPICKUP TIME\nPickup Now\n"));
    }

    @Test
    public void aDropOffOver100KmAwayIsRefused() throws Exception {
        user("+63", true);
        address("PICKUP", "Unit 5", 14.5524, 121.0219);
        address("DROPOFF", "Farm", 15.3, 121.0219);
        Activity a = home(14.5530, 121.0230);
        book(a, R.id.linear_place_1, R.id.btn_proceed_now);
        assertEquals("The drop-off location is too far from the pickup location.\nOK\n", alert());
        // After the refusal the flow stays on Book Now.
        assertTrue(shown(a) instanceof BookNowFragment);
    }

    @Test
    public void packageDetailsTakeSizeTimeHelperAndPhotoButRefuseTheWalletBeyondTheBalance() throws Exception {
        user("+63", true);
        address("PICKUP", "Unit 5", 14.5524, 121.0219);
        address("DROPOFF", "Lobby", 14.5850, 121.0566);
        final Activity a = home(14.5530, 121.0230);
        book(a, R.id.linear_place_2, R.id.btn_proceed);
        until(a, PackageDetailsFragment.class);
        String s = texts(shown(a).getView());
        // Vehicle 2 with btn_proceed gives a MiniVan booked for later; the message s is the whole
        // screen text, for a readable failure.
        assertTrue(s, s.startsWith("MiniVan - Packages up to 2 CBM\nPICKUP TIME\nPickup Later\n"));
        assertEquals(View.GONE, a.findViewById(R.id.chk_insurance).getVisibility());
        a.findViewById(R.id.btn_plus_quantity).performClick();
        a.findViewById(R.id.btn_plus_value).performClick();
        a.findViewById(R.id.btn_plus_value).performClick();
        // One tap on plus takes the quantity from 1 to 2, and the two taps on the value plus lead
        // to "2 CBM".
        assertEquals("2", ((TextView) a.findViewById(R.id.txt_quantity)).getText().toString());
        assertEquals("2 CBM", ((TextView) a.findViewById(R.id.txt_value)).getText().toString());
        a.findViewById(R.id.chk_helper).performClick();

        a.findViewById(R.id.linear_pickup_time).performClick();
        idle();
        Dialog picker = ((android.support.v4.app.DialogFragment) fm(a).findFragmentByTag("DateTime")).getDialog();
        Calendar c = Calendar.getInstance();
        // The pickup is set two days ahead at 15:30. The expected label is built with the same
        // calendar and the "HH:mm MMM dd, yyyy" pattern, so it begins with "15:30 ".
        c.add(Calendar.DATE, 2);
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        ((TimePicker) picker.findViewById(R.id.time_picker)).setCurrentHour(15);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setCurrentMinute(30);
        picker.findViewById(R.id.btn_ok).performClick();
        idle();
        c.set(Calendar.HOUR_OF_DAY, 15);
        c.set(Calendar.MINUTE, 30);
        String time = new SimpleDateFormat("HH:mm MMM dd, yyyy").format(c.getTime());
        assertEquals(time, ((TextView) a.findViewById(R.id.txt_pickup_time)).getText().toString());

        // The new account's wallet is empty.
        a.findViewById(R.id.btn_wallet).performClick();
        // With nothing in the wallet, choosing it is refused and cash is selected instead.
        assertEquals("Your promo balance is not enough for this order, so it will be paid in cash.\nOK\n", alert());
        assertTrue(a.findViewById(R.id.btn_cod).isSelected());
        a.findViewById(R.id.btn_proceed).performClick();
        assertEquals("Please fill in notes\nOK\n", alert());

        // A photo from the camera, which writes it where it is told.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The pictures directory is created, so the app can place its output file there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        a.findViewById(R.id.btn_camera).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult shot;
        // Other started activities are skipped until the capture intent. If none is found, the
        // loop fails on a null result.
        do
            shot = shadowOf(a).getNextStartedActivityForResult();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.intent.getAction()));
        // Writes a 64x48 JPEG to the path that the app passed in EXTRA_OUTPUT, as a camera would.
        FileOutputStream out = new FileOutputStream(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The camera result carries no data, so the app must read the file it asked for.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertTrue(((ImageView) a.findViewById(R.id.btn_camera)).getDrawable() instanceof BitmapDrawable);
        // Then one from a gallery that tells no file path: this one goes on.
        Uri picked = Uri.parse("content://gallery/images/9");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The content URI serves the bytes of a 32x32 PNG through the resolver and has no file
        // path behind it.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        a.findViewById(R.id.btn_camera).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        ((EditText) a.findViewById(R.id.txt_message)).setText("Two chairs");
        a.findViewById(R.id.btn_proceed).performClick();
        until(a, DeliveryOrderFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) a.findViewById(R.id.txt_estimate)).getText().length() > 0;
            }
        });
        s = texts(shown(a).getView());
        assertTrue(s, s.contains("Pickup Later\n" + time + "\nPACKAGE\nMiniVan - 2 items - 2 CBM\n"));
        assertTrue(s, s.contains("includes extra helper\nPAYMENT\nPay with Cash\n"));
        // A width of 32 shows that the gallery image replaced the 64-wide camera one.
        assertEquals(32, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_package2)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void theWalletIsCheckedForThePackageAsShown() throws Exception {
        user("+63", true);
        // The voucher puts credit in the new account's wallet.
        api("SubmitPromocode", new JSONObject(), "Promocode", "HELLO100");
        address("PICKUP", "Unit 5", 14.5524, 121.0219);
        address("DROPOFF", "Lobby", 14.5509, 121.0256);
        final Activity a = home(14.5530, 121.0230);
        book(a, R.id.linear_place_1, R.id.btn_proceed_now);
        until(a, PackageDetailsFragment.class);
        // The voucher's 100 pays one item (at most 78), not three (at most 102).
        a.findViewById(R.id.btn_wallet).performClick();
        // With one item the wallet is accepted, which this wait confirms before the quantity goes
        // up.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.findViewById(R.id.btn_wallet).isSelected();
            }
        });
        a.findViewById(R.id.btn_plus_quantity).performClick();
        a.findViewById(R.id.btn_plus_quantity).performClick();
        a.findViewById(R.id.btn_wallet).performClick();
        // After two taps on plus the order is for three items, and the same wallet is refused.
        assertEquals("Your promo balance is not enough for this order, so it will be paid in cash.\nOK\n", alert());
        assertTrue(a.findViewById(R.id.btn_cod).isSelected());
    }

    @Test
    public void theDeliveryOrderShowsDistanceAndPriceAndBooksTheOrder() throws Exception {
        // Vehicle 4 is the Same Day motorcycle, as the expected "MotorcycleSameDay" shows.
        final Activity a = review(true, R.id.linear_place_4);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) a.findViewById(R.id.txt_estimate)).getText().length() > 0;
            }
        });
        // The whole review screen, including a 6 km distance and a price range of ₱ 81.00 to ₱
        // 97.00 for this trip.
        assertEquals("PICKUP\nAna Cruz\nUnit 5, Street 14.5524\nDROP-OFF\nAna Cruz\nLobby, Street 14.585\nPICKUP TIME\nPickup Now\n"
                + "PACKAGE\nMotorcycleSameDay - 1 item - 1 KG\nMessage for the driver\nDistance:\n6\nkm\nESTIMATED PRICE\n₱ 81.00 - ₱ 97.00\n"
                + "PAYMENT\nPay with Cash\nOrder\n", texts(shown(a).getView()));
        ((EditText) a.findViewById(R.id.txt_message)).setText("Call me");
        a.findViewById(R.id.btn_proceed).performClick();
        // The wait dialog appears once the order has been sent.
        assertTrue(waitDialog(a).getDialog().isShowing());
        oneOrder();
        JSONArray orders = api("GetUserOrderList", new JSONObject(), "PageIndex", "1", "PageSize", "10")
                .getJSONObject("Data").getJSONArray("GetUserOrderList");
        assertEquals(1, orders.length());
        JSONObject o = detail(orders.getJSONObject(0).getString("OrderGuId")).getJSONObject("Data").getJSONArray("GetUserOrderDetail").getJSONObject(0);
        // Pay with Cash is stored as COD, and the notes from the package screen become
        // PackageDetails.
        assertEquals("MotorcycleSameDay Documents Call me COD", o.getString("PackageSize") + " " + o.getString("PackageDetails") + " "
                + o.getString("RecipientMessage") + " " + o.getString("PaymentType"));
        // Booked for now, in the device's zone.
        assertEquals(System.currentTimeMillis(), o.getLong("PickupTime"), 60000);
    }

    @Test
    public void reBookingAnOrderWithoutDriverFillsItFromTheOldOneAndBooksItAgain() throws Exception {
        user("+63", true);
        // No driver works that far north.
        final String id = poll(order(15.6, 121.0, 14.5850, 121.0566, "COD", 118000));
        final Activity a = home(14.5530, 121.0230);
        openOrder(a);
        until(a, DeliveryOrderFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the estimate shows a price, which happens only once the old order
                // has been read.
                return texts(a.findViewById(R.id.txt_estimate)).startsWith("₱");
            }
        });
        String s = texts(shown(a).getView());
        assertTrue(s, s.startsWith("PICKUP\nAna Cruz\nUnit 5, Street 15.6\nDROP-OFF\nAna Cruz\nLobby, Street 14.585\nPICKUP TIME\nPickup Now\n"
                + "PACKAGE\nMotorcycle - 1 item - 3 KG\n"));
        ((EditText) a.findViewById(R.id.txt_message)).setText("Second try");
        a.findViewById(R.id.btn_proceed).performClick();
        waitDialog(a);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Still one order, and the old id now carries the new message, so re-booking
                // updates that order instead of adding one.
                return orders() == 1 && "Second try".equals(detail(id).getJSONObject("Data").getJSONArray("GetUserOrderDetail").getJSONObject(0).getString("RecipientMessage"));
            }
        });
    }

    @Test
    public void aReBookingWhoseOrderCannotBeReadEndsItsWait() throws Exception {
        user("+63", true);
        poll(order(15.6, 121.0, 14.5850, 121.0566, "COD", 118000));
        final Activity a = home(14.5530, 121.0230);
        final ListView l = (ListView) a.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return l.getChildCount() > 0;
            }
        });
        // The token is spoiled only after the list has loaded, so only the order read on the tap
        // fails.
        store("token", "ended");
        l.performItemClick(l.getChildAt(0), 0, 0);
        until(a, DeliveryOrderFragment.class);
        assertEquals("Your session has expired. Please sign in again.\nOK\n", alert());
        // No progress dialog may be left showing after the session error.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void anUnverifiedPhoneGetsACodeAndTheRightOneLetsTheBookingGoOn() throws Exception {
        final Activity a = review(false, R.id.linear_place_1);
        a.findViewById(R.id.btn_proceed).performClick();
        assertEquals("A verification code has been sent by SMS to " + mobile + "\nOK\n", alert());
        until(a, VerificationCodeFragment.class);
        // The resend button is hidden on the first visit; it is tapped below on the later one.
        assertEquals(View.GONE, a.findViewById(R.id.btn_resend).getVisibility());
        ((EditText) a.findViewById(R.id.txt_code)).setText(code().equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.btn_next).performClick();
        assertEquals("The verification code is not correct\nOK\n", alert());
        ((EditText) a.findViewById(R.id.txt_code)).setText(code());
        a.findViewById(R.id.btn_next).performClick();
        waitDialog(a);
        assertTrue(shown(a) instanceof DeliveryOrderFragment);
        // The stored user is updated to verified once the right code is entered.
        assertTrue(DbManager.getInstance().getDbKeyValue("user").contains("\"IsPhoneVerified\":\"true\""));
        oneOrder();
    }

    @Test
    public void anUnverifiedDraftIsOfferedAgainOnBookNowAndBooksAfterAResentCode() throws Exception {
        final Activity a = review(false, R.id.linear_place_1);
        a.findViewById(R.id.btn_proceed).performClick();
        alert();
        until(a, VerificationCodeFragment.class);
        // The user leaves without the code and comes back to Book Now.
        bookNow(a);
        until(a, BookNowFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("An order is waiting for your phone number to be verified. Verify it now?\nNo thanks\nVerify now\n",
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        // The positive button pressed by alert() is Verify now, which opens the code screen again.
        alert();
        until(a, VerificationCodeFragment.class);
        a.findViewById(R.id.btn_resend).performClick();
        assertEquals("A verification code has been sent by SMS to " + mobile + "\nOK\n", alert());
        // Two SMS in total: the one sent on Proceed and the resent one; user(false) sent none.
        assertEquals(2, backend.smsTo(mobile).size());
        ((EditText) a.findViewById(R.id.txt_code)).setText(code());
        a.findViewById(R.id.btn_next).performClick();
        waitDialog(a);
        assertTrue(shown(a) instanceof DeliveryOrderFragment);
        oneOrder();
    }

    @Test
    public void theWaitShowsTheDriversWhoOfferWithTheirPhotosAndOpensTheChoice() throws Exception {
        user("+63", true);
        String id = order(14.5524, 121.0219, 14.5850, 121.0566, "COD", 6800);
        Activity a = home(14.5530, 121.0230);
        openOrder(a);
        final WaitBookingDialog w = found(a);
        assertTrue(texts(w.getDialog().getWindow().getDecorView()).contains("We found 4 drivers\n"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll lets 200 ms pass, more than the 100 ms Volley waits before it hands on
                // an image.
                pass(200);
                for (int i : new int[] {R.id.img1, R.id.img2, R.id.img3, R.id.img4})
                    if (!(((ImageView) w.getDialog().findViewById(i)).getDrawable() instanceof BitmapDrawable))
                        return false;
                return true;
            }
        });
        w.getDialog().findViewById(R.id.btn_choose_driver).performClick();
        until(a, SelectDriverFragment.class);
        // The driver choice screen gets the order id under "UserOrderGuid".
        assertEquals(id, shown(a).getArguments().getString("UserOrderGuid"));
    }

    @Test
    public void closingTheWaitLeavesTheOrderLooking() throws Exception {
        user("+63", true);
        String id = order(14.5524, 121.0219, 14.5850, 121.0566, "COD", 6800);
        Activity a = home(14.5530, 121.0230);
        openOrder(a);
        WaitBookingDialog w = waitDialog(a);
        w.getDialog().findViewById(R.id.btn_dismiss).performClick();
        idle();
        // After Dismiss the dialog is gone and the track list is shown again.
        assertNull(w.getDialog());
        assertTrue(shown(a) instanceof TrackOrderFragment);
        assertNotEquals("CANCELLED", detail(id).getString("CurrentOrderStatus"));
    }

    @Test
    public void holdingCancelOnTheWaitAsksForAReasonAndCancelsTheOrder() throws Exception {
        user("+63", true);
        String id = order(14.5524, 121.0219, 14.5850, 121.0566, "COD", 6800);
        Activity a = home(14.5530, 121.0230);
        openOrder(a);
        final WaitBookingDialog w = found(a);
        // A press with no release, held for 1600 ms below, counts as a long press.
        w.getDialog().findViewById(R.id.btn_wait_cancel).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pass(1600);
        // The reason dialog replaces the wait under the same "WaitBook" tag.
        CancelOrderConfirmDialog d = (CancelOrderConfirmDialog) fm(a).findFragmentByTag("WaitBook");
        assertEquals("Why do you want to cancel?\nDriver's location is too far\nI inserted wrong details\nFee is too expensive\nI'm testing the app\n",
                texts(d.getDialog().getWindow().getDecorView()));
        ListView reasons = (ListView) d.getDialog().findViewById(R.id.cancel_reason);
        reasons.performItemClick(reasons.getChildAt(1), 1, 1);
        assertTrue(alert().matches("Your order #\\d+ has been cancelled\nOK\n"));
        assertEquals("CANCELLED", detail(id).getString("CurrentOrderStatus"));
        assertTrue(a.isFinishing());
        // The activity finishes and starts HomeActivity again.
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inIndonesiaTheWaitShowsPartnerLogosAndSharesTheApp() throws Exception {
        // A +62 account, with the order and the device in Jakarta.
        user("+62", true);
        order(-6.1951, 106.8209, -6.2236, 106.8430, "COD", 4000);
        Activity a = home(-6.1951, 106.8209);
        openOrder(a);
        final WaitBookingDialog w = waitDialog(a);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ViewPager p = (ViewPager) w.getDialog().findViewById(R.id.image_slider);
                // The logo slider is ready when its adapter holds four pages.
                return p.getAdapter() != null && p.getAdapter().getCount() == 4;
            }
        });
        w.getDialog().findViewById(R.id.btn_waitbook_share).performClick();
        until(a, ShareFragment.class);
    }

    @Test
    public void choosingADriverShowsFareAndDistanceAndPayingAssignsHimAndRefreshesTheWallet() throws Exception {
        user("+63", true);
        api("SubmitPromocode", new JSONObject(), "Promocode", "HELLO100");
        // A short trip (600 m) that the voucher's 100 pays from the wallet.
        String id = poll(order(14.5524, 121.0219, 14.5509, 121.0256, "Wallet", 600));
        final Activity a = home(14.5530, 121.0230);
        openOrder(a);
        until(a, SelectDriverFragment.class);
        final GridView g = (GridView) a.findViewById(R.id.gridview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(g).contains("Pickup: 1 hour");
            }
        });
        // The drivers are listed in order of pickup time, each with a name, a pickup estimate and
        // a fare.
        assertEquals("Ramon Dela Cruz\nPickup: 5 min\n₱ 65.00\nJoel Bautista\nPickup: 35 min\n₱ 69.00\nMark Villanueva\n"
                + "Pickup: 40 min\n₱ 72.00\nCarlo Mendoza\nPickup: 1 hour\n₱ 75.00\n", texts(g));
        int stars = 0;
        // The stars counted are the selected rating views in the fourth cell; their number must
        // match that driver's Rating from the API.
        for (int i : new int[] {R.id.img_rate1, R.id.img_rate2, R.id.img_rate3, R.id.img_rate4, R.id.img_rate5})
            stars += g.getChildAt(3).findViewById(i).isSelected() ? 1 : 0;
        assertEquals(api("GetDriverForPreOrder", new JSONObject(), "UserOrderGuID", id).getJSONObject("Data")
                .getJSONObject("GetDriverForPreOrder").getJSONArray("DriverList").getJSONObject(3).getInt("Rating"), stars);
        a.findViewById(R.id.cancel_button).performClick();
        idle();
        // Cancel on this screen opens the reason dialog under the "ConfirmDialog" tag; cancel()
        // closes it without choosing a reason.
        CancelOrderConfirmDialog d = (CancelOrderConfirmDialog) fm(a).findFragmentByTag("ConfirmDialog");
        assertTrue(texts(d.getDialog().getWindow().getDecorView()).startsWith("Why do you want to cancel?\nDriver's location is too far\n"));
        d.getDialog().cancel();
        idle();

        g.performItemClick(g.getChildAt(0), 0, 0);
        until(a, BookingPaymentFragment.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(shown(a).getView()).equals("DISTANCE\n600 M\nFARE\n₱ 65.00\nPay\n");
            }
        });
        a.findViewById(R.id.btn_pay).performClick();
        assertEquals("Ramon Dela Cruz will deliver your order for ₱ 65\nOK\n", alert());
        until(a, TrackOrderFragment.class);
        assertEquals("ACCEPTED", detail(id).getString("CurrentOrderStatus"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The 100 from the voucher minus the 65 paid leaves ₱ 35.00.
                return ((TextView) a.findViewById(R.id.txt_balance)).getText().toString().equals("₱ 35.00");
            }
        });
    }

    @Test
    public void payingFromAWalletThatIsShortIsRefused() throws Exception {
        user("+63", true);
        String id = poll(order(14.5524, 121.0219, 14.5850, 121.0566, "Wallet", 6800));
        Activity a = home(14.5530, 121.0230);
        openOrder(a);
        until(a, SelectDriverFragment.class);
        final GridView g = (GridView) a.findViewById(R.id.gridview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return g.getChildCount() == 4;
            }
        });
        g.performItemClick(g.getChildAt(0), 0, 0);
        until(a, BookingPaymentFragment.class);
        a.findViewById(R.id.btn_pay).performClick();
        // The wallet is empty and the fare for 6800 m is ₱ 115, so payment is refused.
        assertEquals("Error Your wallet balance (₱ 0) is not enough for ₱ 115\nOK\n", alert());
        assertTrue(shown(a) instanceof BookingPaymentFragment);
        // The order keeps waiting for a driver choice.
        assertEquals("CHOOSE DRIVER", detail(id).getString("CurrentOrderStatus"));
    }

    /** A screen that opens the card payment dialog and hears its result. */
    public static class Payer extends Fragment {
        /**
         * Holds the data of the last accepted result. Being a public static class, the fragment
         * can be created again by the framework.
         */
        Intent result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 1001 with RESULT_OK is kept; any other result leaves the earlier
            // one in place.
            if (requestCode == 1001 && resultCode == Activity.RESULT_OK)
                result = data;
        }
    }

    @Test
    public void theCardPaymentDialogReturnsOnTheCallbackPageOnly() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Payer p = new Payer();
        a.getSupportFragmentManager().beginTransaction().add(p, "payer").commitNow();
        String page = "https://api.sandbox.veritrans.co.id/v2/token/redirect/T1";
        BrowserDialog d = BrowserDialog.newInstance(p, page, "T1");
        d.show(a.getSupportFragmentManager(), "pay");
        idle();
        WebView web = (WebView) d.getDialog().findViewById(R.id.webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        WebViewClient c = shadowOf(web).getWebViewClient();
        // Neither the payment page nor a bank page closes the dialog.
        c.onPageFinished(web, page);
        c.onPageFinished(web, "https://bank.example/acs/3dsecure?md=1");
        idle();
        assertTrue(d.isAdded());
        // The callback page for token T1 closes the dialog and returns the first page's URL and
        // the token.
        c.onPageFinished(web, "https://api.sandbox.veritrans.co.id/v2/token/callback/T1?status_code=200");
        idle();
        assertFalse(d.isAdded());
        assertEquals(page + " T1", p.result.getStringExtra("url") + " " + p.result.getStringExtra("token"));

        // A second dialog, whose page is not a callback page.
        d = BrowserDialog.newInstance(p, "https://shop.example/other", "T2");
        d.show(a.getSupportFragmentManager(), "pay");
        idle();
        web = (WebView) d.getDialog().findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://shop.example/other");
        idle();
        assertFalse(d.isAdded());
        // It closes, but the kept result still has token T1, so no new accepted result reached the
        // payer.
        assertEquals("T1", p.result.getStringExtra("token"));
    }
}
