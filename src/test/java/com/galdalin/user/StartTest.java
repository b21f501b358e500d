/*
 * Checks which activity and fragment the launcher opens for each stored state: nothing stored
 * gives the PIN screen, pinActivated alone gives sign-in, and a signed-in account gives home
 * showing order tracking. Each test sets its state before launch().
 */
package com.galdalin.user;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.activity.LaunchActivity;
import com.galdalin.user.activity.PinActivity;
import com.galdalin.user.fragment.LaunchFragment;
import com.galdalin.user.fragment.PinFragment;
import com.galdalin.user.fragment.TrackOrderFragment;

import org.junit.Test;

public class StartTest extends AppTestSupport {

    @Test
    public void emptyStoreOpensThePinScreen() {
        Activity a = launch();
        assertTrue(a instanceof PinActivity);
        assertTrue(shown(a) instanceof PinFragment);
    }

    @Test
    public void unlockedWithoutSessionOpensSignIn() {
        store("pinActivated", "1");
        Activity a = launch();
        // Compares the exact class, so a subclass of LaunchActivity would fail where instanceof
        // would pass.
        assertTrue(a.getClass() == LaunchActivity.class);
        assertTrue(shown(a) instanceof LaunchFragment);
    }

    @Test
    public void sessionOpensHomeWithOrders() throws Exception {
        signIn("+639171234567", "galdalin1");
        Activity a = launch();
        assertTrue(a instanceof HomeActivity);
        assertTrue(shown(a) instanceof TrackOrderFragment);
    }
}
