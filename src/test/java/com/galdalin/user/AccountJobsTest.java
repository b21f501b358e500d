/*
 * Runs the account flows (PIN, sign-in, sign-up, Google and Facebook, forgotten and changed
 * passwords, country picker, terms, expired sessions) on the app's real activities under
 * Robolectric. Each test stores keys and creates server accounts before launch(), then drives
 * views with the type and tap helpers and waits on Callables built here. It checks outcomes three
 * ways: the alert shown, the keys left in DbManager, and direct server calls such as signInCode.
 * alert() both reads and dismisses an alert, so each expected message is consumed before the next
 * step.
 */
package com.galdalin.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.activity.LaunchActivity;
import com.galdalin.user.activity.PinActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.fragment.ChangePasswordFragment;
import com.galdalin.user.fragment.LaunchFragment;
import com.galdalin.user.fragment.LoginFragment;
import com.galdalin.user.fragment.PromoCodeFragment;
import com.galdalin.user.fragment.TermsFragment;
import com.galdalin.user.fragment.TrackOrderFragment;
import com.galdalin.user.fragment.VerificationMobileFragment;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.model.UnlockPinResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.CancelableCallback;
import com.galdalin.user.util.Converter;
import com.galdalin.user.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/** The account jobs, each run on the app's own screens against the backend replacement. */
public class AccountJobsTest extends AppTestSupport {

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** A tap, which a disabled button does not take. */
    static void tap(View v) {
        // A tap on a disabled view fails the test at once instead of doing nothing.
        assertTrue(v.isEnabled());
        v.performClick();
        // Idling lets the work the click posted run before the next step.
        idle();
    }

