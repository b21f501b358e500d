/*
 * Base fragment for the app's screens, giving them shared lifecycle behaviour and common dialogs.
 * onStart applies two bundled typefaces to every text view under the fragment's view and reports a
 * screen view to the analytics tracker. onResume and onPause track whether the fragment is
 * visible, and onResume replays any stored activity result to the hosting DefaultActivity. One
 * progress dialog reference is shared by showWait, hideWait and onDestroy, while static showAlert
 * overloads build alerts whose buttons forward clicks to optional View listeners. The
 * showErrorAlert and showErrorToast methods turn a Retrofit error's kind into the message shown.
 */
package com.galdalin.user.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.galdalinApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import retrofit.RetrofitError;

public class DefaultFragment extends Fragment {

	/**
	 * Typefaces are static, so they are loaded once from assets and then shared by every instance
	 * and every later initView call.
	 */
	private static Typeface kFont = null;
	private static Typeface kFontBold = null;

	/**
	 * Holds only the most recent wait dialog; showWait dismisses any earlier one before replacing
	 * it.
	 */
	ProgressDialog mWaitDialog;
	/**
	 * Holds requestCode, resultCode and data in that order, boxed, so onResume can cast them back
	 * and replay them.
	 */
	Object[] mActivityResult;

	/**
	 * True only between onResume and onPause.
	 */
	private boolean mIsShowing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Walks the view tree depth first: containers recurse into each child, and TextView leaves
	 * (subclasses included) get the bold face if their current face is bold, otherwise the regular
	 * one; other leaf views are left alone.
	 */
	public static final void initView(AssetManager assets, View v) {

		if (kFont == null) {
			kFont = Typeface.createFromAsset(assets,
					"AvenirNextLTPro-Regular.ttf");
		}
		if (kFontBold == null) {
			kFontBold = Typeface.createFromAsset(assets,
					"AvenirNextLTPro-MediumCn.ttf");
		}

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			int len = vg.getChildCount();
			for (int i = 0; i < len; i++) {
				initView(assets, vg.getChildAt(i));
			}
		} else if (v instanceof TextView) {
			TextView tv = ((TextView) v);
			// The loaded bold face does not report bold, so a second pass knows it by identity.
			if (tv.getTypeface() != null && (tv.getTypeface().isBold() || tv.getTypeface() == kFontBold)) {
				tv.setTypeface(kFontBold);
			} else {
				tv.setTypeface(kFont);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on each start, so views that were re-created or added since the last pass are
		// styled too.
		initView(getResources().getAssets(), getView());
		// Get tracker.
		try {
			// Any failure here, such as an application that is not galdalinApplication, is printed
			// and does not stop the fragment starting.
			galdalinApplication app = ((galdalinApplication) getActivity().getApplication());
			Tracker tracker = app.getDefaultTracker();
			// Set screen name.
			tracker.setScreenName("Screen" + this.getClass().getSimpleName());
			// Send a screen view.
			tracker.send(new HitBuilders.ScreenViewBuilder().build());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The base version leaves both views untouched and returns false; subclasses override it to
	 * set the title and return true.
	 */
	public boolean showActionBar(TextView txtTitle, FrameLayout right) {
		return false;
	}

	/**
	 * Forwards the result to the activity now and keeps a copy, so every later onResume forwards
	 * it again until resetResult clears it.
	 */
	public void setResult(int requestCode, int resultCode, Intent data) {
		mActivityResult = new Object[] { requestCode, resultCode, data };
		((DefaultActivity) getActivity()).setOnActivityResult(requestCode, resultCode, data);
	}

	public void resetResult() {
		mActivityResult = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A stored result is sent again on each resume, not just once.
		if (mActivityResult != null) {
			((DefaultActivity) getActivity()).setOnActivityResult((Integer) mActivityResult[0],
					(Integer) mActivityResult[1], (Intent) mActivityResult[2]);
		}
		mIsShowing = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		mIsShowing = false;
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	@Override
	public void onDestroyView() {
		// Hides the soft keyboard for this view's window before the view is torn down; errors such
		// as a missing activity or view are ignored.
		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (Exception ex) {
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the wait dialog when the fragment is destroyed so it does not outlive its
		// screen.
		try {
			if (mWaitDialog != null)
				mWaitDialog.dismiss();
		} catch (Exception ex) {
		}
	}

	public void showWait() {
		showWait("Please wait");
	}

	private void showWait(String msg) {
		// Dismisses any earlier dialog first, so at most one wait dialog is tracked.
		try {
			if (mWaitDialog != null)
				mWaitDialog.dismiss();
		} catch (Exception ex) {
		}

		try {
			// Indeterminate and not cancelable, so only hideWait or onDestroy closes it; on any
			// failure, including the colour lookup, the method returns quietly.
			mWaitDialog = ProgressDialog.show(getActivity(), null, msg, true, false);
			TextView tv = (TextView) mWaitDialog.findViewById(android.R.id.message);
			tv.setTextColor(getActivity().getResources().getColor(R.color.textSecondary));
		} catch (Exception ex) {
		}
	}

	/**
	 * Safe to call when no dialog was shown, because the null check and catch absorb it.
	 */
	public void hideWait() {
		try {
			if (mWaitDialog != null)
				mWaitDialog.dismiss();
		} catch (Exception ex) {
		}
	}

	public Dialog showAlert(String msg) {
		return showAlert(getActivity(), msg);
	}

	public static Dialog showAlert(Context context, String msg) {
		return showAlert(context, msg, null);
	}

	/**
	 * Returns the shown dialog, or null if building or showing it threw; the listener, if given,
	 * is called with a null View when OK is pressed.
	 */
	public static Dialog showAlert(Context context, String msg, final View.OnClickListener listener) {
		Dialog dialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onClick(null);
				}
			});
			dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Same as the one-button version but adds a CANCEL button; each listener is optional and gets
	 * a null View.
	 */
	public static Dialog showAlert(Context context, String msg, final View.OnClickListener oklistener,
			final View.OnClickListener cancelListener) {

		Dialog dialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (oklistener != null)
						oklistener.onClick(null);
				}
			}).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (cancelListener != null)
						cancelListener.onClick(null);
				}
			});
			dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Lets the caller pick both button labels; behaviour otherwise matches the OK/CANCEL version,
	 * including the null return on failure.
	 */
	public static Dialog showAlert(Context context, String msg, String okText,
			final View.OnClickListener oklistener, String cancelText, final View.OnClickListener cancelListener) {

		Dialog dialog = null;
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg).setPositiveButton(okText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (oklistener != null)
						oklistener.onClick(null);
				}
			}).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (cancelListener != null)
						cancelListener.onClick(null);
				}
			});
			dialog = builder.create();
			dialog.show();
		} catch (Exception ex) {
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Returns an empty string instead of resolving the resource when the fragment has no activity.
	 */
	public String getResourceString(int id) {
		return getActivity() != null ? getString(id) : "";
	}

	/**
	 * HTTP errors show "ERROR " plus the error's own message, network errors show "ERROR " plus
	 * the no-connection string, and any other kind shows the default request error with no prefix.
	 */
	public static void showErrorAlert(Context context, RetrofitError error) {
		switch (error.getKind()) {
		case HTTP:
			showAlert(context, "ERROR " + error.getLocalizedMessage());
			break;

		case NETWORK:
			showAlert(context, "ERROR " + context.getResources().getString(R.string.no_network_connection));
			break;
		default:
			showAlert(context, context.getResources().getString(R.string.default_request_error));
			break;
		}
	}

	public static void showErrorAlert(Context context, RetrofitError error, final View.OnClickListener clickListener) {
		switch (error.getKind()) {
		case HTTP:
			showAlert(context, "ERROR " + error.getLocalizedMessage(), clickListener);
			break;

		case NETWORK:
			showAlert(context, "ERROR " + context.getResources().getString(R.string.no_network_connection),
					clickListener);
			break;
		default:
			showAlert(context, context.getResources().getString(R.string.default_request_error), clickListener);
			break;
		}
	}

	/**
	 * Instance form that goes through getResourceString, so a detached fragment gets an empty
	 * string in place of the resource text.
	 */
	public void showErrorAlert(RetrofitError error) {
		switch (error.getKind()) {
		case HTTP:
			showAlert("ERROR " + error.getLocalizedMessage());
			break;

		case NETWORK:
			showAlert("ERROR " + getResourceString(R.string.no_network_connection));
			break;
		default:
			showAlert(getResourceString(R.string.default_request_error));
			break;
		}
	}

	/**
	 * The toast uses the given context, but the message strings come from this fragment's
	 * getResourceString.
	 */
	public void showErrorToast(Context context, RetrofitError error) {
		switch (error.getKind()) {
		case HTTP:
			Toast.makeText(context, "ERROR " + error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			break;

		case NETWORK:
			Toast.makeText(context, "ERROR " + getResourceString(R.string.no_network_connection), Toast.LENGTH_SHORT)
					.show();
			break;
		default:
			Toast.makeText(context, getResourceString(R.string.default_request_error), Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
