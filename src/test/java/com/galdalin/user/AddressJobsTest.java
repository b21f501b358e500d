/*
 * Drives the address screens end to end under Robolectric against the backend that AppTestSupport
 * starts. Each test makes a fresh verified account with newUser, seeds addresses by calling the
 * backend directly with save, then steers the manage, search, map and details fragments, checking
 * both the rendered text and the backend's stored list through saved. The helpers share the
 * session token held in the app's store, so they only work after newUser has signed in. view,
 * click and type act on whichever fragment currently fills the main container. screen forces
 * layout before rows are read, and idle, later or waitFor move the main looper so posted work and
 * replies get delivered.
 */
package com.galdalin.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalin.user.database.DbManager;
import com.galdalin.user.fragment.AddressSearchFragment;
import com.galdalin.user.fragment.AddressSelectFragment;
import com.galdalin.user.fragment.BookNowFragment;
import com.galdalin.user.fragment.ManageAddressFragment;
import com.galdalin.user.fragment.SearchMapFragment;
import com.galdalin.user.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The backend is shared by every test in the process, so each test signs up its own user to keep
 * other tests' addresses out of its lists.
 */
public class AddressJobsTest extends AppTestSupport {

    /**
     * Seeded from the clock so that repeated runs against the same backend start from different
     * phone numbers; newUser advances it once per account.
     */
    static int seq = (int) (System.nanoTime() % 1000000);

    /** A new +63 account with a verified mobile, signed in behind the PIN check. */
    static void newUser() throws Exception {
        // seq++ % 90000000 is taken first and then 10000000 is added, so the suffix is always
        // eight digits (10000000..99999999) and the number always has ten digits. For example, seq
        // 123456 gives 10123456 and the phone 9510123456.
        String phone = "95" + (10000000 + seq++ % 90000000);
        // The password goes through Util.md5 just as signIn in AppTestSupport sends it, so the
        // later sign-in matches. Only the session key from the sign-up reply is kept, for the
        // verification calls.
        String key = call("SignUp", new JSONObject().put("FirstName", "Ana").put("LastName", "Cruz").put("Email", phone + "@example.com")
                .put("Password", Util.md5("galdalin1"))).getJSONObject("SignUp").getJSONObject("Data").getString("LoginSessionKey");
        call("SendMobileVerificationCode", new JSONObject().put("CountryCode", "+63").put("PhoneNumber", phone).put("SendSMS", true).put("LoginSessionKey", key));
        List<String> sms = backend.smsTo("+63" + phone);
        // The latest SMS to the number is taken and every non-digit is stripped, leaving only the
        // code the backend sent.
        call("VerifyMobileCode", new JSONObject().put("VerificationCode", sms.get(sms.size() - 1).replaceAll("\\D", "")).put("LoginSessionKey", key));
        // Signing in stores the token, the user and the PIN flag in the app's store, so the
        // activities launched next start already signed in.
        signIn("+63" + phone, "galdalin1");
    }

    /**
     * This is the token that signIn stored. save and saved act as whoever holds it, and a test can
     * replace it with store to end the session.
     */
    static String key() {
        return DbManager.getInstance().getDbKeyValue("token");
    }

    /** Saves an address at Greenbelt (Makati) for the signed-in user; returns its id. */
    static String save(String type, String name, String details) throws Exception {
        // An empty AddressGUId asks for a new address. The returned id comes from the reply's
        // ManageAddress object. The coordinates used here are the same for every saved address.
        return call("ManageAddress", new JSONObject().put("AddressGUId", "").put("AddressType", type).put("FirstName", name)
                .put("LastName", "").put("CountryCode", "+63").put("PhoneNumber", "9181234567").put("Address1", details)
                .put("Address2", "Greenbelt, Makati").put("State", "Metro Manila").put("Country", "Philippines").put("Latitude", "14.5524").put("Longitude", "121.0219").put("Status", true)
                .put("LoginSessionKey", key())).getJSONObject("ManageAddress").getString("AddressGUId");
    }