    static void tap(Activity a, int id) {
        tap(a.findViewById(id));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the last showing alert in the shown list; ProgressDialog extends AlertDialog, so it is
     * excluded explicitly. Returns null when no alert is up.
     */
    static AlertDialog dialog() {
        AlertDialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
                shown = (AlertDialog) d;
        return shown;
    }

    /** Waits for an alert, taps its OK and returns its message. */
    static String alert() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != null;
            }
        });
        AlertDialog d = dialog();
        // The message is read before OK is clicked, and the idle afterwards runs the button's
        // handler before the caller continues.
        String m = shadowOf(d).getMessage().toString();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return m;
    }

    static Callable<Boolean> shows(final Activity a, final Class<?> c) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Asserting that no alert is up makes an error alert fail the test at once instead
                // of waiting until waitFor gives up.
                assertNull(dialog());
                return c.isInstance(shown(a));
            }
        };
    }

    static Callable<Boolean> finishing(final Activity a) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return a.isFinishing();
            }
        };
    }

    static String next(Activity a) {
        // Takes the next started intent off the activity's queue, so two calls see two different
        // starts.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The server's code for a sign-in with this number and password. */
    static String signInCode(String mobile, String password) throws Exception {
        // The password is sent hashed with Util.md5, the same form account() uses for sign-up.
        return call("SignIn", new JSONObject().put("Username", mobile).put("Password", Util.md5(password)))
                .getJSONObject("SignIn").getString("ResponseCode");
    }

    /** A new e-mail account (password galdalin1), with this Philippine mobile registered unless null. */
    static JSONObject account(String first, String mobile) throws Exception {
        // The new account's Data holds the LoginSessionKey used to register the mobile below, and
        // it is what verificationFromHome stores.
        JSONObject d = call("SignUp", new JSONObject().put("FirstName", first).put("LastName", "Test").put("SocialType", "web")
                .put("Email", first + "@example.com").put("Password", Util.md5("galdalin1"))).getJSONObject("SignUp").getJSONObject("Data");
        // The mobile is always registered under "+63", with SendSMS "false".
        if (mobile != null)
            call("SendMobileVerificationCode", new JSONObject().put("CountryCode", "+63").put("PhoneNumber", mobile)
                    .put("SendSMS", "false").put("LoginSessionKey", d.getString("LoginSessionKey")));
        return d;
    }

    static Activity signInScreen() {
        // Without this key launch() opens PinActivity, as the PIN test shows.
        store("pinActivated", "1");
        Activity a = launch();
        tap(a, R.id.btn_login);
        return a;
    }

    @Test
    public void pinIsRefusedByTheServerAndTheDotsClear() throws Exception {
        // No pinActivated key is stored, so the PIN screen is the one that opens.
        Activity a = launch();
        assertTrue(a instanceof PinActivity);
        EditText pin = (EditText) a.findViewById(R.id.txt_pin);
        // The digits are appended one at a time, the same order in which the dots are filled.
        for (char c : "482916".toCharArray())
            pin.append("" + c);
        assertEquals("This PIN is not valid", alert());
        assertEquals("", pin.getText().toString());
        for (int id : new int[]{R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6})
            assertNull(((ImageView) a.findViewById(id)).getDrawable());
        assertFalse(a.isFinishing());
        // A refused PIN must leave the activation key unset.
        assertNull(DbManager.getInstance().getDbKeyValue("pinActivated"));
    }

    @Test
    public void signInOfAPhilippineAccountOpensHomeInItsCountry() throws Exception {
        // The device is not set to the Philippines: the code typed decides the country.
        Activity a = signInScreen();
        type(a, R.id.txt_countrycode, "+63");
        type(a, R.id.txt_mobile, "9171234567");
        type(a, R.id.txt_password, "galdalin1");
        tap(a, R.id.btn_login);
        waitFor(finishing(a));
        // The sign-in screen finishes and the test follows the activity it started.
        final Activity home = follow(shadowOf(a).getNextStartedActivity());
        assertTrue(home instanceof HomeActivity);
        assertEquals("Maria", new JSONObject(DbManager.getInstance().getDbKeyValue("user")).getString("FirstName"));
        String token = DbManager.getInstance().getDbKeyValue("token");
        // Checks that the stored token is a session the server accepts.
        assertEquals("200", call("ViewProfile", new JSONObject().put("LoginSessionKey", token)).getJSONObject("ViewProfile").getString("ResponseCode"));
        ListView rows = (ListView) home.findViewById(R.id.left_drawer);
        assertEquals("Book Now\n", texts(rows.getAdapter().getView(1, null, rows)));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HomeJobsTest.drawer(home).contains("\u20B1 ");
            }
        });
    }

    @Test
    public void signInShowsTheServersRefusalAndChecksEmptyFields() throws Exception {
        Activity a = signInScreen();
        type(a, R.id.txt_countrycode, "+63");
        type(a, R.id.txt_mobile, "9171234567");
        type(a, R.id.txt_password, "galdalin2");
        tap(a, R.id.btn_login);
        assertEquals("The mobile number or the password is not correct", alert());
        // A well-formed but unknown number gets the same message as a wrong password.
        type(a, R.id.txt_mobile, "9170000001");
        type(a, R.id.txt_password, "galdalin1");
        tap(a, R.id.btn_login);
        assertEquals("The mobile number or the password is not correct", alert());
        type(a, R.id.txt_password, "");
        tap(a, R.id.btn_login);
        assertEquals("Please input your password", alert());
        // With both fields empty the phone message comes first, so the number is checked before
        // the password; isPhoneNumberValid needs at least seven digits.
        type(a, R.id.txt_mobile, "");
        tap(a, R.id.btn_login);
        assertEquals("Please put a valid phone number", alert());
        assertNull(DbManager.getInstance().getDbKeyValue("token"));
    }

    @Test
    public void emailSignUpChecksTheNameThenOpensMobileVerification() throws Exception {
        store("pinActivated", "1");
        Activity a = launch();
        tap(a, R.id.btn_signup);
        type(a, R.id.txt_firstname, "Ana2");
        type(a, R.id.txt_lastname, "Cruz");
        type(a, R.id.txt_email, "ana.cruz@example.com");
        type(a, R.id.txt_password, "secret1");
        tap(a, R.id.btn_signup);
        // "Ana2" fails the letters-and-spaces rule of Util.isValidName.
        assertEquals("Please input a valid first name (only alphabet)", alert());
        type(a, R.id.txt_firstname, "Ana");
        tap(a, R.id.btn_signup);
        waitFor(shows(a, VerificationMobileFragment.class));
        // A second sign-up with the same e-mail is refused, which shows the first sign-up reached
        // the server.
        assertEquals("This e-mail address is already registered", call("SignUp", new JSONObject().put("FirstName", "Ana")
                .put("Email", "ana.cruz@example.com").put("SocialType", "web")).getJSONObject("SignUp").getString("Message"));
    }

    /** Home sends an account without a mobile to verification; the number saved, the promo step is skipped. */
    @Test
    public void accountWithoutMobileRegistersItAndSkipsThePromoStep() throws Exception {
        JSONObject d = account("Rosa", null);
        Activity a = verificationFromHome(d);
        assertTrue(shown(a) instanceof VerificationMobileFragment);
        type(a, R.id.txt_countrycode, "+63");
        type(a, R.id.txt_mobile, "9195550104");
        tap(a, R.id.btn_next);
        waitFor(shows(a, PromoCodeFragment.class));
        // The session key from sign-up stays the stored token through verification.
        assertEquals(d.getString("LoginSessionKey"), DbManager.getInstance().getDbKeyValue("token"));
        tap(a, R.id.btn_skip);
        assertEquals(HomeActivity.class.getName(), next(a));
        // The saved number is the code plus the digits, "+639195550104", and it now signs in with
        // the account's password.
        assertEquals("200", signInCode("+639195550104", "galdalin1"));
    }

    /** Starts the app signed in as this account, which has no mobile: Home sends it to verification. */
    static Activity verificationFromHome(JSONObject d) throws Exception {
        store("pinActivated", "1");
        // Storing the token and the user before launch() makes the app start signed in as this
        // account.
        store("token", d.getString("LoginSessionKey"));
        store("user", d.toString());
        Activity h = launch();
        waitFor(finishing(h));
        // Home finishes, and the verification activity it started is the one returned.
        return follow(shadowOf(h).getNextStartedActivity());
    }

    /** Up from the verification Home opened shows the launch screen, whose Facebook and Google buttons work. */
    @Test
    public void upFromHomesVerificationOffersFacebookAndGoogle() throws Exception {
        JSONObject d = account("Lina", null);
        Activity a = verificationFromHome(d);
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shown(a) instanceof LaunchFragment);
        tap(a, R.id.btn_facebook);
        // Feeding back a cancelled result for the started Facebook screen must leave the launch
        // screen in place.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(shown(a) instanceof LaunchFragment);
        // A Google account is added before the tap, so the Google flow has an account to use.
        shadowOf(AccountManager.get(a)).addAccount(new Account("lina.reyes.acct@gmail.com", "com.google"));
        tap(a, R.id.btn_gplus);
        waitFor(shows(a, VerificationMobileFragment.class));
    }

    @Test
    public void googleSignUpUploadsThePhotoAndGoesToVerificationThenSignsIn() throws Exception {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account g = new Account("lea.garcia.acct@gmail.com", "com.google");
        shadowOf(am).addAccount(g);
        // The account's user data supplies the display name and photo URL for the Google flow.
        am.setUserData(g, "displayName", "Lea Garcia");
        am.setUserData(g, "imageUrl", NetworkManager.URL_ROOT + "images/driver-7.png?sz=50");
        store("pinActivated", "1");
        Activity a = launch();
        tap(a, R.id.btn_gplus);
        waitFor(shows(a, VerificationMobileFragment.class));
        // A second launch with the same account signs in instead of signing up, and goes straight
        // to Home.
        Activity b = launch();
        tap(b, R.id.btn_gplus);
        waitFor(finishing(b));
        assertEquals(HomeActivity.class.getName(), next(b));
        JSONObject user = new JSONObject(DbManager.getInstance().getDbKeyValue("user"));
        assertEquals("Garcia", user.getString("LastName"));
        // The stored picture URL points under "/images/up-", not at the Google URL given above.
        assertTrue(user.getString("PictureUrl").contains("/images/up-"));
    }

    /** Facebook's login needs its app or site: the SDK's screen opens, and a cancel leaves the app as it was. */
    @Test
    public void facebookOpensTheSdkLoginAndACancelKeepsTheScreen() throws Exception {
        store("pinActivated", "1");
        Activity a = launch();
        tap(a, R.id.btn_facebook);
        ShadowActivity.IntentForResult fb = shadowOf(a).getNextStartedActivityForResult();
        // The host's part: the manifest's INTERNET permission is granted and the caller is known.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<FacebookActivity> c = Robolectric.buildActivity(FacebookActivity.class, fb.intent);
        shadowOf(c.get()).setCallingActivity(a.getComponentName());
        Activity f = c.setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        login.cancel();
        idle();
        assertTrue(f.isFinishing());
        // The Facebook screen's own result code and intent are fed back to the app's activity.
        shadowOf(a).receiveResult(fb.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        idle();
        assertTrue(shown(a) instanceof LaunchFragment);
        assertNull(dialog());
    }

    /** The SMS password signs in, must be changed at once, and is spent once changed. */
    @Test
    public void forgottenPasswordComesBySmsAndMustBeChanged() throws Exception {
        account("Nina", "9195550105");
        Activity a = signInScreen();
        tap(a, R.id.btn_forgot);
        type(a, R.id.txt_countrycode, "+63");
        type(a, R.id.txt_mobile, "9195550105");
        // The first child of linear_right is the send control on the forgotten-password screen.
        tap(((ViewGroup) a.findViewById(R.id.linear_right)).getChildAt(0));
        assertEquals("A new password has been sent by SMS to +639195550105", alert());
        List<String> sms = backend.smsTo("+639195550105");
        // Takes the latest SMS and keeps the word after " is " that ends with a dot: "Your
        // password is ab12cd. Thanks" gives "ab12cd"; a text that does not match comes back whole.
        String password = sms.get(sms.size() - 1).replaceAll(".* is (\\w+)\\..*", "$1");
        assertTrue(shown(a) instanceof LoginFragment);
        // After the reset, the old password is refused with 401.
        assertEquals("401", signInCode("+639195550105", "galdalin1"));
        type(a, R.id.txt_countrycode, "+63");
        type(a, R.id.txt_mobile, "9195550105");
        type(a, R.id.txt_password, password);
        tap(a, R.id.btn_login);
        // Signing in with the SMS password must lead to the change-password screen instead of
        // Home.
        waitFor(shows(a, ChangePasswordFragment.class));
        type(a, R.id.txt_old_password, password);
        type(a, R.id.txt_new_password, "nina2024");
        type(a, R.id.txt_new_password2, "nina2024");
        tap(a, R.id.btn_save);
        assertEquals("Password has been updated", alert());
        assertEquals(HomeActivity.class.getName(), next(a));
        // Once changed, the SMS password is refused and only the new one signs in.
        assertEquals("401", signInCode("+639195550105", password));
        assertEquals("200", signInCode("+639195550105", "nina2024"));
    }

    @Test
    public void changePasswordFromSettingsChecksTheFieldsAndTheOldPassword() throws Exception {
        account("Omar", "9195550106");
        signIn("+639195550106", "galdalin1");
        Activity h = launch();
        ListView menu = (ListView) h.findViewById(R.id.left_drawer);
        // The last drawer row opens the settings screen.
        menu.performItemClick(null, menu.getCount() - 1, 0);
        idle();
        tap(h, R.id.linear_change_password);
        type(h, R.id.txt_old_password, "galdalin1");
        type(h, R.id.txt_new_password, "omar1");
        type(h, R.id.txt_new_password2, "omar1");
        // The checks fire in order: length first ("omar1" has 5 characters), then the
        // confirmation, then the server's check of the old password.
        tap(h, R.id.btn_save);
        assertEquals("Please enter minimum minimum 6 characters alphanumeric password", alert());
        type(h, R.id.txt_new_password, "omar2024");
        tap(h, R.id.btn_save);
        assertEquals("Password does not match the confirm password", alert());
        type(h, R.id.txt_new_password2, "omar2024");
        type(h, R.id.txt_old_password, "galdalin2");
        tap(h, R.id.btn_save);
        assertEquals("Your current password is not correct", alert());
        type(h, R.id.txt_old_password, "galdalin1");
        tap(h, R.id.btn_save);
        assertEquals("Password has been updated", alert());
        // A successful change returns to TrackOrderFragment.
        assertTrue(shown(h) instanceof TrackOrderFragment);
        assertEquals("200", signInCode("+639195550106", "omar2024"));
    }

    @Test
    public void countryCodePickerFiltersAndReturnsTheChosenCode() throws Exception {
        Activity a = signInScreen();
        tap(a, R.id.txt_countrycode);
        ListView list = (ListView) a.findViewById(R.id.country_code_lv);
        assertTrue(list.getAdapter().getCount() > 200);
        type(a, R.id.search_et, "indo");
        // The search is applied after a delay, so the main looper is advanced 400 ms before
        // counting rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(shown(a) instanceof LoginFragment);
        // Picking the only "indo" row puts "+62" into the code field.
        assertEquals("+62", text(a, R.id.txt_countrycode));
    }

    @Test
    public void termsOpenInTheWebView() {
        store("pinActivated", "1");
        Activity a = launch();
        tap(a, R.id.btn_tos);
        assertTrue(shown(a) instanceof TermsFragment);
        assertEquals("http://company.example/tos/", shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** A session the server does not know is refused (502) and Home signs the user out. */
    @Test
    public void unknownSessionSendsTheUserBackToSignIn() throws Exception {
        store("pinActivated", "1");
        // The stored token is one the server has never issued.
        store("token", "no-such-session");
        Activity h = launch();
        assertTrue(h instanceof HomeActivity);
        waitFor(finishing(h));
        assertEquals(LaunchActivity.class.getName(), next(h));
        // Signing out removes the stored token, and Home's next start is LaunchActivity.
        assertNull(DbManager.getInstance().getDbKeyValue("token"));
    }

    @Test
    public void malformedReplyGivesTheConvertersFallback() throws Exception {
        Response r = new Response(NetworkManager.URL_ROOT + "RecoverPassword", 200, "OK", Collections.<Header>emptyList(),
                new TypedByteArray("application/json", "{\"RecoverPassword\": {\"ResponseCode\": \"200\"".getBytes("UTF-8")));
        DefaultResponse d = Converter.toDefaultResponse(r);
        // "417" is the code the converter gives a reply it can't read, and such a response is not
        // valid.
        assertEquals("417", d.ResponseCode);
        assertFalse(d.isValid());
        r = new Response(NetworkManager.URL_ROOT + "RecoverPassword", 200, "OK", Collections.<Header>emptyList(), new TypedByteArray("application/json", new byte[0]));
        // An empty body gets the same fallback.
        assertEquals("417", Converter.toDefaultResponse(r).ResponseCode);
    }

    @Test
    public void cancelledCallLosesItsReply() throws Exception {
        // An array lets the anonymous listeners record their replies.
        final boolean[] replied = new boolean[2];
        JSONObject pin = new JSONObject().put("pin", "111111");
        // Both calls are identical except for their tags, so only the cancellation can tell them
        // apart.
        NetworkManager.getApi("UnlockPin", pin, UnlockPinResponse.class, new DefaultListener<UnlockPinResponse>("pin-a") {
            @Override
            public void onSuccess(Response response, Response raw) {
                replied[0] = true;
            }
        });
        NetworkManager.getApi("UnlockPin", pin, UnlockPinResponse.class, new DefaultListener<UnlockPinResponse>("pin-b") {
            @Override
            public void onSuccess(Response response, Response raw) {
                replied[1] = true;
            }
        });
        // Only the call tagged "pin-a" is cancelled.
        CancelableCallback.cancel("pin-a");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return replied[1];
            }
        });
        // The wait plus idle give a late reply for "pin-a" time to arrive, so the false below
        // shows it was dropped rather than still pending.
        Thread.sleep(300);
        idle();
        assertFalse(replied[0]);
    }
}
