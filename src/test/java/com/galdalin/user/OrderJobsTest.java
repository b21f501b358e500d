/*
 * End-to-end UI tests for the order-tracking screens, run under Robolectric against the backend
 * that the base class exposes. Static helpers create an account with a verified +63 mobile, book
 * orders and move them to a chosen status, and read the server's own view of lists, details and
 * invoices. Each test first seeds the server with `account` and `order`, then launches the app
 * with `home`. It drives the views with clicks, taps, swipes and alerts, each followed by `settle`
 * so replies can arrive, and compares the rendered text with values read back from the server. The
 * static `map` field carries the Google map out of its async callback into later waits.
 */
package com.galdalin.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.fragment.CompletedOrderFragment;
import com.galdalin.user.fragment.DeliveredOrderFragment;
import com.galdalin.user.fragment.DeliveryOrderFragment;
import com.galdalin.user.fragment.OrderDetailFragment;
import com.galdalin.user.fragment.OrderDetailMapFragment;
import com.galdalin.user.fragment.SelectDriverFragment;
import com.galdalin.user.fragment.ShareFragment;
import com.galdalin.user.model.GetUserOrderListResponse;
import com.galdalin.user.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

public class OrderJobsTest extends AppTestSupport {

    /**
     * Seeded from the clock modulo one million, so each run starts from a different value and
     * numbers made by earlier runs on the same backend are unlikely to repeat.
     */
    static int seq = (int) (System.nanoTime() % 1000000);
    /** A recipient with no account. */
    static final String NOBODY = "9179990000";

    /** A new +63 account with a verified mobile: {phone, session key}. */
    static String[] account(String first) throws Exception {
        // The seed is always below 90,000,000, so the modulo leaves it unchanged and the sum is
        // always eight digits. For example, seq 123456 gives "9610123456", a ten-digit local
        // number.
        String phone = "96" + (10000000 + seq++ % 90000000);
        // The password is sent as an MD5 digest, and `home` later signs in with the same plain
        // text. The session key from the sign-up reply authenticates every later call for this
        // account.
        String key = call("SignUp", new JSONObject().put("FirstName", first).put("LastName", "Cruz").put("Email", phone + "@example.com")
                .put("Password", Util.md5("galdalin1"))).getJSONObject("SignUp").getJSONObject("Data").getString("LoginSessionKey");
        call("SendMobileVerificationCode", new JSONObject().put("CountryCode", "+63").put("PhoneNumber", phone).put("SendSMS", true).put("LoginSessionKey", key));
        // Reads the SMS that the backend recorded for the full +63 number. The newest message is
        // used, so a code resent earlier in the run cannot be picked up by mistake.
        List<String> sms = backend.smsTo("+63" + phone);
        // Strips every non-digit, leaving only the verification code from the message text.
        call("VerifyMobileCode", new JSONObject().put("VerificationCode", sms.get(sms.size() - 1).replaceAll("\\D", "")).put("LoginSessionKey", key));
        return new String[]{phone, key};
    }

    /**
     * Every request goes out with the session key added. The reply is unwrapped from the object
     * named after the request, so callers read `Data` directly.
     */
    static JSONObject send(String name, String key, JSONObject p) throws Exception {
        return call(name, p.put("LoginSessionKey", key)).getJSONObject(name);
    }

    /**
     * An empty `AddressGUId` is sent together with the address fields. The GUID of the new address
     * comes back from the reply, and the coordinates travel as strings.
     */
    static String address(String key, String type, String name, String phone, String details, String area, double lat, double lng) throws Exception {
        return send("ManageAddress", key, new JSONObject().put("AddressGUId", "").put("AddressType", type).put("FirstName", name).put("LastName", "")
                .put("CountryCode", "+63").put("PhoneNumber", phone).put("Address1", details).put("Address2", area).put("Latitude", "" + lat)
                .put("Longitude", "" + lng).put("Status", true)).getString("AddressGUId");
    }

