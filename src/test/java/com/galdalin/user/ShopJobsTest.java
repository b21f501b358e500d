/*
 * Runs the e-shop screens of HomeActivity under Robolectric against the app's backend and Firebase
 * locations. Each test gets a fresh signed-in account from home(), opens a screen, and feeds it
 * data by Firebase writes or backend calls. It then checks views, dialogs, fragment arguments and
 * what is pushed to Firebase. AreaGeocoder replaces Geocoder, so any reverse lookup gives one
 * Address in the district held in the static field area, which a test must set before a drop-off
 * is picked. until() polls a condition while moving the main looper's clock forward, and showing()
 * builds such a condition from the fragment on screen.
 */
package com.galdalin.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.fragment.AddressSearchFragment;
import com.galdalin.user.fragment.AddressSelectFragment;
import com.galdalin.user.fragment.BookingPaymentBrowserFragment;
import com.galdalin.user.fragment.CampaignItemDetailFragment;
import com.galdalin.user.fragment.CampaignOrderFragment;
import com.galdalin.user.fragment.ChooseCampaignItemFragment;
import com.galdalin.user.fragment.TrackOrderFragment;
import com.galdalin.user.model.CampaignItem;
import com.galdalin.user.model.CampaignOrderData;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The e-shop jobs: nothing in the app opens the item list, so each test opens its screen by the
 * factory, from a signed-in start of a new account.
 */
@Config(shadows = ShopJobsTest.AreaGeocoder.class)
public class ShopJobsTest extends AppTestSupport {

