/*
 * Tests for push messaging and the jobs it triggers: registering with GCM and sending the id to
 * the server, turning received messages into notifications and local broadcasts, opening home from
 * a notification on the screen its type names, and the half-hourly check for a newer app version.
 * Push work reaches the app as service intents that the receivers start; runPushService takes the
 * next one and runs GCMIntentService on it synchronously, so each step can be checked right after.
 * The id last sent to the server is read from the "push_reg" key.
 */
package com.galdalin.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.galdalin.user.activity.CustomSupportActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.database.DbManager;
import com.galdalin.user.dialog.RateDriverDialog;
import com.galdalin.user.fragment.BrowserFragment;
import com.galdalin.user.fragment.DeliveryOrderFragment;
import com.galdalin.user.fragment.OrderDetailMapFragment;
import com.galdalin.user.fragment.SelectDriverFragment;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Push registration and messages, home opened from a notification, and the periodic version check. */
public class HomePushTest extends AppTestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the push service the GCM receiver or registrar started, as the device would. */
    static void runPushService() {
        // Takes the service intent the last receiver or registrar call started and handles it in
        // place; idling then runs anything it posted to the main thread.
        Intent i = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent();
        idle();
    }

    static void waitForPushReg(final String id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // "push_reg" holds the id last accepted by the server, so matching it means the
                // send succeeded.
                return id.equals(DbManager.getInstance().getDbKeyValue("push_reg"));
            }
        });
    }

    @Test
    public void registrationIdGoesToTheServerWhenItChanges() throws Exception {
        // The PIN flag alone lets the launcher run registration without a session.
        store("pinActivated", "1");
        launch();
        // The launcher registered the device; without a session the server refuses the id.
        runPushService();
        String id = GCMRegistrar.getRegistrationId(app());
        // The registrar must have stored some id.
        assertTrue(id.length() > 0);
        // Signed in, home finds the id not yet sent and sends it.
        signIn("+639171234567", "galdalin1");
        // Reaching home with a session makes it send the id not yet stored as sent.
        HomeJobsTest.start();
        waitForPushReg(id);
        // GCM renews the id.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "renewed-id"));
        idle();
        runPushService();
        waitForPushReg("renewed-id");
        assertEquals("renewed-id", GCMRegistrar.getRegistrationId(app()));
    }

    @Test
    public void messagePostsTheNotificationAndTheBroadcasts() throws Exception {
        final List<Intent> got = new ArrayList<Intent>();
        BroadcastReceiver r = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        // One receiver under both actions; got keeps the order the pushes were sent in.
        LocalBroadcastManager.getInstance(app()).registerReceiver(r, new IntentFilter("RATE-DRIVER"));
        LocalBroadcastManager.getInstance(app()).registerReceiver(r, new IntentFilter("DRIVER-AVAILABLE"));
        // Type 5 is expected to broadcast RATE-DRIVER and store the order id for rating; type 12
        // broadcasts DRIVER-AVAILABLE with the message.
        push("order-7", "5", "Your order has been delivered");
        push("order-8", "12", "3 drivers are offering");
        assertEquals("RATE-DRIVER", got.get(0).getAction());
        assertEquals("order-7", got.get(0).getStringExtra("nId"));
        assertEquals("order-7", PreferenceManager.getDefaultSharedPreferences(app()).getString("OrderGuIDRateDriver", ""));
        assertEquals("3 drivers are offering", got.get(1).getStringExtra("message"));
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, posted.size());
        // The order of posted notifications is not relied on; the delivered one is picked by its
        // text.
        Notification n = posted.get(shadowOf(posted.get(0)).getContentText().toString().startsWith("Your") ? 0 : 1);
        assertEquals("Your order has been delivered", shadowOf(n).getContentText());
        // The notification's content intent opens home with the push's nId and type.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("order-7", open.getStringExtra("nId"));
        assertEquals("5", open.getStringExtra("type"));
    }

    /** A push message arrives through the GCM receiver. */
    static void push(String nId, String type, String message) {
        // Broadcasts a RECEIVE intent as GCM would deliver it, then runs the service the receiver
        // started.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("nId", nId).putExtra("type", type).putExtra("message", message));
        idle();
        runPushService();
    }

    @Test
    public void newerServerVersionIsAnnouncedAtStartAndEveryHalfHour() throws Exception {
        // The app installed is older than the version the server names.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9";
        signIn("+639171234567", "galdalin1");
        HomeActivity a = (HomeActivity) launch();
        // The first round is the check at start; the second comes after advancing the main
        // looper's clock by 30 minutes.
        for (int check = 0; check < 2; check++) {
            assertEquals("A new version of the app is available.", HomeJobsTest.alert());
            HomeJobsTest.ok();
            // OK opens the store listing for this package.
            assertEquals("market://details?id=com.galdalin.user", shadowOf(a).getNextStartedActivity().getDataString());
            ShadowAlertDialog.reset();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        }
    }

    /**
     * Builds the same kind of intent a notification carries, for sending to an open home.
     */
    static Intent opened(String nId, String type, String message) {
        return new Intent(app(), HomeActivity.class).putExtra("nId", nId).putExtra("type", type).putExtra("message", message);
    }

    @Test
    public void notificationOpensHomeOnTheScreenOfItsType() throws Exception {
        signIn("+639171234567", "galdalin1");
        // Opened from the notification of a push message.
        push("order-7", "11", "Please book again");
        Intent open = shadowOf(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        // setup runs the activity through create, start and resume with the notification's intent.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, open).setup();
        HomeActivity a = c.get();
        idle();
        assertTrue(shown(a) instanceof DeliveryOrderFragment);
        // Home is open: the next ones arrive as new intents.
        ShadowAlertDialog.reset();
        // With home open, new intents are used; type 13 with no nId shows its message in an alert.
        c.newIntent(opened(null, "13", "Free delivery all weekend"));
        assertEquals("Free delivery all weekend", HomeJobsTest.alert());
        ShadowAlertDialog.reset();
        c.newIntent(opened(null, "14", "Support has answered your question"));
        assertEquals("Support has answered your question", HomeJobsTest.alert());
        HomeJobsTest.ok();
        assertEquals(CustomSupportActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Pairs of type and message, matched by index to screens: 13 with an address opens the
        // browser, 9 and 3 the order map, and 12 driver selection.
        String[][] types = {{"13", "http://news.example/weekend"}, {"9", null}, {"3", null}, {"12", null}};
        Class<?>[] screens = {BrowserFragment.class, OrderDetailMapFragment.class, OrderDetailMapFragment.class, SelectDriverFragment.class};
        for (int i = 0; i < types.length; i++) {
            c.newIntent(opened("order-7", types[i][0], types[i][1]));
            idle();
            assertEquals(screens[i], shown(a).getClass());
        }
        // Type 5 shows the rating dialog, found by its "RateDriver" tag.
        c.newIntent(opened("order-7", "5", "Rate your driver"));
        idle();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("RateDriver") instanceof RateDriverDialog);
    }
}