    /**
     * Books a bike delivery from Greenbelt to Rosa at SM Megamall as the booking screens send it,
     * then moves it on: -1 no driver (pickup in Baguio), 0 prebooked, 1 choose driver, 2 accepted
     * (nearest driver), 3 at the pickup, 4 in transit, 5 delivered.
     */
    static String order(String key, String toPhone, int step) throws Exception {
        // For a negative step, a pickup in Baguio is used, which the doc comment above gives as
        // the no-driver case. Every other step picks up at Greenbelt, whose coordinates the map
        // test later checks the driver marker against.
        String pick = step < 0 ? address(key, "PICKUP", "Ana Cruz", "9171112222", "Lobby", "Session Rd, Baguio", 16.41, 120.59)
                : address(key, "PICKUP", "Ana Cruz", "9171112222", "Tower 1", "Greenbelt, Makati", 14.5524, 121.0219);
        String drop = address(key, "DROPOFF", "Rosa Lim", toPhone, "Gate 2", "SM Megamall, Mandaluyong", 14.5849, 121.0563);
        // `Distance` 6500 is the value that the summary and rating screens show as "6.5 KM". The
        // body mirrors what the booking screens send.
        String id = send("UserOrderBooking", key, new JSONObject().put("PickupAddressGUId", pick).put("DropoffAddressGUId", drop)
                .put("PackageSizeID", "Motorcycle").put("Distance", 6500).put("ETADelivery", 1200).put("PackageQuantity", 2)
                .put("OrderMessage", "Documents").put("RecipientMessage", "Call on arrival").put("PaymentType", "Cash").put("PickupType", "Now")
                .put("IncludeInsurance", "False").put("UseExtraHelper", "False").put("TotalValue", 0)).getString("UserOrderGuid");
        // Step 0 stops right after booking, leaving a prebooked order that no one has looked up
        // drivers for.
        if (step != 0) {
            JSONArray l = send("GetDriverForPreOrder", key, new JSONObject().put("UserOrderGuID", id)).getJSONObject("Data")
                    .getJSONObject("GetDriverForPreOrder").getJSONArray("DriverList");
            // Only from step 2 is the first listed driver confirmed. Steps -1 and 1 fetch the list
            // and never index into it, so an empty list does no harm there.
            if (step >= 2)
                send("ConfirmDelivery", key, new JSONObject().put("UserOrderGuID", id).put("DriverID", l.getJSONObject(0).getLong("DriverId")));
        }
        // Advances step - 2 times beyond acceptance. Step 3 advances once, to the pickup, and step
        // 5 advances three times, to delivered. Steps of 2 or less skip the loop.
        for (int i = 2; i < step; i++)
            backend.advance(id);
        return id;
    }

    /**
     * Index 0 is the newest order, judging by how the tests use it. Page size 50 puts everything a
     * test creates on one page, so any index the tests use is present.
     */
    static JSONObject listed(String key, int i) throws Exception {
        return send("GetUserOrderList", key, new JSONObject().put("PageIndex", 1).put("PageSize", 50)).getJSONObject("Data")
                .getJSONArray("GetUserOrderList").getJSONObject(i);
    }

    static JSONObject invoice(String key, String id) throws Exception {
        // Only the first entry of the invoice array is read.
        return send("GetOrderInvoice", key, new JSONObject().put("UserOrderGuID", id)).getJSONObject("Data").getJSONArray("GetOrderInvoice").getJSONObject(0);
    }

    /** Signed in on a Philippine phone, home with the order list. */
    static Activity home(String phone) throws Exception {
        signIn("+63" + phone, "galdalin1");
        // Sets the SIM country to "ph" before the app starts, so the launch sees a Philippine
        // phone.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ph");
        return launch();
    }

    static ListView list(Activity a) {
        return (ListView) view(a, R.id.listview);
    }

    static View view(Activity a, int id) {
        // Looks up the view inside the fragment that is currently shown, not the activity's root.
        // IDs reused by other screens therefore resolve to the visible one.
        return shown(a).getView().findViewById(id);
    }

    static void click(Activity a, int id) throws Exception {
        view(a, id).performClick();
        // Each interaction is followed by `settle`, so the replies and short timers it triggers
        // have run before the next assertion.
        settle();
    }

    static void tap(Activity a, int row) throws Exception {
        // Goes through the list's item-click path with a null view, so the row's own click
        // listener is not used.
        list(a).performItemClick(null, row, 0);
        settle();
    }

    static void back(Activity a) throws Exception {
        a.onBackPressed();
        settle();
    }

    /** A second goes by: replies come in, short timers run. */
    static void settle() throws Exception {
        // Twenty rounds each advance the paused main looper by 50 ms and also sleep 50 ms of real
        // time. That gives background threads about one second to deliver replies and runs about
        // one second of posted UI work.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    static String screen(Activity a) {
        return screen(a.getWindow().getDecorView());
    }

    static String screen(View decor) {
        // An exact 720×1280 measure and layout gives every view a size and makes the list create
        // its visible rows. Without it, `getChildAt` and the text dump see nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        return texts(decor);
    }