    /**
     * PageSize 50 returns every address in one reply, unlike the app's list, which the first test
     * shows filling ten rows before it loads the eleventh.
     */
    static JSONArray saved(String type) throws Exception {
        return call("GetUserAddressList", new JSONObject().put("PageIndex", "1").put("PageSize", "50").put("AddressType", type)
                .put("FilterKey", "myaddress").put("LoginSessionKey", key())).getJSONObject("UserAddressList").getJSONObject("Data")
                .getJSONArray("GetUserAddressList");
    }

    /** A phone with a Philippine SIM whose GPS knows where it is. */
    static void device(double lat, double lng) {
        // The SIM country is set to ph; the Book Now menu row is only used on a Philippine phone.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ph");
        locate(lat, lng);
        // The location held in Util is set to null after the GPS fix is placed. The search test
        // later waits until Util.getMyLocation() is non-null before opening the pickup search.
        Util.setMyLocation(null);
    }

    /** Home, then a row of the side menu (1: Book Now on a Philippine phone, -1: Settings). */
    static Activity home(int row) {
        // A negative row counts from the end of the menu. With n rows, -1 becomes n - 1, which is
        // the last row.
        Activity a = launch();
        ListView menu = (ListView) a.findViewById(R.id.left_drawer);
        menu.performItemClick(null, row < 0 ? menu.getCount() + row : row, 0);
        idle();
        return a;
    }

    static Activity manage() {
        Activity a = home(-1);
        click(a, R.id.linear_manage_address);
        return a;
    }

    /**
     * The id is resolved inside the fragment now shown at R.id.linear_main, so the same id can
     * reach a different view after navigation.
     */
    static View view(Activity a, int id) {
        return shown(a).getView().findViewById(id);
    }

    static void click(Activity a, int id) {
        view(a, id).performClick();
        idle();
    }

    /**
     * No idle follows, so any delayed search the text change schedules runs only when later or
     * waitFor moves the looper.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    /**
     * This advances the main looper's clock. The search test shows that a search has not started
     * 300 ms after the last keystroke but has run by 600 ms, so a second keystroke within that
     * time pushes the search back.
     */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String screen(Activity a) {
        View decor = a.getWindow().getDecorView();
        // The decor view is measured and laid out at a fixed 720x1280 so that list views create
        // their child rows and isShown and texts reflect a real layout. Some calls to screen exist
        // only for this side effect.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        return texts(decor);
    }

    static ViewGroup rows(Activity a, int section) {
        // Result rows live in the R.id.linear child of a section view.
        return (ViewGroup) view(a, section).findViewById(R.id.linear);
    }