    /** Android's Geocoder as the test feeds it: any place lies in the district {@link #area}. */
    @Implements(Geocoder.class)
    public static class AreaGeocoder {
        /**
         * Static and never reset, so a test that does not set it keeps the last test's value; null
         * gives an Address with no sub-admin area, which the drop-off test uses as its second
         * case.
         */
        static String area;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.getDefault());
            a.setSubAdminArea(area);
            return Collections.singletonList(a);
        }
    }

    /**
     * Session key of the account made by the latest home(); the TopUp and ManageAddress calls pass
     * it so they act for that account.
     */
    static String key;

    /** A new account with a +62 mobile, signed in and home with its profile stored. */
    static HomeActivity home() throws Exception {
        String n = "" + System.nanoTime() % 100000000;
        JSONObject d = call("SignUp", new JSONObject().put("FirstName", "Dewi").put("LastName", "Lestari")
                .put("Email", "dewi" + n + "@example.com").put("Password", Util.md5("secret1"))).getJSONObject("SignUp").getJSONObject("Data");
        // The SignUp answer's Data object gives both the session key and the user record stored
        // below.
        key = d.getString("LoginSessionKey");
        call("SendMobileVerificationCode", new JSONObject().put("CountryCode", "+62").put("PhoneNumber", "812" + n)
                .put("SendSMS", false).put("LoginSessionKey", key));
        // With pinActivated and a token stored, launch() skips the PIN and sign-in screens and
        // opens HomeActivity; StartTest shows that pinActivated alone opens LaunchActivity
        // instead.
        store("pinActivated", "1");
        store("token", key);
        store("user", d.toString());
        HomeActivity a = (HomeActivity) launch();
        // Returns only after the app has stored the profile in DbManager, so later screens can
        // read it; the payment test expects the sender name "Dewi Lestari" from it.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return DbManager.getInstance().getDbKeyValue("profile") != null;
            }
        });
        return a;
    }

    static CampaignItem item(String id, String title, String price, String paymentUrl) {
        // The picture URL lies under URL_ROOT so the backend can serve it, and the description is
        // the title plus " for someone dear"; for example, item("i1", ...) points to URL_ROOT +
        // "images/promo-i1.png".
        return new CampaignItem(id, title, NetworkManager.URL_ROOT + "images/promo-" + id + ".png", title + " for someone dear", 0, price, paymentUrl);
    }

    /** The item's detail, opened as the list opens it. */
    static void detail(HomeActivity a, CampaignItem item) {
        // Only the item is set; the other order fields stay at their defaults until the order
        // screen fills them.
        CampaignOrderData d = new CampaignOrderData();
        d.campaignItem = item;
        a.showFragment("CampaignItemDetail", CampaignItemDetailFragment.newInstance(d), true, false);
        // Runs the posted main-thread work so the detail's views exist before the caller reads
        // them.
        idle();
    }

    /** Runs the main looper with its clock going on (image batching, the search's typing pause). */
    static void until(final Callable<Boolean> c) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll moves the main looper's clock 100 ms and runs what became due, so
                // delayed posts fire between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return c.call();
            }
        });
    }

    static Callable<Boolean> showing(final HomeActivity a, final Class<?> c) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Checked at each poll, so until(showing(...)) waits for a fragment transaction
                // that is posted or follows an asynchronous step.
                return c.isInstance(shown(a));
            }
        };
    }

    static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String title(HomeActivity a) {
        return text(a, R.id.txt_title);
    }

    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives "" when the latest dialog is not an AlertDialog or is no longer showing, so
        // assertEquals("", alert()) means no alert is up.
        return d instanceof AlertDialog && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    static void click(int id, HomeActivity a) {
        a.findViewById(id).performClick();
        // Idles after the click so any fragment transaction or dialog it starts is finished before
        // the next assert.
        idle();
    }

    /**
     * Sets the text without idling; the caller's until() moves the clock past the screen's typing
     * pause.
     */
    static void type(HomeActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static ViewGroup rows(HomeActivity a, int section) {
        // Both the search-result and saved-address sections keep their rows in a child with id
        // linear, so one helper reads either list.
        return (ViewGroup) a.findViewById(section).findViewById(R.id.linear);
    }

    @Test
    public void itemListWaitsForTheShopDataAndOpensTheTappedItem() throws Exception {
        HomeActivity a = home();
        a.showFragment(ChooseCampaignItemFragment.newInstance(new CampaignOrderData()), true);
        // Gives the Firebase client's own threads time to try before idle() runs what they posted;
        // with nothing written yet, the wait dialog stays up and the list is empty.
        Thread.sleep(500);
        idle();
        final ListView list = (ListView) a.findViewById(R.id.campaign_item_lv);
        // The shop's Firebase cannot be reached: the screen waits.
        assertEquals("E-SHOP", title(a));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list.getCount());

        // The shop's items as the Firebase client gets them; each change brings the whole set.
        Map<String, CampaignItem> m = new LinkedHashMap<String, CampaignItem>();
        m.put("i1", item("i1", "Bouquet of roses", "Rp 250.000", null));
        m.put("i2", item("i2", "Chocolate box", "Rp 150.000", null));
        // Writes to the location the list reads, as the row count and texts checked below show.
        Firebase items = new Firebase("https://shop-data.example/CampaignItem");
        items.setValue(m);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 2;
            }
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Changes one field of one item; until() waits for the new price to appear in the rows.
        items.child("i2/textPrice").setValue("Rp 120.000");
        until(new Callable<Boolean>() {
            public Boolean call() {
                return texts(list).contains("Rp 120.000");
            }
        });
        // Each row gives its title, price and description in that order, one line each.
        assertEquals("Bouquet of roses\nRp 250.000\nBouquet of roses for someone dear\n"
                + "Chocolate box\nRp 120.000\nChocolate box for someone dear\n", texts(list));

        // Position 1 is the second row, Chocolate box; the detail shows Rp 120.000, so the item
        // handed over comes from the latest data set.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertTrue(shown(a) instanceof CampaignItemDetailFragment);
        assertEquals("Chocolate box", title(a));
        assertEquals("Rp 120.000", text(a, R.id.item_price));
        // Once the list is closed its later changes reach no screen.
        a.getSupportFragmentManager().popBackStackImmediate();
        a.getSupportFragmentManager().popBackStackImmediate();
        // No assert follows: the test passes as long as this late change, delivered by the sleep
        // and idle, raises nothing.
        items.child("i1/textPrice").setValue("Rp 200.000");
        Thread.sleep(500);
        idle();
    }

    @Test
    public void itemDetailShowsTheItemItsPictureAndOpensTheOrder() throws Exception {
        final HomeActivity a = home();
        detail(a, item("d1", "Bouquet of roses", "Rp 250.000", null));
        // The latest dialog right after the detail opens is its wait dialog.
        final Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The wait lasts until the picture has come.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !wait.isShowing();
            }
        });
        assertNotNull(((ImageView) a.findViewById(R.id.image)).getDrawable());
        assertEquals("Bouquet of roses", title(a));
        assertEquals("Rp 250.000", text(a, R.id.item_price));
        assertEquals("Bouquet of roses for someone dear", text(a, R.id.item_desc));

        // Tapping the picture opens a DialogFragment tagged ItemPicture, which loads its own copy
        // of the image.
        click(R.id.image, a);
        final DialogFragment picture = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ItemPicture");
        assertTrue(picture.getDialog().isShowing());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) picture.getDialog().findViewById(R.id.image)).getDrawable() != null;
            }
        });
        picture.getDialog().findViewById(R.id.btn_close).performClick();
        idle();
        // The close button dismisses the dialog fragment, so after idle() its tag no longer finds
        // it.
        assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("ItemPicture"));

        click(R.id.btn_proceed, a);
        assertTrue(shown(a) instanceof CampaignOrderFragment);
        // Joining the three texts with | checks them in one assert; the empty last field shows
        // that no drop-off address is set yet.
        assertEquals("Bouquet of roses|Rp 250.000|", text(a, R.id.txt_package_info) + "|" + text(a, R.id.txt_price) + "|" + text(a, R.id.txt_dropoff_address));
        // An item without a picture has nothing to wait for.
        detail(a, new CampaignItem("d2", "Chocolate box", null, "", 0, "Rp 150.000", null));
        // Either no new wait dialog was made, or the latest one is not showing; both pass.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void campaignOrderGoesToThePaymentPageAndASuccessfulPaymentEndsIt() throws Exception {
        final HomeActivity a = home();
        // Set before any drop-off is picked; the test below shows that this district is accepted.
        AreaGeocoder.area = "Kota Jakarta Pusat";
        // The item's payment page is an order of the billing stand-in, which answers unpaid.
        String pay = call("TopUp", new JSONObject().put("Amount", 250000).put("LoginSessionKey", key)).getString("url");
        detail(a, item("o1", "Bouquet of roses", "Rp 250.000", pay));
        // The first tap opens the order screen; the second tries to order with no drop-off contact
        // and gets the alert.
        click(R.id.btn_proceed, a);
        click(R.id.btn_proceed, a);
        assertTrue(alert().startsWith("Please fill drop-off contact"));

        click(R.id.txt_dropoff_address, a);
        assertTrue(shown(a) instanceof AddressSearchFragment);
        type(a, R.id.txt_search, "Grand Indonesia");
        // Waits through the search's typing pause until at least one result row is shown, then
        // takes the first.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return rows(a, R.id.linear_search_result).getChildCount() > 0;
            }
        });
        rows(a, R.id.linear_search_result).getChildAt(0).performClick();
        idle();
        assertTrue(shown(a) instanceof AddressSelectFragment);
        type(a, R.id.txt_name, "Rina Wijaya");
        type(a, R.id.txt_address, "Lobby, east tower");
        // The mobile is typed without a country code.
        type(a, R.id.txt_mobile, "81311112222");
        click(R.id.btn_next_address, a);
        until(showing(a, CampaignOrderFragment.class));
        // The field shows the recipient name followed by " , ", then the typed address line, then
        // the picked place.
        assertEquals("Rina Wijaya , Lobby, east tower, Grand Indonesia, Jl. M.H. Thamrin No. 1, Menteng, Jakarta Pusat",
                text(a, R.id.txt_dropoff_address));

        type(a, R.id.txt_message, "Happy birthday!");
        click(R.id.btn_proceed, a);
        assertTrue(shown(a) instanceof BookingPaymentBrowserFragment);
        // The payment data JSON passed to the browser fragment: the sender name comes from the
        // stored profile, the recipient name keeps a trailing space, and the coordinates are those
        // of the picked search result.
        JSONObject p = new JSONObject(shown(a).getArguments().getString("paymentData"));
        assertEquals("Dewi Lestari|Rina Wijaya |81311112222|o1|Happy birthday!|-6.1951|106.8209",
                p.get("senderName") + "|" + p.get("recipientName") + "|" + p.get("recipientPhoneNumber") + "|" + p.get("itemId")
                        + "|" + p.get("message") + "|" + p.get("latitude") + "|" + p.get("longitude"));
        WebView web = (WebView) a.findViewById(R.id.webview);
        assertEquals(pay, shadowOf(web).getLastLoadedUrl());
        // With \A as delimiter, Scanner returns the whole response as one token.
        String page = new Scanner(new URL(pay).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("Status: unpaid"));

        // The page's script hands over the payment id it shows; the order goes to the campaign store.
        String orderId = page.replaceAll("(?s).*<strong>(.*?)</strong>.*", "$1");
        final List<DataSnapshot> pushed = new ArrayList<DataSnapshot>();
        // Collects each record added under CampaignPaymentData; only additions matter for the
        // asserts.
        new Firebase("https://campaign-store.example/CampaignPaymentData").addChildEventListener(new ChildEventListener() {
            public void onChildAdded(DataSnapshot s, String previous) { pushed.add(s); }
            public void onChildChanged(DataSnapshot s, String previous) {}
            public void onChildRemoved(DataSnapshot s) {}
            public void onChildMoved(DataSnapshot s, String previous) {}
            public void onCancelled(FirebaseError e) {}
        });
        ((BookingPaymentBrowserFragment.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HtmlViewer")).showHTML(orderId);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return pushed.size() > 0;
            }
        });
        // The stored record's paymentId is the id the page showed.
        assertEquals(orderId, pushed.get(0).child("paymentId").getValue());
        // A reload hands the same id again, and a page of another site may call the bridge too:
        // neither is stored.
        BookingPaymentBrowserFragment.MyJavaScriptInterface bridge = (BookingPaymentBrowserFragment.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HtmlViewer");
        bridge.showHTML(orderId);
        // Tells the page client that a page of another site started loading before the bridge is
        // called with a new id.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere.example/", null);
        bridge.showHTML("TU999");
        Thread.sleep(500);
        idle();
        // After the sleep and idle, only the first hand-over has been stored.
        assertEquals(1, pushed.size());

        // Unpaid, the page stays and no success shows; a success redirect ends the order.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pay));
        idle();
        assertEquals("", alert());
        // true: the app takes over on the success URL carrying the order id, goes back to the
        // order screen and shows the thank-you alert, whose OK button opens order tracking.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/success?order_id=" + orderId));
        idle();
        assertTrue(shown(a) instanceof CampaignOrderFragment);
        assertTrue(alert().startsWith("Your order has been placed. Thank you!"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(a) instanceof TrackOrderFragment);
    }

    @Test
    public void dropOffOutsideJadetabekOrWithoutDistrictIsNotTaken() throws Exception {
        final HomeActivity a = home();
        // Saves a DROPOFF address in Makati for the new account, so it is the only row dropOff()
        // finds in the saved list.
        call("ManageAddress", new JSONObject().put("AddressGUId", "").put("AddressType", "DROPOFF").put("FirstName", "Jose Reyes")
                .put("LastName", "").put("CountryCode", "+63").put("PhoneNumber", "9181234567").put("Address1", "Lobby")
                .put("Address2", "Ayala Avenue, Makati").put("Latitude", "14.5547").put("Longitude", "121.0244").put("Status", true)
                .put("LoginSessionKey", key));
        detail(a, item("x1", "Bouquet of roses", "Rp 250.000", null));
        click(R.id.btn_proceed, a);
        // Makati gets the JADETABEK alert, and a null district gets the choose-again alert; both
        // leave the address field empty.
        for (String area : new String[] {"Kota Makati", null}) {
            dropOff(a, area);
            assertTrue(alert().startsWith(area == null ? "Choose the address correctly" : "This promo is only available in JADETABEK."));
            assertEquals("", text(a, R.id.txt_dropoff_address));
        }
        // With no address taken, proceed refuses and stays on the order screen.
        click(R.id.btn_proceed, a);
        assertTrue(alert().startsWith("Please fill drop-off contact"));
        assertTrue(shown(a) instanceof CampaignOrderFragment);
        // An address in the area, then one outside it: the earlier one is not ordered.
        dropOff(a, "Kota Jakarta Selatan");
        dropOff(a, "Kota Makati");
        // Only checks that proceed stays on the order screen instead of opening the payment page.
        click(R.id.btn_proceed, a);
        assertTrue(shown(a) instanceof CampaignOrderFragment);
    }

    /** Picks the saved drop-off address, which the geocoder places in this district. */
    static void dropOff(final HomeActivity a, String area) throws Exception {
        // Set before the tap, because the district is looked up when the saved address is picked.
        AreaGeocoder.area = area;
        click(R.id.txt_dropoff_address, a);
        // The saved addresses load after the screen opens, so this waits for at least one row.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return rows(a, R.id.linear_address).getChildCount() > 0;
            }
        });
        rows(a, R.id.linear_address).getChildAt(0).performClick();
        idle();
        // Confirms the picked address, then waits for the order screen to come back.
        click(R.id.btn_next_address, a);
        until(showing(a, CampaignOrderFragment.class));
    }
}
