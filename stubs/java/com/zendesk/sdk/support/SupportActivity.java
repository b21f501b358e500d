// Stand-in for the Zendesk SDK's SupportActivity (help centre): a screen with a title and a short text, as no help desk service is reached.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SupportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showScreen(this, "Help center", "Help articles and your requests show here when the help desk service can be reached. This build does not reach it.");
	}

	/** Shows a title and a text as the activity's whole screen. */
	public static void showScreen(Activity activity, String title, String text) {
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		TextView titleView = new TextView(activity);
		titleView.setText(title);
		titleView.setTextSize(22);
		TextView textView = new TextView(activity);
		textView.setText(text);
		layout.addView(titleView);
		layout.addView(textView);
		activity.setTitle(title);
		activity.setContentView(layout);
	}
}