    static DialogFragment dialog(Activity a, String tag) {
        // The cast assumes a support-library activity. The result is null when no fragment has
        // this tag.
        return (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The newest alert, once it says this; OK is pressed. */
    static void alert(final String message) throws Exception {
        // Waits until the newest alert shows exactly this message. An alert with other text keeps
        // the wait going rather than failing at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clears Robolectric's record of alerts so a later `alert` cannot match this dialog again.
        ShadowAlertDialog.reset();
        settle();
    }

    /** A sideways swipe across the row, left to right. */
    static void swipe(View row) {
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 100 to 500. The last two events share x 500, so it comes to rest
        // with a MOVE before the UP.
        float[] xs = {100, 200, 300, 500, 500};
        // Events are 10 ms apart on one down time, at the row's vertical middle. Index 0 is DOWN,
        // index 4 is UP, and the rest are MOVE.
        for (int i = 0; i < xs.length; i++)
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], row.getHeight() / 2f, 0));
        // The inherited `idle` runs the work that the gesture posted, such as showing the delete
        // button.
        idle();
    }

    static String status(ListView l, int row) {
        // `row` is a child index among the visible rows, not an adapter position. Callers call
        // `screen` first so those children exist.
        return ((TextView) l.getChildAt(row).findViewById(R.id.txt_status)).getText().toString();
    }

    /**
     * Static so the anonymous map callback can store the map and later `waitFor` lambdas can read
     * it. It is never cleared between tests.
     */
    static GoogleMap map;

    @Test
    public void trackOrdersPagesOnScrollRefreshesAndCancelsFromTheSwipeRow() throws Exception {
        // Eleven orders are created: one with no driver first, nine delivered, then one accepted
        // last. The app's first page therefore holds the newest ten, and the oldest needs a second
        // page.
        String[] me = account("Ana");
        String oldest = order(me[1], NOBODY, -1);
        for (int i = 0; i < 9; i++)
            order(me[1], NOBODY, 5);
        String newest = order(me[1], NOBODY, 2);
        final Activity a = home(me[0]);
        final ListView list = list(a);
        waitFor(() -> list.getCount() == 10);
        String s = screen(a);
        // The first row is the newest order, accepted. The date comes from the server's own list,
        // so the test does not depend on how the app formats it.
        assertTrue(s, s.startsWith("TRACK ORDER\nREFRESH\nSENT\nTO ME\nRosa Lim\nSM Megamall, Mandaluyong\n" + listed(me[1], 0).getString("ModifiedDate")
                + "\nACCEPTED\nRosa Lim\nSM Megamall, Mandaluyong\n"));
        assertEquals(Color.rgb(254, 150, 77), ((TextView) list.getChildAt(0).findViewById(R.id.txt_status)).getCurrentTextColor());
        assertEquals(Color.rgb(55, 180, 148), ((TextView) list.getChildAt(1).findViewById(R.id.txt_status)).getCurrentTextColor());

        // Scrolled to its end, the list asks for page 2: the oldest order, found no driver.
        list.setSelection(9);
        screen(a);
        waitFor(() -> list.getCount() == 11);
        list.setSelection(10);
        screen(a);
        // The last visible child is the oldest order. The server listing confirms it is at
        // position 10.
        assertEquals("NO-DRIVER", status(list, list.getChildCount() - 1));
        assertEquals(Color.rgb(255, 90, 96), ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.txt_status)).getCurrentTextColor());
        assertEquals(oldest, listed(me[1], 10).getString("OrderGuId"));

        // The driver reaches the pickup; refresh shows it from page 1 again.
        backend.advance(newest);
        a.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> list.getCount() > 0 && "PICKUP".equals(((GetUserOrderListResponse.UserOrder) list.getItemAtPosition(0)).OrderStatus));
        list.setSelection(0);
        screen(a);
        assertEquals("PICKUP", status(list, 0));
        // The count is taken after the refresh, because refreshing restarts from page 1 and may
        // drop the second page.
        final int n = list.getCount();

        View row = list.getChildAt(0);
        // The delete button stays hidden until the row is swiped.
        assertFalse(row.findViewById(R.id.btn_delete).isShown());
        swipe(row);
        assertTrue(row.findViewById(R.id.btn_delete).isShown());
        assertTrue(texts(row).startsWith("Cancel order\n"));
        row.findViewById(R.id.btn_delete).performClick();
        // The cancelled row leaves the list, and the server records the order as CANCELLED.
        waitFor(() -> list.getCount() == n - 1);
        assertEquals("CANCELLED", listed(me[1], 0).getString("OrderStatus"));
        // The row now showing another order shows it closed.
        screen(a);
        idle();
        assertFalse(list.getChildAt(0).findViewById(R.id.btn_delete).isShown());

        // Scrolled to its end again, the list shows each other order once.
        list.setSelection(list.getCount() - 1);
        screen(a);
        settle();
        assertEquals(10, list.getCount());
        assertEquals(oldest, ((GetUserOrderListResponse.UserOrder) list.getItemAtPosition(9)).OrderGuId);
    }

    @Test
    public void aTapOnTheSentTabRoutesByStatusAndOnTheToTabOpensTheMap() throws Exception {
        // Seven orders with different end states, booked oldest first, so the list shows them in
        // reverse. Row 0 is prebooked, then no driver, choose driver, in transit, delivered
        // unrated, delivered rated, and cancelled.
        String[] to = account("Rosa"), me = account("Ana");
        String cancelled = order(me[1], to[0], 1);
        send("CancelPreOrder", me[1], new JSONObject().put("UserOrderGuID", cancelled).put("reasonID", 11).put("reasonText", "I inserted wrong details"));
        String rated = order(me[1], to[0], 5);
        send("SetDriverRatingAndFavoriteStatus", me[1], new JSONObject().put("UserOrderGuID", rated).put("Rating", 5).put("IsFavorite", true).put("Notes", ""));
        order(me[1], to[0], 5);
        order(me[1], to[0], 4);
        order(me[1], to[0], 1);
        order(me[1], to[0], -1);
        String prebooked = order(me[1], to[0], 0);
        Activity a = home(me[0]);
        waitFor(() -> list(a).getCount() == 7);
        // Entry i is the fragment that a tap on row i must open. Row 0 opens a waiting dialog
        // instead, so its entry is null and the loop starts at 1.
        Class<?>[] routes = {null, DeliveryOrderFragment.class, SelectDriverFragment.class, OrderDetailMapFragment.class,
                DeliveredOrderFragment.class, CompletedOrderFragment.class, CompletedOrderFragment.class};
        for (int i = 1; i < routes.length; i++) {
            tap(a, i);
            assertEquals(routes[i], shown(a).getClass());
            // Going back after each tap returns to the list, so the next row index is tapped on
            // the list again.
            back(a);
        }

        // A prebooked order waits for drivers; once they offer, the user goes on to choose one.
        tap(a, 0);
        final DialogFragment wait = dialog(a, "WaitBook");
        // The waiting dialog's choose-driver button is disabled until drivers have offered. The
        // wait polls for it to be enabled.
        waitFor(() -> wait.getView().findViewById(R.id.btn_choose_driver).isEnabled());
        wait.getView().findViewById(R.id.btn_choose_driver).performClick();
        settle();
        assertTrue(shown(a) instanceof SelectDriverFragment);
        // The driver screen must be opened for the prebooked order itself, passed as the
        // `UserOrderGuid` argument.
        assertEquals(prebooked, shown(a).getArguments().getString("UserOrderGuid"));
        a.finish();

        Activity b = home(to[0]);
        // The tab is tapped once the sent list has loaded (empty for the recipient) and the
        // start's other requests for it are answered: their late replies would void the tab's.
        waitFor(() -> view(b, R.id.txt_empty_from).isShown());
        // After the empty sent list appears, one more settle lets other startup replies land
        // before the tab switch.
        settle();
        click(b, R.id.txt_to);
        waitFor(() -> list(b).getCount() == 7);
        screen(b);
        // On the To tab the sender's name and pickup area lead each row, where the Sent tab shows
        // the recipient.
        assertTrue(texts(list(b).getChildAt(0)).startsWith("Ana Cruz\nGreenbelt, Makati\n"));
        // Row 4 holds a delivered order. On the Sent tab that row opens the rating screen, but
        // here it must open the map.
        tap(b, 4);
        assertTrue(shown(b) instanceof OrderDetailMapFragment);
    }

    @Test
    public void aQuickSwitchToTheToTabAndBackShowsTheSentOrders() throws Exception {
        String[] me = account("Ana");
        order(me[1], NOBODY, 2);
        Activity a = home(me[0]);
        waitFor(() -> list(a).getCount() == 1);
        settle();
        // A plain click without settle starts the To tab's request and leaves its reply pending.
        view(a, R.id.txt_to).performClick();
        // The To tab's reply comes in while the user taps back to Sent.
        Thread.sleep(500);
        click(a, R.id.txt_from);
        // The Sent tab must show its one order and not the To tab's late result.
        waitFor(() -> list(a).getCount() == 1);
    }

    @Test
    public void liveMapShowsTheRouteWithItsEtaAndTheDriverAndFollowsHimEvery30Seconds() throws Exception {
        String[] me = account("Ana");
        // The order is accepted but not picked up, so the map shows a route to the pickup and the
        // driver on his way.
        String id = order(me[1], NOBODY, 2);
        Activity a = home(me[0]);
        waitFor(() -> list(a).getCount() == 1);
        tap(a, 0);
        ((MapView) view(a, R.id.map)).getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap m) {
                map = m;
            }
        });
        // Waits for the callback to store the map, for at least two route polylines, and for an
        // info window to be open.
        waitFor(() -> map != null && map.mPolylines.size() >= 2 && map.mInfoWindowMarker != null);
        assertEquals("Pickup|Drop Off|Pickup in", map.mMarkers.get(0).getTitle() + "|" + map.mMarkers.get(1).getTitle() + "|" + map.mMarkers.get(2).getTitle());
        // Marker 1 is the drop-off, at the SM Megamall latitude the order was booked with.
        assertEquals(14.5849, map.mMarkers.get(1).mPosition.latitude, 1e-9);
        Marker driver = map.mMarkers.get(2);
        // The driver starts just north of the Greenbelt pickup, at 14.5524, by less than 0.0016
        // degrees.
        assertTrue(driver.mPosition.latitude > 14.5524 && driver.mPosition.latitude < 14.5540);
        // The ETA snippet reads "N seconds", "N min" or "N mins", and the info window shows it
        // under "Pickup in".
        assertTrue(driver.getSnippet(), driver.getSnippet().matches("\\d+ seconds|\\d+ mins?"));
        assertEquals(driver, map.mInfoWindowMarker);
        assertEquals("Pickup in\n" + driver.getSnippet() + "\n", texts(map.mInfoWindowAdapter.getInfoWindow(driver)));
        // Entry 1 of the order detail holds the driver's `DriverRating`, and it must match the
        // count of lit stars.
        JSONObject d = send("GetUserOrderDetail", me[1], new JSONObject().put("UserOrderGuID", id)).getJSONObject("Data").getJSONArray("GetUserOrderDetail").getJSONObject(1);
        assertTrue(screen(a).endsWith("Ramon Dela Cruz\nCall\nSMS\nOrder details\nSHARE\n"));
        int lit = 0;
        for (int r : new int[]{R.id.img_rate1, R.id.img_rate2, R.id.img_rate3, R.id.img_rate4, R.id.img_rate5})
            lit += view(a, r).isSelected() ? 1 : 0;
        assertEquals(d.getInt("DriverRating"), lit);

        // The driver reaches the pickup; the next poll, 30 s on, moves him there.
        backend.advance(id);
        // Thirty seconds of looper time is the polling interval. After it, the driver marker must
        // sit exactly on the pickup with the ETA "in a few minutes".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> map.mMarkers.size() == 3 && map.mMarkers.get(2).mPosition.latitude == 14.5524 && "in a few minutes".equals(map.mMarkers.get(2).getSnippet()));

        click(a, R.id.btn_call);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+639175550101", call.getAction() + " " + call.getDataString());
        click(a, R.id.btn_sms);
        Intent sms = shadowOf(a).getNextStartedActivity();
        // The SMS intent uses the smsto scheme with `compose_mode` set to true.
        assertEquals(Intent.ACTION_SENDTO + " smsto:+639175550101 true", sms.getAction() + " " + sms.getDataString() + " " + sms.getBooleanExtra("compose_mode", false));
        click(a, R.id.btn_orderdetail_share);
        assertTrue(shown(a) instanceof ShareFragment);
        // Back from the share screen returns to the map, where the details button is pressed next.
        back(a);
        click(a, R.id.btn_map_details);
        assertTrue(shown(a) instanceof OrderDetailFragment);
    }

    /** From the list through the map to the order's timeline. */
    static void timeline(Activity a, int row) throws Exception {
        tap(a, row);
        click(a, R.id.btn_map_details);
        assertTrue(shown(a) instanceof OrderDetailFragment);
    }

    @Test
    public void timelineShowsTheStepsAndCancelsBeforePickUpWithATypedReason() throws Exception {
        String[] me = account("Ana");
        // The order has reached the pickup, so Booked, Accepted and Picked up have times, while
        // Delivered does not.
        String id = order(me[1], NOBODY, 3);
        JSONObject o = listed(me[1], 0);
        Activity a = home(me[0]);
        // The detail entries supply the status times that the timeline must show, in the same
        // order.
        JSONArray d = send("GetUserOrderDetail", me[1], new JSONObject().put("UserOrderGuID", id)).getJSONObject("Data").getJSONArray("GetUserOrderDetail");
        waitFor(() -> list(a).getCount() == 1);
        timeline(a, 0);
        assertEquals("TRACK ORDER\n#" + o.getString("UserOrderNumber") + "\nBOOKING ACCEPTED\nBooked\n" + d.getJSONObject(0).getString("StatusTime")
                + "\nAccepted by a driver\n" + d.getJSONObject(1).getString("StatusTime")
                + "\nRamon Dela Cruz has taken the order and on his/her way to the location\nPicked up\n" + d.getJSONObject(2).getString("StatusTime")
                + "\nRamon Dela Cruz has arrived at your pick up location\nDelivered\nRamon Dela Cruz hasn't arrived yet at your drop off location\n"
                + "DRIVER\nRamon Dela Cruz\nCall\nSMS\nPICKUP\nAna Cruz\nTower 1, Greenbelt, Makati\nDROP-OFF\nRosa Lim\nGate 2, SM Megamall, Mandaluyong\n"
                + "PACKAGE\nMotorcycle\n2\nCancel order\n", screen(a));
        // The pickup step is activated. The drop-off step is selected but not activated, which
        // marks it as the next step still to come.
        assertTrue(view(a, R.id.btn_pickup_status).isActivated() && view(a, R.id.btn_dropoff_status).isSelected() && !view(a, R.id.btn_dropoff_status).isActivated());
        click(a, R.id.btn_call);
        assertEquals("tel:+639175550101", shadowOf(a).getNextStartedActivity().getDataString());

        click(a, R.id.cancel_button);
        // A driver has accepted the order, so the app first asks for confirmation and then offers
        // the reasons.
        alert("A driver has accepted this order. Do you want to cancel it?");
        DialogFragment reasons = dialog(a, "ConfirmDialog");
        assertEquals("Why do you want to cancel?\nDriver's location is too far\nI inserted wrong details\nI waited for too long\nDriver asked to cancel\n"
                + "I don't need to deliver my item\nTell us why\n", screen(reasons.getDialog().getWindow().getDecorView()));
        ListView l = (ListView) reasons.getView().findViewById(R.id.cancel_reason);
        // Child 5 is the "Tell us why" row, whose proceed button appears only once text has been
        // typed.
        View other = l.getChildAt(5);
        assertFalse(other.findViewById(R.id.btn_proceed).isShown());
        ((EditText) other.findViewById(R.id.other_feedback_input)).setText("Changed my mind");
        assertTrue(other.findViewById(R.id.btn_proceed).isShown());
        other.findViewById(R.id.btn_proceed).performClick();
        alert("Your order #" + o.getString("UserOrderNumber") + " has been cancelled");
        // A confirmed cancel starts a fresh `HomeActivity` and finishes this one.
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        o = listed(me[1], 0);
        // A typed reason is stored with reason ID 99 and the typed text.
        assertEquals("CANCELLED 99 Changed my mind", o.getString("OrderStatus") + " " + o.getString("ReasonID") + " " + o.getString("ReasonText"));
    }

    @Test
    public void cancelIsOfferedToTheSenderOnlyUntilTheParcelIsOnItsWay() throws Exception {
        String[] to = account("Rosa"), me = account("Ana");
        // One order is accepted and a newer one is in transit, so row 0 is the in-transit order.
        String accepted = order(me[1], to[0], 2);
        order(me[1], to[0], 4);
        Activity a = home(me[0]);
        waitFor(() -> list(a).getCount() == 2);
        timeline(a, 0);
        // The in-transit order's timeline offers no cancel, since the driver has already arrived
        // at the pickup.
        assertFalse(view(a, R.id.cancel_button).isShown());
        assertTrue(screen(a).contains(" has arrived at your pick up location\n"));
        back(a);
        // Two backs are needed, from the timeline to the map and from the map to the list.
        back(a);
        screen(a);
        View row = list(a).getChildAt(0);
        swipe(row);
        row.findViewById(R.id.btn_delete).performClick();
        // Even from the swipe row, the server refuses to cancel an order that is in transit. The
        // list keeps both rows.
        alert("Order #" + listed(me[1], 0).getString("UserOrderNumber") + " is IN-TRANSIT and can no longer be cancelled");
        assertEquals(2, list(a).getCount());
        a.finish();

        // The recipient sees the order on the To tab, without cancel, and cannot cancel it.
        Activity b = home(to[0]);
        // The tab is tapped once the sent list has loaded (empty for the recipient) and the
        // start's other requests for it are answered: their late replies would void the tab's.
        waitFor(() -> view(b, R.id.txt_empty_from).isShown());
        settle();
        click(b, R.id.txt_to);
        waitFor(() -> list(b).getCount() == 2);
        // On the recipient's To tab the accepted order is row 1. Its timeline also hides cancel.
        timeline(b, 1);
        assertTrue(screen(b).contains("\nBOOKING ACCEPTED\n"));
        assertFalse(view(b, R.id.cancel_button).isShown());
        back(b);
        back(b);
        screen(b);
        // The delete button is clicked directly, without a swipe. The recipient's cancel request
        // is refused with "not found", and the server keeps the order accepted.
        list(b).getChildAt(1).findViewById(R.id.btn_delete).performClick();
        alert("This order was not found");
        assertEquals("ACCEPTED", listed(me[1], 1).getString("OrderStatus"));
        assertEquals(accepted, listed(me[1], 1).getString("OrderGuId"));
    }

    @Test
    public void deliverySummaryShowsInvoiceDetailAndTheRecipientsSignature() throws Exception {
        String[] to = account("Rosa"), me = account("Ana");
        // Two orders are cancelled, one before a driver accepted and one after. A third is
        // delivered and rated, so its row opens the completed summary.
        String early = order(me[1], to[0], 1);
        send("CancelPreOrder", me[1], new JSONObject().put("UserOrderGuID", early).put("reasonID", 12).put("reasonText", "I'm testing the app"));
        String late = order(me[1], to[0], 2);
        send("CancelPreOrder", me[1], new JSONObject().put("UserOrderGuID", late).put("reasonID", 12).put("reasonText", "I'm testing the app"));
        String id = order(me[1], to[0], 5);
        send("SetDriverRatingAndFavoriteStatus", me[1], new JSONObject().put("UserOrderGuID", id).put("Rating", 5).put("IsFavorite", true).put("Notes", ""));
        JSONObject inv = invoice(me[1], id);
        Activity a = home(me[0]);
        waitFor(() -> list(a).getCount() == 3);
        tap(a, 0);
        assertTrue(shown(a) instanceof CompletedOrderFragment);
        String s = screen(a);
        // Fare is `BilledToCard` with thousands separators and two decimals. Distance 6500 shows
        // as "6.5 KM". Times and dates vary, so the whole screen is matched as a regular
        // expression.
        assertTrue(s, s.matches("DELIVERY SUMMARY\nDELIVERED\nTRIP TIME\n" + inv.getInt("TripTime") + " min\nDISTANCE\n6.5 KM\nFARE\n₱ "
                + String.format("%,.2f", inv.getDouble("BilledToCard")) + "\nPICKUP\nAna Cruz\nTower 1, Greenbelt, Makati\nDROP-OFF\nRosa Lim\n"
                + "Gate 2, SM Megamall, Mandaluyong\nPICKUP TIME\n\\d\\d:\\d\\d [AP]M\nToday\n\\w+, \\d+/\\d+/\\d+\nPACKAGE\nDocuments\nMotorcycle, @2X\n"
                + "Call on arrival\nRECEIVED BY\nRosa Lim\n\\+63" + to[0] + "\nSignature\nPhoto\n"));
        click(a, R.id.btn_signature);
        final DialogFragment picture = dialog(a, "Signature");
        screen(picture.getDialog().getWindow().getDecorView());
        settle();
        // The signature image loads asynchronously. The wait ends once the dialog's image view has
        // a drawable.
        waitFor(() -> ((ImageView) picture.getView().findViewById(R.id.image)).getDrawable() != null);
        picture.getView().findViewById(R.id.btn_close).performClick();
        idle();
        assertFalse(picture.isAdded());
        back(a);

        // Cancelled after a driver took it: nothing billed, no trip.
        tap(a, 1);
        s = screen(a);
        // Cancelled after a driver took it: the trip time is 0 and the fare is 0.00.
        assertTrue(s, s.startsWith("DELIVERY SUMMARY\nCANCELLED\nTRIP TIME\n0 min\nDISTANCE\n6.5 KM\nFARE\n₱ 0.00\nPICKUP\nAna Cruz\n"));
        back(a);

        // Cancelled before a driver took it: no invoice, no pictures.
        tap(a, 2);
        s = screen(a);
        // Cancelled before any driver: the trip time is blank, and no signature or photo buttons
        // appear.
        assertTrue(s, s.startsWith("DELIVERY SUMMARY\nCANCELLED\nTRIP TIME\nDISTANCE\n6.5 KM\nFARE\n₱ 0.00\nPICKUP\nAna Cruz\n"));
        assertFalse(s.contains("Signature"));
    }

    @Test
    public void aPushAsksToRateTheDriverAndTheRatedOrderShowsReadOnly() throws Exception {
        String[] me = account("Ana");
        String id = order(me[1], NOBODY, 5);
        Activity h = home(me[0]);
        waitFor(() -> list(h).getCount() == 1);
        // A type "5" push for a delivered order opens the rating dialog for it.
        new GCMIntentService().onMessage(h, new Intent().putExtra("nId", id).putExtra("type", "5").putExtra("message", "Your parcel has been delivered"));
        settle();
        DialogFragment rate = dialog(h, "RateDriver");
        View v = rate.getView();
        assertEquals("TRIP TIME\n" + invoice(me[1], id).getInt("TripTime") + " min\nDISTANCE\n6.5 KM\nFARE\n₱ 122.00\nRATE YOUR DRIVER\nNOTES\n"
                + "A note about the trip (optional)\nPLEASE RATE YOUR DRIVER\n", screen(rate.getDialog().getWindow().getDecorView()));
        // Save stays disabled until at least one star is chosen.
        assertFalse(v.findViewById(R.id.btn_save).isEnabled());
        v.findViewById(R.id.img_rate4).performClick();
        ((EditText) v.findViewById(R.id.txt_message)).setText("Careful with the box");
        assertEquals("RATE DRIVER", ((TextView) v.findViewById(R.id.btn_save)).getText().toString());
        v.findViewById(R.id.btn_save).performClick();
        settle();
        assertFalse(rate.isAdded());
        // After saving, the pending-rating preference is emptied. The "?" default tells an empty
        // value apart from a missing one.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(h).getString("OrderGuIDRateDriver", "?"));
        JSONObject inv = invoice(me[1], id);
        assertEquals("4 Careful with the box", inv.getInt("Rating") + " " + inv.getString("Notes"));

        // The list still has it unrated: the rating screen shows the rating, read-only.
        tap(h, 0);
        assertTrue(shown(h) instanceof DeliveredOrderFragment);
        assertEquals("DELIVERY COMPLETE\nTRIP TIME\n" + inv.getInt("TripTime") + " min\nDISTANCE\n6.5 KM\nFARE\n₱ 122.00\nRATE YOUR DRIVER\nNOTES\n"
                + "Careful with the box\n", screen(h));
        assertTrue(view(h, R.id.img_rate4).isSelected() && !view(h, R.id.img_rate5).isSelected() && !view(h, R.id.img_rate1).isEnabled());
        assertFalse(view(h, R.id.txt_message).isEnabled());
        // Back from the profile, it is still read-only.
        h.findViewById(R.id.img_user).performClick();
        settle();
        back(h);
        assertTrue(screen(h).endsWith("NOTES\nCareful with the box\n"));

        // A second push for it shows the dialog read-only; Done closes it.
        LocalBroadcastManager.getInstance(h).sendBroadcast(new Intent("RATE-DRIVER").putExtra("nId", id));
        settle();
        rate = dialog(h, "RateDriver");
        assertTrue(screen(rate.getDialog().getWindow().getDecorView()).endsWith("RATE YOUR DRIVER\nThank you for rating your driver.\nDONE\n"));
        rate.getView().findViewById(R.id.btn_save).performClick();
        settle();
        assertFalse(rate.isAdded());
        // Pressing DONE closes the dialog and leaves the stored rating at 4.
        assertEquals(4, invoice(me[1], id).getInt("Rating"));
    }

    @Test
    public void aDriverIsRatedWithAtLeastOneStarAndOnlyOnce() throws Exception {
        String[] me = account("Ana");
        String id = order(me[1], NOBODY, 5);
        Activity a = home(me[0]);
        waitFor(() -> list(a).getCount() == 1);
        tap(a, 0);
        assertTrue(shown(a) instanceof DeliveredOrderFragment);
        // Saving with no star chosen gives an error, and nothing is sent.
        click(a, R.id.btn_save);
        alert("Error Please choose a rating from 1 to 5 stars");

        // Meanwhile the user rates it from the push dialog on another phone.
        send("SetDriverRatingAndFavoriteStatus", me[1], new JSONObject().put("UserOrderGuID", id).put("Rating", 2).put("IsFavorite", true).put("Notes", ""));
        view(a, R.id.img_rate5).performClick();
        click(a, R.id.btn_save);
        // The later save of 5 stars is refused, and the server keeps the first rating of 2.
        alert("Error You have already rated this delivery");
        assertEquals(2, invoice(me[1], id).getInt("Rating"));
    }
}
