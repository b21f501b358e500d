/*
 * Base activity that hosts one fragment at a time in the linear_main container and keeps the
 * toolbar in step with it. showFragment swaps fragments, either clearing the back stack or
 * stacking the new one, and checkFragment then sets toolbar visibility and lets a DefaultFragment
 * fill the title and right-side button; onBackStackChanged repeats that check and hands over any
 * result stored by setOnActivityResult. Lifecycle callbacks open and close the Appboy session,
 * register for in-app messages and report activation to Facebook. A static Mixpanel instance,
 * created in onCreate, is shared by the static setMixPanel helpers, which identify the user by
 * phone number and upload profile properties.
 */
package com.galdalin.user.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.galdalin.user.R;
import com.galdalin.user.fragment.DefaultFragment;
import com.galdalin.user.fragment.NewsfeedFragment;
import com.galdalin.user.fragment.VerificationCodeFragment;
import com.galdalin.user.model.SignInResponse;
import com.galdalin.user.model.ViewProfileResponse;
import com.galdalin.user.util.Util;
import com.facebook.appevents.AppEventsLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultActivity extends AppCompatActivity implements OnBackStackChangedListener {

    /**
     * Static, so it is shared by every instance and by the static helpers; it stays null until
     * some instance has run initMixPanelApi in onCreate.
     */
    public static MixpanelAPI mMixpanel;
    /**
     * Left null here; showFragment and onBackPressed skip drawer handling while it is null.
     */
    protected DrawerLayout mDrawerLayout = null;
    public TextView mTxtTitle;
    public FrameLayout mRightTitleButton;
    public Toolbar mActionBar;
    /**
     * Holds {requestCode, resultCode, data} until the next back-stack change delivers it; null
     * means nothing is pending.
     */
    Object[] mActivityResult;
    /**
     * Set in onStart when Appboy opens a new session and consumed by the onResume that follows.
     */
    boolean mRefreshData = false;

    public static MixpanelAPI getMixPanelApi() {
        return mMixpanel;
    }

    private static void setMixpanelIdentity(String identity) {
        mMixpanel.identify(identity);
        mMixpanel.getPeople().identify(identity);
    }

    private static void setMixPanelPeople(JSONObject people) {
        mMixpanel.getPeople().set(people);
    }

    public void initMixPanelApi() {
        String projectToken = "YOUR_MIXPANEL_PROJECT_TOKEN";
        mMixpanel = MixpanelAPI.getInstance(this, projectToken);

    }

    /**
     * Uploads the full profile as people properties. A failed put is logged and the remaining keys
     * are skipped, so a partly filled object is still sent after the identity is set.
     */
    public static void setMixPanel(ViewProfileResponse.Profile profile){
        Log.d(DefaultActivity.class.getSimpleName(), "Trying to set mix panel. User phone: " + profile.PhoneNumber);
        JSONObject people = new JSONObject();
        try {
            people.put("Balance", profile.Balance);
            people.put("City", profile.City);
            people.put("Country", profile.Country);
            people.put("CountryCode", profile.CountryCode);
            people.put("Email", profile.Email);
            people.put("FirstName", profile.FirstName);
            people.put("LastName", profile.LastName);
            people.put("OrderCompletedCount", profile.OrderCompletedCount);
            people.put("OrderCount", profile.OrderCount);
            people.put("OrderPendingCount", profile.OrderPendingCount);
            people.put("PhoneNumber", profile.PhoneNumber);
            people.put("PictureUrl", profile.PictureUrl);
            people.put("PromoCode", profile.PromoCode);
            people.put("State", profile.State);
        } catch (JSONException e) {
            Log.d(DefaultActivity.class.getSimpleName(), "Failed put json people");
            e.printStackTrace();
        }
        setMixpanelIdentity(profile.PhoneNumber);
        setMixPanelPeople(people);

    }

    /**
     * Identifies the user by phone number. If a put fails, an empty object is sent, then the
     * partly filled one.
     */
    public static void setMixPanel(String phone, SignInResponse response) {

        JSONObject people = new JSONObject();
        try {
            people.put("IsPhoneVerified", response.Data.IsPhoneVerified);
            people.put("PictureUrl", response.Data.PictureUrl);
            people.put("FirstName", response.Data.FirstName);
            people.put("LastName", response.Data.LastName);
            people.put("Email", response.Data.Email);
            people.put("City", response.Data.City);
            people.put("State", response.Data.State);
            people.put("Country", response.Data.Country);
            people.put("CountryCode", response.Data.CountryCode);
            people.put("Latitude", response.Data.Latitude);
            people.put("Longitude", response.Data.Longitude);

        } catch (JSONException e) {
            e.printStackTrace();
            setMixPanelPeople(new JSONObject());
        }
        setMixpanelIdentity(phone);
        setMixPanelPeople(people);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Run here so mMixpanel is set before a subclass's onCreate code, after its super call,
        // uses the static helpers.
        initMixPanelApi();
        Util.init(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Close Appboy session
        Appboy.getInstance(this.getApplicationContext()).closeSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any wait dialog so it is not left attached to the destroyed activity.
        hideWait();

    }

    /**
     * Stores the result instead of passing it on; it reaches whichever fragment is shown after the
     * next back-stack change. A later call overwrites a result still pending.
     */
    public void setOnActivityResult(int requestCode, int resultCode, Intent data) {
        mActivityResult = new Object[]{requestCode, resultCode, data};
    }


    @Override
    public void onBackStackChanged() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // Back arrow while any entry is stacked, menu icon at the root.
            if (fm.getBackStackEntryCount() > 0) {
                mActionBar.setNavigationIcon(R.drawable.icon_40_left_arrow);
            } else {
                mActionBar.setNavigationIcon(R.drawable.icon_40_menu);
            }

            Fragment f = fm.findFragmentById(R.id.linear_main);

            checkFragment(f);

            // The field is cleared before delivery so each stored result is handed over at most
            // once, to the fragment now in linear_main.
            if (mActivityResult != null) {
                Object[] r = mActivityResult;
                mActivityResult = null;
                f.onActivityResult((Integer) r[0], (Integer) r[1], (Intent) r[2]);
            }


        } catch (Exception e) {
            // Any exception is printed and swallowed, so the steps after the failing one are
            // skipped silently.
            e.printStackTrace();
        }
    }

    /**
     * For a DefaultFragment the right button container is emptied first, so views from the
     * previous fragment go away, and showActionBar's return value decides visibility.
     * NewsfeedFragment always shows the toolbar; any other fragment, or null, hides it.
     */
    protected void checkFragment(Fragment f) {
        try {
            if (f instanceof DefaultFragment) {
                DefaultFragment d = (DefaultFragment) f;
                mRightTitleButton.removeAllViews();
                if (d.showActionBar(mTxtTitle, mRightTitleButton)) {
                    mActionBar.setVisibility(View.VISIBLE);

                } else {
                    mActionBar.setVisibility(View.GONE);
                }
            } else if (f instanceof NewsfeedFragment) {
                mActionBar.setVisibility(View.VISIBLE);
            } else {
                mActionBar.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies the toolbar rules to the current fragment when its state changed without a
     * back-stack change.
     */
    public void forceCheckFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.linear_main);
        checkFragment(f);
    }


    /**
     * Defaults forceShow to false; the next overload defaults the back-stack entry name to null.
     */
    public Fragment showFragment(Fragment f, boolean addToBackStack) {
        return showFragment(f, addToBackStack, false);
    }

    public Fragment showFragment(Fragment f, boolean addToBackStack, boolean forceShow) {
        return showFragment(null, f, addToBackStack, forceShow);
    }


    /**
     * Example: with the drawer set and f already added and of the same class as the shown
     * fragment, it only closes the drawer and returns the current fragment, unless forceShow is
     * true. Otherwise addToBackStack false pops the whole stack and replaces the container, while
     * true removes the current fragment, adds f and records the entry under fragmentName so it can
     * later be popped by name.
     */
    public Fragment showFragment(String fragmentName, Fragment f, boolean addToBackStack, boolean forceShow) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.linear_main);

        // The same fragment is already shown: just close the drawer
        boolean alreadyShown;
        try {
            // A null f makes getClass throw, which the catch turns into not shown.
            alreadyShown = mDrawerLayout != null && !forceShow
                    && currentFrag != null && currentFrag.getClass().equals(f.getClass()) && f.isAdded();
        } catch (Exception e) {
            alreadyShown = false;
        }

        if (alreadyShown) {

            try {
                mDrawerLayout.closeDrawer(Gravity.LEFT);

            } catch (Exception e) {
            }
            return currentFrag;
        }

        if (!addToBackStack) {
            try {
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so the new fragment
                // becomes the root.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentTransaction.replace(R.id.linear_main, f);
            } catch (Exception e) {

            }
        } else {
            try {
                if (currentFrag != null) {
                    fragmentTransaction.remove(currentFrag);
                }
                fragmentTransaction.add(R.id.linear_main, f);
                fragmentTransaction.addToBackStack(fragmentName);
            } catch (Exception e) {

            }
        }
        fragmentTransaction.commit();

        // A back-stack addition over an existing fragment leaves the toolbar update to
        // onBackStackChanged; in the other cases it is checked here directly.
        if (currentFrag == null || !addToBackStack) {
            checkFragment(f);
        }

        try {
            if (mDrawerLayout != null) mDrawerLayout.closeDrawer(Gravity.LEFT);
        } catch (Exception e) {

        }
        // Drops any pending result so it is not delivered to the newly shown fragment.
        mActivityResult = null;
        return f;
    }


    @Override
    public void onBackPressed() {
        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.linear_main);
        // Order: the fragment hook first, then closing an open drawer, then the default back
        // behaviour.
        boolean handled = setBackPressed(currentFrag);

        if (!handled) {

            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else super.onBackPressed();

        }
    }

    /**
     * Only VerificationCodeFragment is handled: it pops the back stack down through the entry
     * named "book_now" and reports true, so onBackPressed skips the default back action.
     */
    public boolean setBackPressed(Fragment fragment) {
        Log.i("fragment", "is verificaation code: " + (fragment instanceof VerificationCodeFragment));

        boolean handled = false;
        if (fragment instanceof VerificationCodeFragment) {
            VerificationCodeFragment verificationFragment = (VerificationCodeFragment) fragment;
            verificationFragment.getFragmentManager().popBackStack("book_now", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            handled = true;
        }

        return handled;

    }

    @Override
    protected void onPause() {
        super.onPause();
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
        //Facebook
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);
        // Refreshes in-app messages once per newly opened session and clears the flag so later
        // resumes do not repeat it.
        if(mRefreshData) {
            Appboy.getInstance(this.getApplicationContext()).requestInAppMessageRefresh();
            mRefreshData = false;
        }
        //Log App start in Facebook
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //Open Appboy session
        if(Appboy.getInstance(this.getApplicationContext()).openSession(this)){
            mRefreshData=true;
        }
    }

    /**
     * At most one wait dialog is tracked; showWait replaces it and hideWait dismisses it.
     */
    ProgressDialog mWaitDialog;
    public void showWait(){
        showWait("Please wait");
    }
    private void showWait(String msg) {
        try {
            // Dismissing the previous dialog first keeps repeated calls from stacking dialogs.
            if (mWaitDialog != null) mWaitDialog.dismiss();
        } catch (Exception e) {

        }

        try {
            // Indeterminate and not cancelable, so back does not close it; it stays until hideWait
            // or another showWait. Failures, including a missing message view, are ignored.
            mWaitDialog = ProgressDialog.show(this, null, msg, true, false);
            ((TextView) mWaitDialog.findViewById(android.R.id.message)).setTextColor(getResources().getColor(R.color.textSecondary));
        } catch (Exception e) {

        }
    }

    public void hideWait() {
        try {
            // mWaitDialog is not cleared, so a later call dismisses the same dialog again.
            if (mWaitDialog != null) mWaitDialog.dismiss();
        } catch (Exception e) {

        }
    }
}
