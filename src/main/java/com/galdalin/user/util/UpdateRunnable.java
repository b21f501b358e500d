/*
 * Polls the server's VersionCheck on a Handler and offers an update when a newer version is
 * reported. start posts the first run at once. Each run sends the request and schedules itself
 * again interval ms later, and the loop ends at the first run that finds the context gone or
 * finishing. Each reply reaches success, which compares versions with isNewer and shows a dialog
 * whose button opens the reply's url.
 */
package com.galdalin.user.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.galdalin.user.model.VersionCheckResponse;
import com.galdalin.user.network.NetworkManager;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks VersionCheck now and every interval ms; when the server's version is newer than the app's,
 * shows its message with a button that opens its url. Stops once the activity is finishing, and
 * holds it only weakly.
 */
public class UpdateRunnable implements Runnable, Callback<VersionCheckResponse> {
    /**
     * The weak reference lets the activity be collected while runs are still queued; alive then
     * returns null and the loop stops.
     */
    private final WeakReference<Context> mContext;
    private final Handler mHandler;
    private final long mInterval;

    public UpdateRunnable(Context context, Handler handler, long interval) {
        mContext = new WeakReference<Context>(context);
        mHandler = handler;
        mInterval = interval;
    }

    public void start() {
        mHandler.post(this);
    }

    private Context alive() {
        Context context = mContext.get();
        // Returns null for a collected context or a finishing activity; a context that is not an
        // activity counts as alive while it is still referenced.
        return context == null || (context instanceof Activity && ((Activity) context).isFinishing()) ? null : context;
    }

    @Override
    public void run() {
        if (alive() != null) {
            NetworkManager.getInterface().versionCheck(NetworkManager.body("VersionCheck", new JSONObject()), this);
            // The next run is scheduled whether or not this reply has arrived or failed.
            mHandler.postDelayed(this, mInterval);
        }
    }

    @Override
    public void success(final VersionCheckResponse response, Response raw) {
        // Checked again because the reply can arrive after the activity has started finishing.
        Context context = alive();
        if (context == null) {
            return;
        }
        // Any failure here, such as a missing version in the reply or a number too large for int
        // in isNewer, is dropped and no dialog is shown.
        try {
            String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (isNewer(response.version, current)) {
                new AlertDialog.Builder(context).setMessage(response.message)
                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checked once more at tap time, since the dialog can stay up
                                // while the activity finishes.
                                Context c = alive();
                                if (c != null) {
                                    c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.url)));
                                }
                            }
                        }).show();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void failure(RetrofitError error) {
    }

    /**
     * Compares dotted numbers: "1.10" is newer than "1.9".
     */
    static boolean isNewer(String version, String current) {
        String[] a = version.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part counts as 0, so "2.0" against "2" compares 2=2, then 0=0, and returns
            // false. "1.10" against "1.9" finds 10 > 9 at the second part and returns true.
            int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String part) {
        // Non-digits are removed before parsing, so "3-beta" counts as 3 and a part with no digits
        // counts as 0.
        String digits = part.replaceAll("\\D", "");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }
}
