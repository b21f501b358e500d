/*
 * Robolectric tests that drive the home screen against the test backend, starting each case from a
 * signed-in session that passes the PIN check. Most tests sign in and call start, which launches
 * the app and waits until the profile refresh has been stored under the "profile" key. Tests then
 * act through the drawer, buttons and dialogs. Small helpers pick drawer rows, wait for alerts and
 * press OK, and read the balance and profile back from the server, so what the screens show can be
 * compared with what the server holds. Accounts come from MARIA's fixed number or from newAccount,
 * which registers a fresh random one.
 */
package com.galdalin.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.galdalin.user.activity.CustomSupportActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.activity.LaunchActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.dialog.WaitBookingDialog;
import com.galdalin.user.fragment.AboutFragment;
import com.galdalin.user.fragment.BookNowFragment;
import com.galdalin.user.fragment.BookingPaymentBrowserFragment;
import com.galdalin.user.fragment.ChangePasswordFragment;
import com.galdalin.user.fragment.DefaultFragment;
import com.galdalin.user.fragment.ManageAddressFragment;
import com.galdalin.user.fragment.MessageFragment;
import com.galdalin.user.fragment.NewsfeedFragment;
import com.galdalin.user.fragment.ProfileEditFragment;
import com.galdalin.user.fragment.ProfileFragment;
import com.galdalin.user.fragment.PromoCodeFragment;
import com.galdalin.user.fragment.SettingsFragment;
import com.galdalin.user.fragment.ShareFragment;
import com.galdalin.user.fragment.TermsFragment;
import com.galdalin.user.fragment.TopupFragment;
import com.galdalin.user.fragment.TrackOrderFragment;
import com.galdalin.user.fragment.WalletFragment;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** The home screen's jobs, each from a signed-in start behind the PIN check. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest extends AppTestSupport {

    /**
     * The seeded account most tests use; the tests expect it to show as Maria Santos with the
     * referral code MARIA100.
     */
    static final String MARIA = "+639171234567";

    /** Signs in and starts the app; returns home once its profile refresh has been stored. */
    static HomeActivity home(String mobile) throws Exception {
        // The same password newAccount registers (as its MD5), so both seeded and fresh accounts
        // sign in the same way.
        signIn(mobile, "galdalin1");
        return start();
    }

    /** A new account (Ana Cruz) with a mobile number of the country ("+63" or "+62"); returns the number. */
    static String newAccount(String cc) throws Exception {
        // Takes "9" for "+63" and "8" for any other code, then a nine-digit number from 100000000
        // to 999999999; for example nextInt giving 23456789 yields "9123456789".
        String phone = (cc.equals("+63") ? "9" : "8") + (100000000 + new Random().nextInt(900000000));
        // The password goes to SignUp as its MD5 hash, and the LoginSessionKey from SignUp's Data
        // is needed for the verification request below.
        String key = call("SignUp", new JSONObject().put("FirstName", "Ana").put("LastName", "Cruz").put("Email", phone + "@example.com")
                .put("Password", Util.md5("galdalin1")).put("SocialType", "web")).getJSONObject("SignUp").getJSONObject("Data").getString("LoginSessionKey");
        // Asks for the verification code with SendSMS "false". The return value joins code and
        // number, for example "+639123456789", which is the form signIn and home take.
        call("SendMobileVerificationCode", new JSONObject().put("CountryCode", cc).put("PhoneNumber", phone).put("SendSMS", "false").put("LoginSessionKey", key));
        return cc + phone;
    }

    /**
     * The cast holds because the stored sign-in makes launch end on home. Waiting for the stored
     * "profile" means the drawer header and country-dependent rows are ready when callers look at
     * them.
     */
    static HomeActivity start() throws Exception {
        HomeActivity a = (HomeActivity) launch();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DbManager.getInstance().getDbKeyValue("profile") != null;
            }
        });
        return a;
    }

    /** Picks the drawer row with this label. */
    static void menu(Activity a, int label) {
        // The loop starts at 1 because position 0 is the profile header, which the "1 + 6" drawer
        // count in the first test includes.
        ListView l = (ListView) a.findViewById(R.id.left_drawer);
        for (int i = 1; i < l.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, whose label is compared with
            // the string resource text.
            View v = l.getAdapter().getView(i, null, l);
            if (((TextView) v.findViewById(R.id.text)).getText().toString().equals(a.getString(label))) {
                // Position and id are both i. Idling lets the screen change run before the caller
                // checks what is shown.
                l.performItemClick(v, i, i);
                idle();
                return;
            }
        }
        // Reached when no label matches, as for Book Now on an account outside the Philippines.
        throw new AssertionError("no row " + a.getString(label));
    }

    static String drawer(Activity a) {
        // Collects the texts of the header around txt_user, one per line, for example "Maria
        // Santos\n<balance>\nEdit profile\n".
        return texts((View) a.findViewById(R.id.txt_user).getParent());
    }

    /** Taps the view and waits for the alert it leads to; returns its message. */
    static String answer(View v) throws Exception {
        // Clearing the shadow's dialog record first keeps alert from returning a dialog left by an
        // earlier step.
        ShadowAlertDialog.reset();
        v.performClick();
        return alert();
    }

    /** Waits for an alert shown since the last reset; returns its message. */
    static String alert() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog extends AlertDialog, so a loading spinner would otherwise pass;
                // the wait is for a showing dialog that carries a message.
                return d != null && !(d instanceof ProgressDialog) && d.isShowing();
            }
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void ok() {
        // Presses the latest dialog's positive button, then idles so whatever the button starts
        // has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static double balance() throws Exception {
        // Read from the server rather than the screen, so assertions check the screen against the
        // server's figure.
        return profileOnServer().getJSONObject("Data").getDouble("Balance");
    }

    static JSONObject profileOnServer() throws Exception {
        // The session key is the "token" stored at sign-in, so this reads the account that is
        // currently signed in.
        return call("ViewProfile", new JSONObject().put("LoginSessionKey", DbManager.getInstance().getDbKeyValue("token")))
                .getJSONObject("ViewProfile");
    }

    @Test
    public void drawerShowsTheProfileAndOpensEachScreen() throws Exception {
        // The first start stores the profile; home is then closed so the next start reads it back.
        home(MARIA).finish();
        // The next start knows the country from the stored profile: Book Now is offered.
        HomeActivity a = start();
        String header = drawer(a);
        assertEquals("Maria Santos\n" + ProfileFragment.formatCurrency(balance()) + "\nEdit profile\n", header);
        Class<?>[] screens = {BookNowFragment.class, TrackOrderFragment.class, WalletFragment.class, NewsfeedFragment.class,
                ShareFragment.class, SettingsFragment.class};
        int[] rows = {R.string.menu_booknow, R.string.menu_track, R.string.menu_wallet, R.string.menu_newsfeed,
                R.string.menu_share, R.string.menu_settings};
        // rows and screens are parallel arrays: picking rows[i] must show a fragment of class
        // screens[i].
        for (int i = 0; i < rows.length; i++) {
            menu(a, rows[i]);
            assertEquals(screens[i], shown(a).getClass());
        }
        menu(a, R.string.menu_support);
        // Support starts its own activity rather than swapping the fragment, so the started intent
        // is checked instead.
        assertEquals(CustomSupportActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Outside the Philippines there is no Book Now row.
        home("+6281298765432").finish();
        // An Indonesian number: the header row plus six menu rows, the seven labels visited above
        // without Book Now.
        assertEquals(1 + 6, ((ListView) start().findViewById(R.id.left_drawer)).getCount());
    }

    @Test
    public void failedOrRefusedProfileRefreshSignsOut() throws Exception {
        // A server that fails every call: the first refresh and three retries, then sign-out.
        final int[] asked = {0};
        // Port 0 lets the system choose a free port, which is read back when URL_ROOT is built.
        HttpServer down = HttpServer.create(new InetSocketAddress(0), 0);
        down.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                // Only profile requests are counted; every path, counted or not, gets the same 500
                // with no body.
                if (x.getRequestURI().getPath().equals("/ViewProfile"))
                    asked[0]++;
                x.sendResponseHeaders(500, -1);
                x.close();
            }
        });
        down.start();
        // Sign-in runs against the working backend before the root is switched, so only the
        // refresh that launch triggers meets the failing server.
        signIn(MARIA, "galdalin1");
        NetworkManager.URL_ROOT = "http://127.0.0.1:" + down.getAddress().getPort() + "/";
        signedOut(launch());
        down.stop(0);
        // Four requests: the first refresh plus three retries before signing out.
        assertEquals(4, asked[0]);
        // A session the server does not know signs out at once.
        store("pinActivated", "1");
        store("token", "unknown");
        // The static root is pointed back at the regular backend, so this time the server answers
        // and refuses the session.
        NetworkManager.URL_ROOT = "http://127.0.0.1:" + backend.port() + "/";
        signedOut(launch());
    }

    static void signedOut(final Activity a) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Sign-out finishes home, so finishing is the signal to stop waiting.
                return a.isFinishing();
            }
        });
        assertEquals(LaunchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Each of the four session keys must be cleared, not only the token.
        for (String key : new String[]{"pinActivated", "token", "user", "profile"})
            assertNull(key, DbManager.getInstance().getDbKeyValue(key));
    }

    @Test
    public void profileShowsTheAccountAndSignOutEndsTheSession() throws Exception {
        HomeActivity a = home(MARIA);
        // Kept before signing out, because sign-out clears the stored token.
        String token = DbManager.getInstance().getDbKeyValue("token");
        a.findViewById(R.id.img_user).performClick();
        idle();
        String t = texts(shown(a).getView());
        // The mobile is shown as country code and number separated by a space.
        for (String s : new String[]{"Maria Santos", "+63 9171234567", "maria.santos@example.com", ProfileFragment.formatCurrency(balance())})
            assertTrue(t, t.contains(s));
        a.findViewById(R.id.btn_logout).performClick();
        signedOut(a);
        // Reusing the old key now gets "502", which shows the session ended on the server and not
        // only on the device.
        assertEquals("502", call("ViewProfile", new JSONObject().put("LoginSessionKey", token)).getJSONObject("ViewProfile").getString("ResponseCode"));
    }

    @Test
    public void editProfileChecksTheNamesAndSavesThem() throws Exception {
        // A fresh account, so the rename leaves MARIA's name as the other tests expect it.
        HomeActivity a = home(newAccount("+63"));
        a.findViewById(R.id.txt_edit_profile).performClick();
        idle();
        assertTrue(shown(a) instanceof ProfileEditFragment);
        ((EditText) a.findViewById(R.id.txt_firstname)).setText("An4");
        assertEquals("Please input a valid first name (only alphabet)", answer(a.findViewById(R.id.btn_save)));
        ok();
        ((EditText) a.findViewById(R.id.txt_firstname)).setText("Anna");
        assertEquals("Your profile has been updated", answer(a.findViewById(R.id.btn_save)));
        ok();
        // A successful save leaves the edit screen for Track Order.
        assertTrue(shown(a) instanceof TrackOrderFragment);
        // The server must hold the new name, not only the screen.
        assertEquals("Anna", profileOnServer().getJSONObject("Data").getString("FirstName"));
    }

    /** Waits until the drawer header shows a picture of this colour (the header is laid out as on screen). */
    static void headerShows(final HomeActivity a, final int colour) throws Exception {
        // Searching inside the drawer finds the header's picture and not another view with the
        // same id.
        final ImageView img = (ImageView) a.findViewById(R.id.left_drawer).findViewById(R.id.img_user);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View d = a.getWindow().getDecorView();
                // Exact 720 by 1280 specs followed by layout give the ImageView a real size on
                // each poll.
                d.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                d.layout(0, 0, 720, 1280);
                // The image loader hands on its replies in batches, 100 ms after the first.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (!(img.getDrawable() instanceof BitmapDrawable))
                    return false;
                Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
                // Samples the centre pixel of the loaded bitmap.
                int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
                // Compares only red and blue, allowing a total drift of 39 from JPEG compression.
                // A blue shot decoded as (3,1,250) gives 3 + 5 = 8 and passes; red against a blue
                // target differs by 255 in each channel and fails. Green, whose red and blue are
                // both 0, is told apart by those two channels alone.
                return Math.abs(Color.red(c) - Color.red(colour)) + Math.abs(Color.blue(c) - Color.blue(colour)) < 40;
            }
        });
    }

    /** Taps Change photo and picks the camera or the photo library; returns the intent started for a result. */
    static Intent changePhoto(HomeActivity a, boolean camera) {
        a.findViewById(R.id.btn_edit).performClick();
        // Positive picks the camera and negative the photo library.
        ShadowAlertDialog.getLatestAlertDialog().getButton(camera ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Clears the chooser dialog so the caller's alert waits for the upload's message.
        ShadowAlertDialog.reset();
        // The intent started for a result is returned so the test can answer it with
        // receiveResult.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static byte[] jpeg(int colour) {
        // A solid 60 by 60 picture of one colour, so the header's centre pixel shows which upload
        // is displayed.
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        return o.toByteArray();
    }

    @Test
    public void newPictureFromGalleryOrCameraShowsInTheDrawerHeader() throws Exception {
        // A fresh Indonesian account, so changing the picture does not touch the seeded one.
        HomeActivity a = home(newAccount("+62"));
        a.findViewById(R.id.txt_edit_profile).performClick();
        idle();
        // The photo library: a picture the device's media store holds.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "me.jpg");
        // Creates an entry in the shadow media store and writes the blue JPEG through its output
        // stream, as a gallery item would hold it.
        Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        OutputStream out = a.getContentResolver().openOutputStream(uri);
        out.write(jpeg(Color.BLUE));
        out.close();
        Intent pick = changePhoto(a, false);
        // The library pick is a chooser whose wrapped intent is GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("The picture has been uploaded", alert());
        headerShows(a, Color.BLUE);
        // A provider that gives no file path, as a cloud library does: the picture is read from it.
        Uri cloud = Uri.parse("content://com.example.photos/7");
        // The cursor answers every path lookup with null, so the app cannot get a file path and
        // has to read the picture from the provider's stream.
        shadowOf(a.getContentResolver()).setCursor(cloud, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return null; }
            public void close() {}
        });
        // The stream the resolver returns for this address holds the green JPEG.
        shadowOf(a.getContentResolver()).registerInputStream(cloud, new ByteArrayInputStream(jpeg(Color.GREEN)));
        shadowOf(a).receiveResult(changePhoto(a, false), Activity.RESULT_OK, new Intent().setData(cloud));
        assertEquals("The picture has been uploaded", alert());
        headerShows(a, Color.GREEN);
        // The camera: a camera app writes the shot to the file the app names.
        ComponentName cam = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity with an IMAGE_CAPTURE filter in the DEFAULT category is registered, so
        // the app finds an app to start for the shot.
        IntentFilter f = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(cam);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(cam, f);
        // The Pictures folder must exist for the file the app names under it to be opened for
        // writing at the next step.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Intent shot = changePhoto(a, true);
        // Writes the red JPEG to the path given in EXTRA_OUTPUT, standing in for the camera app.
        out = new FileOutputStream(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.write(jpeg(Color.RED));
        out.close();
        // The camera result carries no data intent, so the app must read the shot from the file it
        // named.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        assertEquals("The picture has been uploaded", alert());
        headerShows(a, Color.RED);
        String url = profileOnServer().getJSONObject("Data").getString("PictureUrl");
        // The stored profile must carry the picture URL the server now reports, not an older one.
        assertTrue(DbManager.getInstance().getDbKeyValue("profile").contains(url));
    }

    static String promo(HomeActivity a, String code) throws Exception {
        ((EditText) a.findViewById(R.id.txt_code)).setText(code);
        return answer(a.findViewById(R.id.btn_apply));
    }

    @Test
    public void referralCodeIsCreditedAndTheWalletRefreshed() throws Exception {
        // The first fresh account is the friend whose referral code will be used; its profile is
        // read while it is signed in.
        signIn(newAccount("+63"), "galdalin1");
        JSONObject friend = profileOnServer().getJSONObject("Data");
        // Signing in as the second account replaces the friend's session.
        HomeActivity a = home(newAccount("+63"));
        menu(a, R.string.menu_wallet);
        // The wallet shows the signed-in user's own referral code.
        assertTrue(texts(shown(a).getView()).contains(profileOnServer().getJSONObject("Data").getString("PromoCode")));
        a.findViewById(R.id.btn_code).performClick();
        idle();
        // The friend's code credits ₱ 100 to the new account.
        assertEquals("\u20b1 100 has been added to your wallet", promo(a, friend.getString("PromoCode")));
        ok();
        // Result 2377 takes the wallet back with its balance asked again.
        assertTrue(shown(a) instanceof WalletFragment);
        // The balance is fetched again after the screen comes back, so the test waits for the text
        // to change.
        final TextView balance = (TextView) a.findViewById(R.id.txt_balance);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return balance.getText().toString().equals(ProfileFragment.formatCurrency(100));
            }
        });
        assertTrue(drawer(a).contains(ProfileFragment.formatCurrency(100)));
        // The friend whose code it was gets the bonus too.
        signIn(friend.getString("CountryCode") + friend.getString("PhoneNumber"), "galdalin1");
        // A delta of 0 requires exactly 100.
        assertEquals(100, balance(), 0);
    }

    @Test
    public void emptyReusedOrUnknownCodesAreRefused() throws Exception {
        HomeActivity a = home(newAccount("+63"));
        a.showFragment(new PromoCodeFragment(), true);
        idle();
        // An empty field gets a prompt instead of being applied.
        assertEquals("Please input your code", promo(a, ""));
        ok();
        // Applying HELLO100 credits 100, as the final balance check shows; its message is not
        // checked.
        promo(a, "HELLO100");
        ok();
        // The promo screen is opened again because a successful apply leaves it.
        a.showFragment(new PromoCodeFragment(), true);
        idle();
        // The lower-case form still counts as the code already used.
        assertEquals("You have already used this code", promo(a, "hello100"));
        ok();
        assertEquals("This code is not valid", promo(a, "NOPE"));
        ok();
        // Refused codes leave the user on the promo screen.
        assertTrue(shown(a) instanceof PromoCodeFragment);
        // Only the one accepted code added to the balance.
        assertEquals(100, balance(), 0);
    }

    @Test
    public void shareShowsAndCopiesTheCodeAndStartsEachShare() throws Exception {
        HomeActivity a = home(MARIA);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        menu(a, R.string.menu_share);
        assertTrue(texts(shown(a).getView()).contains("MARIA100"));
        a.findViewById(R.id.copy_code).performClick();
        // The code must land on the clipboard and be confirmed with a toast.
        assertEquals("MARIA100", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("MARIA100 copied", ShadowToast.getTextOfLatestToast());
        // The referral link each share message is expected to end with.
        String link = "http://referral.example/dl/?code=MARIA100";
        Intent i = share(a, R.id.btn_text);
        // The SMS share opens "sms:" with the message in sms_body.
        assertEquals("sms:", i.getDataString());
        assertTrue(i.getStringExtra("sms_body").endsWith(link));
        assertEquals("jp.naver.line.android", share(a, R.id.btn_line).getPackage());
        i = share(a, R.id.btn_wa);
        assertEquals("com.whatsapp", i.getPackage());
        assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        // The tweet is opened as a web intent whose text parameter starts with the message.
        assertTrue(share(a, R.id.btn_twitter).getDataString().startsWith("https://twitter.com/intent/tweet?text=QuickCourier"));
        assertTrue(share(a, R.id.btn_gplus).getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        // Facebook's own app is not here: the SDK opens its web share dialog with the link.
        i = share(a, R.id.btn_facebook);
        assertEquals("com.facebook.FacebookActivity", i.getComponent().getClassName());
        assertTrue(i.getExtras().toString().contains(link));
        // Before a profile is stored the tweet opens without the text.
        store("profile", null);
        a.showFragment(new ShareFragment(), true);
        idle();
        assertTrue(share(a, R.id.btn_twitter).getDataString().startsWith("https://twitter.com/intent/tweet?text=&url="));
    }

    /**
     * Also used for the About links and feedback, since it returns whatever activity the tap
     * started.
     */
    static Intent share(HomeActivity a, int button) {
        a.findViewById(button).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void settingsRowsOpenTheirScreensAndAboutItsLinks() throws Exception {
        HomeActivity a = home(MARIA);
        menu(a, R.string.menu_settings);
        // rows and screens are parallel arrays, as in the drawer test.
        int[] rows = {R.id.linear_profile, R.id.linear_change_password, R.id.linear_manage_address, R.id.linear_terms, R.id.linear_about};
        Class<?>[] screens = {ProfileFragment.class, ChangePasswordFragment.class, ManageAddressFragment.class, TermsFragment.class, AboutFragment.class};
        for (int i = 0; i < rows.length; i++) {
            // From the second row on, the back stack is popped first, because the previous row's
            // screen is still on top of Settings.
            if (i > 0) {
                a.getSupportFragmentManager().popBackStackImmediate();
                assertTrue(shown(a) instanceof SettingsFragment);
            }
            a.findViewById(rows[i]).performClick();
            idle();
            assertEquals(screens[i], shown(a).getClass());
        }
        // The loop ends on About, so its version text and link buttons are the ones on screen.
        assertEquals("Version 1.0", ((TextView) a.findViewById(R.id.txt_version)).getText().toString());
        // Feedback starts a chooser that wraps an ACTION_SEND mail.
        Intent mail = (Intent) share(a, R.id.btn_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail body lists platform, app version and mobile number, each on its own line, then
        // an empty line.
        assertEquals("Android\n1.0\n+639171234567\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://social.example/courier", share(a, R.id.btn_fb).getDataString());
        assertEquals("https://microblog.example/courier", share(a, R.id.btn_tw).getDataString());
    }

    @Test
    public void newsAndSupportShowTheirScreens() throws Exception {
        HomeActivity a = home(MARIA);
        // The in-app message manager must be holding the home activity that is current.
        assertSame(a, AppboyInAppMessageManager.getInstance().mActivity);
        menu(a, R.string.menu_newsfeed);
        assertEquals("NEWS", a.mTxtTitle.getText().toString());
        assertEquals("No news yet.", texts(shown(a).getView()).trim());
        menu(a, R.string.menu_support);
        // follow gives the activity the started intent opens; the manager must then hold that
        // activity instead of home.
        Activity help = follow(shadowOf(a).getNextStartedActivity());
        assertTrue(texts(help.getWindow().getDecorView()).startsWith("Help center"));
        assertSame(help, AppboyInAppMessageManager.getInstance().mActivity);
        // The wait-for-drivers dialog's contact-us button.
        WaitBookingDialog.newInstance(shown(a), 0).show(a.getSupportFragmentManager(), "wait");
        idle();
        WaitBookingDialog w = (WaitBookingDialog) a.getSupportFragmentManager().findFragmentByTag("wait");
        // Contact us starts another activity, whose window text begins with "Contact us".
        w.getView().findViewById(R.id.btn_contact_us).performClick();
        Activity contact = follow(shadowOf(a).getNextStartedActivity());
        assertTrue(texts(contact.getWindow().getDecorView()).startsWith("Contact us"));
    }

    @Test
    public void topUpOpensThePaymentPageAndUnpaidIsNotCredited() throws Exception {
        HomeActivity a = home(MARIA);
        // Kept to prove an unpaid order adds nothing.
        double before = balance();
        a.showFragment(new TopupFragment(), true);
        idle();
        // The three buttons read ₱ 200, ₱ 500 and ₱ 1,000.
        assertTrue(texts(shown(a).getView()).endsWith("TOP UP \u20b1 200\nTOP UP \u20b1 500\nTOP UP \u20b1 1,000\n"));
        // The button with this id asks for ₱ 500, and the page opened for it reports that amount
        // as unpaid.
        String page = pay(a, R.id.btn_topup100);
        assertTrue(page, page.contains("Amount: \u20b1 500") && page.contains("Status: unpaid"));
        // The payer comes back to the shop: the app asks the server to credit the order.
        WebView web = (WebView) a.findViewById(R.id.webview);
        // (?s) lets the dots cross line breaks, so the whole page reduces to the text inside
        // strong, the order id.
        String order = page.replaceAll("(?s).*<strong>(.*)</strong>.*", "$1");
        ShadowAlertDialog.reset();
        // Calling the WebView client's URL hook directly acts as the payment page sending the
        // payer back to the shop with order_id.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/?order_id=" + order);
        idle();
        // The server has not received the payment, so the app shows the error, stays on top-up and
        // credits nothing.
        assertEquals("Error The payment for order " + order + " has not been received", alert());
        assertTrue(shown(a) instanceof TopupFragment);
        assertEquals(before, balance(), 0);
        // The screen is left before the replies come: they open nothing.
        a.findViewById(R.id.btn_topup50).performClick();
        a.getSupportFragmentManager().popBackStackImmediate();
        for (int i = 0; i < 3; i++) {
            Thread.sleep(500);
            idle();
        }
        // Late replies must not bring back either the top-up screen or the payment browser.
        assertFalse(shown(a) instanceof TopupFragment || shown(a) instanceof BookingPaymentBrowserFragment);
    }

    /** Taps a top-up amount and returns the payment page the browser screen opens. */
    static String pay(final HomeActivity a, int button) throws Exception {
        a.findViewById(button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(a) instanceof BookingPaymentBrowserFragment;
            }
        });
        idle();
        // The payment page is fetched over HTTP here from the address the WebView was last given.
        String url = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
        // The "\A" delimiter makes next return the whole stream as one string.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void topUpAmountsFollowTheCountry() throws Exception {
        HomeActivity a = home("+6281234567890");
        a.showFragment(new TopupFragment(), true);
        idle();
        // Indonesian accounts get rupiah buttons of 50.000, 100.000 and 200.000.
        assertTrue(texts(shown(a).getView()).endsWith("TOP UP Rp 50.000,-\nTOP UP Rp 100.000,-\nTOP UP Rp 200.000,-\n"));
        // The button with this id opens a page asking for Rp 200,000.
        assertTrue(pay(a, R.id.btn_topup200).contains("Amount: Rp 200,000"));
    }

    /**
     * Captures only an OK result with request code 3005; any other result leaves mMessage null.
     */
    public static class Caller extends DefaultFragment {
        Intent mMessage;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 3005 && resultCode == Activity.RESULT_OK)
                mMessage = data;
        }
    }

    @Test
    public void messageEditorReturnsTheTextAsResult3005() throws Exception {
        HomeActivity a = home(MARIA);
        Caller caller = new Caller();
        // Caller is shown first, then the message editor is put above it, so finishing the editor
        // returns to Caller.
        a.showFragment(caller, false);
        a.showFragment(new MessageFragment(), true);
        idle();
        ((EditText) a.findViewById(R.id.txt_message)).setText("Ring twice, please");
        a.findViewById(R.id.btn_done).performClick();
        idle();
        assertSame(caller, shown(a));
        // The typed text comes back in the "message" extra.
        assertEquals("Ring twice, please", caller.mMessage.getStringExtra("message"));
    }
}