    static String alert() {
        // This throws if no dialog has been shown yet, which is why the refusal test checks
        // getLatestAlertDialog for null first.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void touch(View v, float... xs) {
        long t = SystemClock.uptimeMillis();
        // Every point is at the view's vertical middle and 10 ms after the previous one.
        float y = v.getHeight() / 2f;
        // The first x is sent as DOWN, the last as UP and the ones between as MOVE. touch(row,
        // 100, 100) is a tap in place. touch(row, 100, 200, 300, 500, 500) sends DOWN at 100,
        // MOVEs to 200, 300 and 500, then UP at 500: a 400 px swipe to the right. A single x sends
        // only DOWN.
        for (int i = 0; i < xs.length; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], y, 0));
        idle();
    }

    /** The phone's contacts: one person with one number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "data1", "display_name"});
            // A row comes back only for a URI ending in 7, the one the picked-contact result
            // carries. Any other URI gets an empty cursor with the same columns.
            if (uri.getLastPathSegment().equals("7"))
                c.addRow(new Object[]{7, "+63 918-123-4567", "Jose Reyes"});
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void manageAddressesByTabPagesSwipeDeleteCallAndSms() throws Exception {
        newUser();
        // One pickup address and eleven drop-off addresses are saved; the drop-offs are named with
        // 'A' + i, from Friend A to Friend K.
        save("PICKUP", "Ana Cruz", "Tower 1");
        for (int i = 0; i < 11; i++)
            save("DROPOFF", "Friend " + (char) ('A' + i), "Gate " + i);
        final Activity a = manage();
        final ListView list = (ListView) view(a, R.id.listview);
        waitFor(() -> list.getCount() == 1);
        // The phone number is shown as country code and number joined by a dash.
        assertTrue(screen(a).contains("MANAGE ADDRESS\nPICKUP\nDROP-OFF\nAna Cruz\nTower 1, Greenbelt, Makati, Metro Manila, Philippines\n+63-9181234567\n"));

        click(a, R.id.txt_dropoff);
        // Only the first ten drop-offs are loaded at first, even though the backend holds eleven,
        // as the next line checks.
        waitFor(() -> list.getCount() == 10);
        assertEquals(11, saved("DropOff").length());
        screen(a);
        // Selecting the last loaded row after a layout makes the list fetch the next page, which
        // brings the count to eleven.
        list.setSelection(9);
        screen(a);
        waitFor(() -> list.getCount() == 11);

        list.setSelection(0);
        screen(a);
        // The row at the top after scrolling back is the one whose delete removes Friend K, the
        // last address saved.
        View row = list.getChildAt(0);
        assertFalse(row.findViewById(R.id.btn_delete).isShown());
        // The swipe reveals the row's hidden buttons.
        touch(row, 100, 200, 300, 500, 500);
        assertTrue(row.findViewById(R.id.btn_delete).isShown());
        row.findViewById(R.id.btn_call).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // For dialling, the dash from the displayed number is dropped and the country code is
        // joined to the number.
        assertEquals("tel:+639181234567", call.getDataString());
        row.findViewById(R.id.btn_sms).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:+639181234567", sms.getDataString());
        assertTrue(sms.getBooleanExtra("compose_mode", false));

        row.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> list.getCount() == 10);
        assertFalse(screen(a).contains("Friend K"));
        assertEquals(10, saved("DropOff").length());
        assertFalse(saved("DropOff").toString().contains("Friend K"));

        click(a, R.id.btn_add);
        assertTrue(shown(a) instanceof AddressSearchFragment);
        // The drop-off search offers no own addresses, also once its text is cleared.
        type(a, R.id.txt_search, "x");
        type(a, R.id.txt_search, "");
        assertFalse(view(a, R.id.linear_search_default).isShown());
    }

    @Test
    public void searchShowsCurrentRecentSavedAndSearchesWhenTypingPauses() throws Exception {
        newUser();
        String pick = save("PICKUP", "Ana Cruz", "Tower 1"), drop = save("DROPOFF", "Jose Reyes", "Lobby");
        // A booking between the two saved addresses is what later puts Ana Cruz under RECENT. The
        // reply is only checked for a "200" string.
        assertTrue(call("UserOrderBooking", new JSONObject().put("PickupAddressGUId", pick).put("DropoffAddressGUId", drop)
                .put("PackageSizeID", "Motorcycle").put("Distance", 5000).put("PackageQuantity", 1).put("LoginSessionKey", key()))
                .toString().contains("\"200\""));
        // Saved after the booking, so it appears under SAVED ADDRESSES but not under RECENT, and
        // the expected screen lists it before Ana Cruz.
        save("PICKUP", "Office", "Floor 9");
        // These coordinates are expected to reverse-geocode to Glorietta, both as the current
        // location here and at the map's starting centre.
        device(14.5515, 121.0240);
        final Activity a = home(1);
        waitFor(() -> Util.getMyLocation() != null);
        click(a, R.id.txt_pickup_info);
        assertTrue(shown(a) instanceof AddressSearchFragment);
        // The recent and saved sections arrive by separate replies, so both are waited for.
        waitFor(() -> view(a, R.id.linear_recent).isShown() && view(a, R.id.linear_address).isShown());
        assertEquals("BACK\nSearch an address\nMAP\nUSE MY CURRENT LOCATION\nGlorietta, Ayala Center, Palm Dr, Makati, 1224 Metro Manila, Philippines\n"
                + "RECENT\nAna Cruz\nGreenbelt, Makati\nSAVED ADDRESSES\nOffice\nGreenbelt, Makati\nAna Cruz\nGreenbelt, Makati\n", screen(a));

        type(a, R.id.txt_search, "gre");
        later(300);
        type(a, R.id.txt_search, "glorietta");
        later(300);
        assertFalse(view(a, R.id.progressBar).isShown());
        assertEquals(0, rows(a, R.id.linear_search_result).getChildCount());
        later(300);
        waitFor(() -> rows(a, R.id.linear_search_result).getChildCount() > 0);
        // Only the result rows and the search bar remain; the default sections are hidden while
        // text is present.
        assertEquals("BACK\nglorietta\nMAP\nGlorietta, Ayala Center, Palm Dr, Makati\n", screen(a));

        type(a, R.id.txt_search, "");
        assertTrue(view(a, R.id.linear_search_default).isShown());
        click(a, R.id.btn_use_current);
        assertTrue(shown(a) instanceof AddressSelectFragment);
        // Using the current location fills the contact with the signed-in user's own name and
        // number, and the number starts with the 95 prefix that newUser gives.
        assertTrue(screen(a).startsWith("PICKUP\nLOCATION\nGlorietta, Ayala Center, Palm Dr, Makati, 1224 Metro Manila, Philippines\n"
                + "Building, floor, unit\nCONTACT\nAna Cruz\n+63\n95"));
    }

    @Test
    public void mapCentreIsReverseGeocodedAndTakenForTheNewAddress() throws Exception {
        newUser();
        device(14.5515, 121.0240);
        final Activity a = manage();
        click(a, R.id.txt_dropoff);
        click(a, R.id.btn_add);
        click(a, R.id.btn_searchmap);
        assertTrue(shown(a) instanceof SearchMapFragment);
        final TextView details = (TextView) view(a, R.id.txt_details);
        waitFor(() -> details.getText().toString().startsWith("Glorietta"));
        assertEquals("DROPOFF LOCATION\nSelect dropoff here\nGlorietta, Ayala Center, Palm Dr, Makati, 1224 Metro Manila, Philippines\n", screen(a));

        // The user drags the map about 5 km to the north-west.
        View map = view(a, R.id.map);
        // The drag moves 300 px right and 100 px down, so the map centre moves up and to the left.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 450, 350, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 600, 400, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 600, 400, 0));
        waitFor(() -> details.getText().toString().startsWith("Fort Santiago"));

        click(a, R.id.linear_main);
        assertTrue(shown(a) instanceof AddressSelectFragment);
        // Back on the map, the chosen view stays though the GPS is elsewhere.
        a.onBackPressed();
        idle();
        final TextView again = (TextView) view(a, R.id.txt_details);
        // While a reverse lookup runs, the details read "Searching...". The wait ends on any other
        // text, so the next assertion can fail instead of hanging.
        waitFor(() -> !again.getText().toString().startsWith("Searching"));
        assertTrue(again.getText().toString().startsWith("Fort Santiago"));
        click(a, R.id.linear_main);
        type(a, R.id.txt_address, "Gate 2");
        type(a, R.id.txt_name, "Jose Reyes");
        type(a, R.id.txt_mobile, "9181234567");
        click(a, R.id.btn_next_address);
        waitFor(() -> shown(a) instanceof ManageAddressFragment);
        JSONObject x = saved("DropOff").getJSONObject(0);
        // The typed details go to Address and the geocoded line to Address2. The latitude saved is
        // the map centre after the drag, not the device's location.
        assertEquals("Gate 2|Fort Santiago, Santa Clara St, Intramuros, Manila, 1002 Metro Manila, Philippines|14.5947|Jose Reyes",
                x.getString("Address") + "|" + x.getString("Address2") + "|" + x.getString("Latitude") + "|" + x.getString("Name"));
    }

    @Test
    public void detailsTakeAPickedContactAndSaveReturnsTheAddressToTheAsker() throws Exception {
        newUser();
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        device(14.5515, 121.0240);
        final Activity a = home(1);
        click(a, R.id.txt_dropoff_info);
        type(a, R.id.txt_search, "mall of asia");
        // 600 ms is enough to pass the typing pause before the search runs.
        later(600);
        waitFor(() -> rows(a, R.id.linear_search_result).getChildCount() > 0);
        rows(a, R.id.linear_search_result).getChildAt(0).performClick();
        idle();
        assertTrue(shown(a) instanceof AddressSelectFragment);
        // The name field is empty, so texts reports its hint, Recipient Name.
        assertTrue(screen(a).startsWith("DROPOFF\nLOCATION\nSM Mall of Asia, Seaside Blvd, Pasay\nBuilding, floor, unit\nCONTACT\nRecipient Name\n"));

        click(a, R.id.btn_contact);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result's URI ends in 7, which is the only id the Contacts provider answers.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        final TextView name = (TextView) view(a, R.id.txt_name);
        waitFor(() -> name.getText().length() > 0);
        assertEquals("Jose Reyes", name.getText().toString());
        // From +63 918-123-4567, the country code and the dashes are dropped, leaving the
        // ten-digit local number for the mobile field.
        assertEquals("9181234567", ((TextView) view(a, R.id.txt_mobile)).getText().toString());

        type(a, R.id.txt_address, "Gate 3");
        click(a, R.id.btn_next_address);
        // The details screen was opened from Book Now, so saving returns there with the new
        // drop-off filled in, rather than to the manage list.
        waitFor(() -> shown(a) instanceof BookNowFragment);
        assertTrue(screen(a).contains("Gate 3, SM Mall of Asia, Seaside Blvd, Pasay\n"));
        JSONObject x = saved("DropOff").getJSONObject(0);
        assertEquals("Jose Reyes|+63|9181234567|Gate 3|14.5352", x.getString("Name") + "|" + x.getString("CountryCode") + "|"
                + x.getString("PhoneNo") + "|" + x.getString("Address") + "|" + x.getString("Latitude"));
    }

    @Test
    public void detailsAreCheckedOneByOneBeforeAnythingIsSent() throws Exception {
        newUser();
        device(14.5515, 121.0240);
        final Activity a = manage();
        click(a, R.id.btn_add);
        type(a, R.id.txt_search, "greenbelt");
        later(600);
        waitFor(() -> rows(a, R.id.linear_search_result).getChildCount() > 0);
        rows(a, R.id.linear_search_result).getChildAt(0).performClick();
        idle();
        // Each row fills all three fields and expects exactly one message. This shows the checks
        // run in order: name present, letters only, location details, mobile present, mobile
        // length (eight digits fail) and digits only (dashes fail).
        String[][] tries = {
                {"", "Tower 1", "9171234567", "Please input name"},
                {"Ana 2", "Tower 1", "9171234567", "Please input a valid name (only alphabet)"},
                {"Ana Cruz", "", "9171234567", "Please input location details"},
                {"Ana Cruz", "Tower 1", "", "Please input mobile number"},
                {"Ana Cruz", "Tower 1", "91712345", "Please input valid mobile number"},
                {"Ana Cruz", "Tower 1", "917-123-4567", "Please put a valid phone number"}};
        for (String[] t : tries) {
            type(a, R.id.txt_name, t[0]);
            type(a, R.id.txt_address, t[1]);
            type(a, R.id.txt_mobile, t[2]);
            click(a, R.id.btn_next_address);
            assertEquals(t[3], alert());
        }
        assertTrue(shown(a) instanceof AddressSelectFragment);
        // None of the refused tries reached the backend.
        assertEquals(0, saved("Pickup").length());
        // The address is not typed again; the last try left it at Tower 1. The accepted accented
        // name shows that letters outside A-Z count as alphabet.
        type(a, R.id.txt_name, "José Dela Cruz");
        type(a, R.id.txt_mobile, "9171234567");
        click(a, R.id.btn_next_address);
        waitFor(() -> shown(a) instanceof ManageAddressFragment);
        assertEquals("José Dela Cruz", saved("Pickup").getJSONObject(0).getString("Name"));
    }

    @Test
    public void editLocksTheContactAndUpdatesTheSameAddress() throws Exception {
        newUser();
        String id = save("PICKUP", "Ana Cruz", "Tower 1");
        final Activity a = manage();
        final ListView list = (ListView) view(a, R.id.listview);
        waitFor(() -> list.getCount() == 1);
        screen(a);
        // A tap without movement opens the address for editing, unlike the swipe, which reveals
        // buttons.
        touch(list.getChildAt(0), 100, 100);
        assertTrue(shown(a) instanceof AddressSelectFragment);
        assertFalse(view(a, R.id.txt_name).isEnabled());
        assertFalse(view(a, R.id.txt_mobile).isEnabled());
        assertFalse(view(a, R.id.txt_countrycode).isEnabled());
        assertFalse(view(a, R.id.btn_contact).isShown());
        assertTrue(view(a, R.id.txt_address).isEnabled());

        type(a, R.id.txt_address, "Tower 1, 5th floor");
        click(a, R.id.btn_next_address);
        waitFor(() -> shown(a) instanceof ManageAddressFragment);
        waitFor(() -> screen(a).contains("Ana Cruz\nTower 1, 5th floor, Greenbelt, Makati"));
        JSONArray l = saved("Pickup");
        assertEquals(1, l.length());
        // The list reply carries the id as AddressGuId; it matching the saved id shows the edit
        // updated the existing address instead of adding one.
        assertEquals(id + "|Tower 1, 5th floor", l.getJSONObject(0).getString("AddressGuId") + "|" + l.getJSONObject(0).getString("Address"));

        // The swipe row's edit button opens the same locked screen.
        final ListView again = (ListView) view(a, R.id.listview);
        screen(a);
        View row = again.getChildAt(0);
        touch(row, 100, 200, 300, 500, 500);
        row.findViewById(R.id.btn_edit).performClick();
        idle();
        assertTrue(shown(a) instanceof AddressSelectFragment);
        assertFalse(view(a, R.id.txt_name).isEnabled());
    }

    @Test
    public void serverRefusalsAreShownAndNothingChanges() throws Exception {
        newUser();
        String gone = save("PICKUP", "Ana Cruz", "Tower 1");
        final Activity a = manage();
        final ListView list = (ListView) view(a, R.id.listview);
        waitFor(() -> list.getCount() == 1);
        // Deleted meanwhile on another phone.
        call("ManageAddress", new JSONObject().put("AddressGUId", gone).put("Status", false).put("LoginSessionKey", key()));
        screen(a);
        View row = list.getChildAt(0);
        touch(row, 100, 200, 300, 500, 500);
        row.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alert().startsWith("This address"));
        assertEquals("This address was not found", alert());
        // After the refusal the row stays in the list.
        assertEquals(1, list.getCount());

        // The session ends while the user edits details.
        touch(row, 100, 100);
        touch(row, 100, 100);
        assertTrue(shown(a) instanceof AddressSelectFragment);
        // Replacing the token in the app's store makes the next request go out with a session key
        // the backend does not accept.
        store("token", "ended");
        click(a, R.id.btn_next_address);
        waitFor(() -> alert().startsWith("Your session"));
        assertEquals("Your session has expired. Please sign in again.", alert());
        assertTrue(shown(a) instanceof AddressSelectFragment);
        // A refused list ends its wait.
        a.onBackPressed();
        idle();
        click(a, R.id.txt_dropoff);
        // btn_right is found on the activity, not the fragment. The wait passes once it is hidden
        // after the refused list request.
        waitFor(() -> !a.findViewById(R.id.btn_right).isShown());
    }

    @Test
    public void nothingFoundIsToldAndCannotBeTaken() throws Exception {
        newUser();
        // These coordinates are expected to give no geocoding result, both for the typed search
        // and for the map centre.
        device(12.0, 126.5);
        final Activity a = manage();
        click(a, R.id.btn_add);
        type(a, R.id.txt_search, "atlantis");
        later(600);
        waitFor(() -> !view(a, R.id.progressBar).isShown());
        // The geocoder's status reaches the user as a toast and no rows are added.
        assertEquals("Error: ZERO_RESULTS", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(a, R.id.linear_search_result).getChildCount());

        click(a, R.id.btn_searchmap);
        final TextView details = (TextView) view(a, R.id.txt_details);
        waitFor(() -> details.getText().toString().equals("Unable to find your address"));
        click(a, R.id.linear_main);
        // With no address found, tapping the map's confirm area leaves the map screen in place.
        assertTrue(shown(a) instanceof SearchMapFragment);
    }
}
